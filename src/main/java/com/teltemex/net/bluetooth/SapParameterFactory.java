/*
 * Builds SapParameter objects either from a type and payload, checking the length each type
 * allows, or by parsing one parameter from wire bytes; both paths yield a SapParameterImpl.
 */
package com.teltemex.net.bluetooth;

import java.io.ByteArrayOutputStream;

public final class SapParameterFactory {

	public static final SapParameter createParameter(byte type, byte[] payload) throws InvalidPayloadException, InvalidParameterTypeException
	{
		if (payload == null)
			throw new InvalidPayloadException();

		// Only five types can be built: MAX_MESSAGE_SIZE needs exactly 2 bytes, both APDU types
		// need at least 2, and TRANSPORT_PROTOCOL and SPECIAL_REQUEST need exactly 1.
		switch (type) 
		{
			case SapParameterType.MAX_MESSAGE_SIZE:
				if(!hasRequiredPayloadLength(2, true, payload.length))
					throw new InvalidPayloadException();
				break;
				
			case SapParameterType.COMMAND_APDU:
			case SapParameterType.COMMAND_APDU_7816:
				if(!hasRequiredPayloadLength(2, false, payload.length))
					throw new InvalidPayloadException();
				break;
				
			case SapParameterType.TRANSPORT_PROTOCOL:
			case SapParameterType.SPECIAL_REQUEST:
				if(!hasRequiredPayloadLength(1, true, payload.length))
					throw new InvalidPayloadException();
				break;
				
			default:
				throw new InvalidParameterTypeException(type, "A SAP message parameter of type: "
						+ SapParameterType.getName(type) + "cannot be created.");
		}

		return new SapParameterImpl(type, payload);
	}
	
	
	/**
	 * Accepts any type byte and checks no per-type length, and trailing bytes such as padding are
	 * ignored. Example: 04 00 00 05 plus four bytes gives length 5 against 4 available, so it
	 * throws.
	 */
	public static SapParameter convert(byte[] data) throws InvalidPayloadException, InvalidParameterTypeException, InvalidParameterFormatException
	{
		//Check input args 
		if (data == null || data.length < 4)
			throw new InvalidParameterFormatException(data, "A SAP parameter must be at least four bytes long.");
		
		byte parameterType = data[0];
		
		//Byte 1 is reserved, bytes 2 and 3 hold the payload length
		int payloadLength = ((data[2] & 0xFF) << 8) | ((data[3]) & 0xFF);
		
		if (payloadLength > data.length - 4)
			throw new InvalidParameterFormatException(data, "A SAP parameter payload exceeds the parameter length.");

		ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
		tempOutputStream.write(data, 4, payloadLength);
		
		return new SapParameterImpl(parameterType, tempOutputStream.toByteArray());
	}
	
	
	/**
	 * With exact true the length must equal minLength, otherwise it must be at least minLength:
	 * (2, true, 3) is false, while (2, false, 3) is true.
	 */
	private static boolean hasRequiredPayloadLength(int minLength, boolean exactLengthNeeded, int payloadLength) {
		return ((payloadLength == minLength && exactLengthNeeded) || (payloadLength >= minLength && !exactLengthNeeded));
	}
}
