/*
 * Byte codes in two groups, REQUEST_ names from 0x01 to 0x05 and value names from 0x0A to 0x0D;
 * the class holds constants only.
 */
package com.teltemex.net.bluetooth;

public final class SapSpecialParameterType {
	
	public static final byte REQUEST_FIRMWARE_VERSION = 0x01;
	public static final byte REQUEST_HARDWARE_VERSION = 0x02;
	public static final byte REQUEST_BATTERY_LEVEL = 0x04;          
	public static final byte REQUEST_SERIAL_NUMBER = 0x05;
	public static final byte SW_VERSION = 0x0A;
	public static final byte HW_VERSION = 0x0B;          
	public static final byte BATTERY_STATE = 0x0C;
	public static final byte SERIAL_NUMBER = 0x0D;
}
