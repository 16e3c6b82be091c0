/*
 * Read view of one SAP parameter: type byte, payload, payload length and serialized bytes
 * including the header.
 */
package com.teltemex.net.bluetooth;

public interface SapParameter {
	
	byte getType();
	
	byte[] getPayload();
	
	int getPayloadLength();
	
	byte[] getBytes();
}
