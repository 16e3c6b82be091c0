package com.teltemex.net.bluetooth;

import java.io.ByteArrayOutputStream;

public final class SapMessageFactory {
	
	/**
	 * Only request types can be built. Responses, indications and unknown types throw. At most one
	 * parameter is attached, and a null parameter gives a message with a count of 0.
	 */
	public static final SapMessageImpl createMessage(byte type,
			SapParameter parameter) throws InvalidMessageFormatException {
		switch (type) {
		case SapMessageType.CONNECT_REQ:
		case SapMessageType.DISCONNECT_REQ:
		case SapMessageType.TRANSFER_APDU_REQ:
		case SapMessageType.TRANSFER_ATR_REQ:
		case SapMessageType.POWER_SIM_OFF_REQ:
		case SapMessageType.POWER_SIM_ON_REQ:
		case SapMessageType.RESET_SIM_REQ:
		case SapMessageType.TRANSFER_CARD_READER_STATUS_REQ:
		case SapMessageType.SET_TRANSPORT_PROTOCOL_REQ:
			// Left null when no parameter is given, so the message serialises as the four-byte
			// header alone.
			SapParameter[] parameters = null;
			
			if (parameter != null)
				parameters = new SapParameter[] { parameter };

			return new SapMessageImpl(type, parameters);
		}

		throw new InvalidMessageFormatException("A SAP message of type: "
				+ type + "cannot be created.");
	}
	
	
	/**
	 * Header layout: byte 0 is the type and byte 1 the parameter count. Bytes 2 and 3 are not
	 * read. Parameters are parsed in order, and any bytes after the last counted parameter are
	 * ignored.
	 */
	public static final SapMessage convert(byte[] rawMessage) throws InvalidMessageFormatException
	{
		//Check input arg 
		if (rawMessage == null || rawMessage.length < 4)
			throw new InvalidMessageFormatException(rawMessage, "A SAP message must be at least four bytes long.");
		
		//Get message type and how many parameters included in the message
		byte messageType = rawMessage[0];
		// The count is treated as unsigned, giving 0 to 255. A count of 0 yields an empty array,
		// not null, so getParameter later reports "not found" rather than "no parameters".
		SapParameter[] parameters = new SapParameter[rawMessage[1] & 0xFF];
		
		if (parameters != null && parameters.length > 0)
		{
			// Each loop pass drops the parameter just parsed, so index 0 is always the start of
			// the next parameter.
			byte[] parameterRawBytes = removeHeader(rawMessage);
			//Process the parameters and add it to the parameter array
			for (int paramCount = 0; paramCount < parameters.length; paramCount++) {
				if (parameterRawBytes.length < 4)
					throw new InvalidMessageFormatException(rawMessage, "A SAP parameter must be at least four bytes long.");
				
				byte parameterType = parameterRawBytes[0];
				// Big-endian 16-bit length, for example bytes 0x01 0x02 give 258.
				int paramPayloadLength = ((parameterRawBytes[2] & 0xFF) << 8) | ((parameterRawBytes[3]) & 0xFF);
				
				// Guards the copy below so a length past the end of the data fails here instead.
				if (paramPayloadLength > parameterRawBytes.length - 4)
					throw new InvalidMessageFormatException(rawMessage, "A SAP parameter payload exceeds the message length.");
				
				byte[] parameterPayload = getParameterPayload(parameterRawBytes, paramPayloadLength);

				parameters[paramCount] = new SapParameterImpl(parameterType, parameterPayload);
				
				//Payloads are padded to a multiple of four bytes
				int padding =  4 - (paramPayloadLength % 4);
				// For example a payload of 5 gives padding 3 and a total of 12, while a payload of
				// 8 gives padding 0 and a total of 12.
				padding = (padding == 4) ? 0 : padding;
				int totalParamLength = paramPayloadLength + 4 + padding;

				// The last parameter may arrive without its padding. Clamping to the remaining
				// length stops the slice from running past the end.
				parameterRawBytes = removeParameter(parameterRawBytes, Math.min(totalParamLength, parameterRawBytes.length));
			} 
		}		
		
		//Create a new SAP message
		return new SapMessageImpl(messageType, parameters);
	}
	
	
	/**
	 * Only DISCONNECT_IND and STATUS_IND count as indications.
	 */
	public static final boolean isIndication(SapMessage message)
	{
		if(message.getType() == SapMessageType.DISCONNECT_IND ||
		   message.getType() == SapMessageType.STATUS_IND)
			return true;
		else
			return false;
	}
	
	/*
	 * Removes the first four bytes of a byte array, containing a SAP message
	 *
	 * sapMessage - byte array holding a SAP message
	 * 
	 * Returns a byte array containing only the parameters
	 */
	private static byte[] removeHeader(byte sapMessage[])
	{
		// Caller guarantees at least four bytes, so the length passed is never negative.
		ByteArrayOutputStream tempByteArrayStream = new ByteArrayOutputStream();
		
		tempByteArrayStream.write(sapMessage, 4, sapMessage.length - 4);
		
		return tempByteArrayStream.toByteArray();
	}
	
	
	/*
	 * Removes one parameter from a byte array, containing a parameters from a SAP message
	 *
	 * rawParameters - byte array holding all parameter from a SAP message
	 * 
	 * Returns a byte array containing only the remaining parameters
	 */
	private static byte[] removeParameter(byte rawParameters[], int length)
	{
		// length must not exceed rawParameters.length. The caller clamps it.
		ByteArrayOutputStream tempByteArrayStream = new ByteArrayOutputStream();
		
		tempByteArrayStream.write(rawParameters, length, rawParameters.length-length);
		
		return tempByteArrayStream.toByteArray();
	}
	
	/*
	 * Copies the payload of the first parameter in a byte array, containing parameters from a SAP message
	 *
	 * rawParameter - byte array holding parameter from a SAP message
	 * 
	 * Returns a byte array containing only the parameter payload
	 */
	private static byte[] getParameterPayload(byte rawParameter[], int length)
	{
		// Caller has already checked that 4 + length fits in rawParameter.
		ByteArrayOutputStream tempByteArrayStream = new ByteArrayOutputStream();
		
		tempByteArrayStream.write(rawParameter, 4, length);
		
		return tempByteArrayStream.toByteArray();
	}

}
