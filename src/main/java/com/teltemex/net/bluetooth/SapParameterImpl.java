/*
 * Holds one SAP parameter as a 4-byte header, the payload and zero padding, and serializes them in
 * that order so the total length is a multiple of four. The constructor fills the header once from
 * the payload length.
 */
package com.teltemex.net.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SapParameterImpl implements SapParameter {
	
	private byte[] header;
	private byte[] payload;
	private byte[] padding;
	
	public SapParameterImpl(byte type, byte[] payload) {
		// A null payload gives a header with length 0 and leaves payload and padding null;
		// getBytes then returns only the header.
		if(payload == null)
		{
			//If there is no payload, just build an empty parameter
			header = new byte[4];
			header[0] = type;
		}
		else 
		{
			int tempPayloadLength = payload.length;
			header = new byte[4];
			header[0] = type;			
			// The length goes big-endian into bytes 2 and 3 while byte 1 stays zero; a 300-byte
			// payload gives 0x01 then 0x2C, and lengths above 65535 lose their high bits.
			header[2] = (byte)((tempPayloadLength >> 8) & 0xFF);
			header[3] = (byte)(tempPayloadLength & 0xFF);

			this.payload = payload;
			//Payloads are padded to a multiple of four bytes
			int padding =  4 - (tempPayloadLength % 4);
			padding = (padding == 4) ? 0 : padding;
			this.padding = new byte[padding];
		}
	}


	public byte getType() {
		return header[0];
	}

	
	public byte[] getPayload() {
		return payload;
	}


	public int getPayloadLength() {
		return (payload != null) ? payload.length : 0; 
	}


	public byte[] getBytes() {
		// Without a payload the header array itself is returned, not a copy, so writes to the
		// result change this parameter's header.
		byte[] bytes = header; 

		if (payload !=null && payload.length > 0) {
			ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
			try
			{
				tempStream.write(header);
				tempStream.write(payload);
				tempStream.write(padding);
			}
			catch (IOException ioex)
			{
			}

			bytes = tempStream.toByteArray();
		}

		return bytes;
	}
		
	
	@Override
	public final String toString()
	{
		String parameterString = "";
		// Uses this class's own name switch, so unknown types print as an empty string rather than
		// UNDEFINED.
		parameterString += getParameterHeaderString(this.getType());
		
		//Also add the payload string if present
		if(payload != null && payload.length > 0)
		{
			parameterString += "\nPAYLOAD: ";
			parameterString += getParameterPayloadString(this.payload);
		}
		
		return parameterString;
	}
	
	private static final String getParameterHeaderString(byte parameterType)
	{
		String headerString = "";
		
		switch (parameterType)
		{
			case SapParameterType.MAX_MESSAGE_SIZE:
				headerString = "MAX_MESSAGE_SIZE";
				break;
				
			case SapParameterType.CONNECTION_STATUS:
				headerString = "CONNECTION_STATUS";
				break;
				
			case SapParameterType.RESULT_CODE:
				headerString = "RESULT_CODE";
				break;
				
			case SapParameterType.DISCONNECTION_TYPE:
				headerString = "DISCONNECTION_TYPE";
				break;
				
			case SapParameterType.COMMAND_APDU:
				headerString = "COMMAND_APDU";
				break;
				
			case SapParameterType.RESPONSE_APDU:
				headerString = "RESPONSE_APDU";
				break;
				
			case SapParameterType.ATR:
				headerString = "ATR";
				break;
				
			case SapParameterType.CARD_READER_STATUS:
				headerString = "CARD_READER_STATUS";
				break;
				
			case SapParameterType.STATUS_CHANGE:
				headerString = "STATUS_CHANGE";
				break;
				
			case SapParameterType.TRANSPORT_PROTOCOL:
				headerString = "TRANSPORT_PROTOCOL";
				break;
				
			case SapParameterType.SPECIAL_REQUEST:
				headerString = "SPECIAL_REQUEST";
				break;
				
			case SapParameterType.COMMAND_APDU_7816:
				headerString = "COMMAND_APDU_7816";
				break;
				
			default:
				headerString = "";
		}
		
		return headerString;
	}
	
	private static final String getParameterPayloadString(byte[] payload)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : payload)
		{
			// Each byte prints as two uppercase hex digits and a space, negative bytes as their
			// unsigned value: {0x01, (byte)0xFF} gives 01 FF with a trailing space.
			sb.append(String.format("%02X ", b));
		}
		
		return sb.toString();
	} 
}
