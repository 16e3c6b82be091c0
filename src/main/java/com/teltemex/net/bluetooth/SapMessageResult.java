/*
 * Result-code byte values from 0x00 to 0x07; SapMessageImpl.getResultCode returns the first
 * payload byte of a RESULT_CODE parameter, which these constants name.
 */
package com.teltemex.net.bluetooth;

public final class SapMessageResult {

	public static final byte OK = 0x00;                	
	public static final byte UNDEFINED = 0x01;           
	public static final byte CARD_NOT_ACCESSIBLE = 0x02;
	public static final byte CARD_POWERED_OFF = 0x03;   
	public static final byte CARD_REMOVED = 0x04;      
	public static final byte CARD_POWERED_ON = 0x05;   
	public static final byte DATA_NOT_AVAILABLE = 0x06;
	public static final byte NOT_SUPPORTED = 0x07;

}
