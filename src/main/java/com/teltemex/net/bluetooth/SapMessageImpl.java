/*
 * In-memory SAP message made of a 4-byte header, whose first byte is the type and second the
 * parameter count, and an ordered parameter array. getBytes writes the header and then each
 * parameter's own getBytes output, getParameter finds parameters by type, and toString renders
 * readable names. The array passed in is kept by reference, not copied.
 */
package com.teltemex.net.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SapMessageImpl implements SapMessage {
	
	private byte[] header = new byte[4];
	private SapParameter[] parameters;
	
	
	public SapMessageImpl(byte messageType, SapParameter[] parameters)
	{
		header[0] = messageType;
		// Only the low eight bits of the count fit, so an array of 256 parameters would record a
		// count of 0; bytes 2 and 3 are never written and stay zero.
		header[1] = (byte)( (parameters != null) ? parameters.length : 0);
		
		this.parameters = parameters;
	}
	
	
	/**
	 * Leaves parameters null and the count byte 0, so getParameter on such a message always throws
	 * ParameterNotFoundException.
	 */
	public SapMessageImpl(byte messageType) {
		header[0] = messageType;
	}

	
	public final byte getType() {
		return header[0];
	}

	
	public final SapParameter getParameter(byte parameterType)
			throws ParameterNotFoundException {
		
		if (parameters == null)
			throw new ParameterNotFoundException(this.header[0], parameterType, "There are not parameters available for this SAP message type.");
		
		SapParameter parameter = null;
		// Returns the first match in array order, so later parameters of the same type are never
		// reachable here; an empty array falls through to the not-found exception below.
		for (SapParameter tempParam : parameters)
		{
			if(tempParam.getType() == parameterType)
			{
				parameter = tempParam;
				break;
			}
		}	

		if (parameter == null)
			throw new ParameterNotFoundException(this.header[0], parameterType, "The specified parameter could not be found");
		
		return parameter;
	}

	
	public final byte getResultCode() throws ParameterNotFoundException
	{
		// Only response types that carry a result code are accepted; CONNECT_RESP,
		// DISCONNECT_RESP, ERROR_RESP and the indications go to the default branch and throw.
		switch (this.header[0]) 
		{
			case SapMessageType.TRANSFER_APDU_RESP:
			case SapMessageType.TRANSFER_ATR_RESP:
			case SapMessageType.POWER_SIM_OFF_RESP:
			case SapMessageType.POWER_SIM_ON_RESP:
			case SapMessageType.RESET_SIM_RESP:
			case SapMessageType.TRANSFER_CARD_READER_STATUS_RESP:
			case SapMessageType.SET_TRANSPORT_PROTOCOL_RESP:
				SapParameter parameter = getParameter(SapParameterType.RESULT_CODE);
				// The result code is the first payload byte, for example 0x00, which
				// SapMessageResult names OK.
				return parameter.getPayload()[0];
				
			default:
				throw new ParameterNotFoundException(this.header[0], SapParameterType.RESULT_CODE, "There is not ResultCode parameter defined for this message type.");
		}
	}
	
	public final byte[] getBytes() {
		ByteArrayOutputStream tempByteArrayStream = new ByteArrayOutputStream();
		// OutputStream declares IOException on write(byte[]), which is why the catch exists; an
		// in-memory ByteArrayOutputStream does not raise it.
		try
		{
			tempByteArrayStream.write(header);

			if (parameters != null && parameters.length > 0)
			{
				for (SapParameter param : parameters)
				{
					// Each parameter supplies its own header, payload and padding, so the result
					// is 4 header bytes plus each parameter's padded length.
					tempByteArrayStream.write(param.getBytes());
				}
			}
		}
		catch (IOException ioex)
		{
		}
		
		return tempByteArrayStream.toByteArray();
	}
	
	@Override
	public final String toString()
	{
		String messageString = "SAP MESSAGE: ";
		messageString += getMessageHeaderString(this.header[0]);
		
		if (parameters != null && parameters.length > 0)
		{
			// Parameters are numbered from 1 in the text, so the first one prints as PARAMETER 1.
			for (int paramCount = 0; paramCount < parameters.length; paramCount++)
			{
				messageString += "\nPARAMETER " + (paramCount+1) + ": ";
				messageString += parameters[paramCount].toString();
			}
		}
		
		return messageString;
	}
	
	/**
	 * Message types without a case here give an empty string rather than a placeholder.
	 */
	private static final String getMessageHeaderString(byte messageType)
	{
		String headerString = "";
		
		switch (messageType) 
		{
			case SapMessageType.CONNECT_REQ:
				headerString = "CONNECT_REQ";
				break;
			case SapMessageType.CONNECT_RESP:
				headerString = "CONNECT_RESP";
				break;
			case SapMessageType.TRANSFER_APDU_REQ:
				headerString = "TRANSFER_APDU_REQ";
				break;
			case SapMessageType.TRANSFER_APDU_RESP:
				headerString = "TRANSFER_APDU_RESP";
				break;
			case SapMessageType.TRANSFER_ATR_REQ:
				headerString = "TRANSFER_ATR_REQ";
				break;
			case SapMessageType.TRANSFER_ATR_RESP:
				headerString = "TRANSFER_ATR_RESP";
				break;
			case SapMessageType.POWER_SIM_OFF_REQ:
				headerString = "POWER_SIM_OFF_REQ";
				break;
			case SapMessageType.POWER_SIM_OFF_RESP:
				headerString = "POWER_SIM_OFF_RESP";
				break;
			case SapMessageType.POWER_SIM_ON_REQ:
				headerString = "POWER_SIM_ON_REQ";
				break;
			case SapMessageType.POWER_SIM_ON_RESP:
				headerString = "POWER_SIM_ON_RESP";
				break;
			case SapMessageType.RESET_SIM_REQ:
				headerString = "RESET_SIM_REQ";
				break;
			case SapMessageType.RESET_SIM_RESP:
				headerString = "RESET_SIM_RESP";
				break;
			case SapMessageType.TRANSFER_CARD_READER_STATUS_REQ:
				headerString = "TRANSFER_CARD_READER_STATUS_REQ";
				break;
			case SapMessageType.TRANSFER_CARD_READER_STATUS_RESP:
				headerString = "TRANSFER_CARD_READER_STATUS_RESP";
				break;
			case SapMessageType.STATUS_IND:
				headerString = "STATUS_IND";
				break;
			case SapMessageType.ERROR_RESP:
				headerString = "ERROR_RESP";
				break;
			case SapMessageType.SET_TRANSPORT_PROTOCOL_REQ:
				headerString = "SET_TRANSPORT_PROTOCOL_REQ";
				break;
			case SapMessageType.SET_TRANSPORT_PROTOCOL_RESP:
				headerString = "SET_TRANSPORT_PROTOCOL_RESP";
				break;
		}
		
		return headerString;
	}
}
