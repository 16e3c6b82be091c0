/*
 * Byte codes for card status changes, numbered 0x00 to 0x05; the class holds constants only.
 */
package com.teltemex.net.bluetooth;

public class SapCardStatus {
	
	public static final byte UNKNOWN_ERROR = 0x00;
	public static final byte CARD_RESET = 0x01;    
	public static final byte CARD_NOT_ACCESSIBLE = 0x02;
	public static final byte CARD_REMOVED = 0x03;
	public static final byte CARD_INSERTED = 0x04;
	public static final byte CARD_RECOVERED = 0x05;
}
