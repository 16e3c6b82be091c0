/*
 * Byte codes for the outcome of a connection attempt, from OK at 0x00 up to 0x04; constants only.
 */
package com.teltemex.net.bluetooth;

public final class SapConnectionStatus {

	public static final byte OK = 0x00;
	public static final byte UNABLE_TO_ESTABLISH_CONNECTION = 0x01;
	public static final byte MESSAGE_SIZE_NOT_SUPPORTED = 0x02;
	public static final byte MESSAGE_SIZE_TOO_SMALL = 0x03;
	public static final byte ONGOING_CALL = 0x04;
	
}
