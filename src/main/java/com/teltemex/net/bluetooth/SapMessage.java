/*
 * Read view of a SAP message: type byte, parameter lookup by type, and serialized bytes.
 */
package com.teltemex.net.bluetooth;

public interface SapMessage {
	byte getType();
	SapParameter getParameter(byte parameterType) throws ParameterNotFoundException;
	byte[] getBytes ();
}
