/*
 * Parameter type codes, carried in the first byte of each parameter header, plus getName for
 * turning a code into text. getName returns UNDEFINED for unknown codes, while
 * SapParameterImpl.toString uses its own switch that yields an empty string instead.
 */
package com.teltemex.net.bluetooth;

public final class SapParameterType {
	
	public static final byte MAX_MESSAGE_SIZE = 0x00;
	public static final byte CONNECTION_STATUS = 0x01;
	public static final byte RESULT_CODE = 0x02;
	public static final byte DISCONNECTION_TYPE = 0x03;
	public static final byte COMMAND_APDU = 0x04;
	public static final byte RESPONSE_APDU = 0x05;
	public static final byte ATR = 0x06;
	public static final byte CARD_READER_STATUS = 0x07;
	public static final byte STATUS_CHANGE = 0x08;
	public static final byte TRANSPORT_PROTOCOL = 0x09;
	public static final byte SPECIAL_REQUEST = 0x0A;
	/**
	 * Breaks the run: codes 0x0B to 0x0F have no constant here, so getName maps them to UNDEFINED.
	 */
	public static final byte COMMAND_APDU_7816 = 0x10;
	
	/**
	 * Any byte value is accepted; for example getName((byte)0x10) gives COMMAND_APDU_7816 and
	 * getName((byte)0x0B) gives UNDEFINED.
	 */
	public static final String getName(byte parameterType)
	{
		String name = "";
		
		switch(parameterType)
		{
			case MAX_MESSAGE_SIZE:
				name = "MAX_MESSAGE_SIZE";
				break;
			case CONNECTION_STATUS:
				name = "CONNECTION_STATUS";
				break;
			case RESULT_CODE:
				name = "RESULT_CODE";
				break;
			case DISCONNECTION_TYPE:
				name = "DISCONNECTION_TYPE";
				break;
			case COMMAND_APDU:
				name = "COMMAND_APDU";
				break;
			case RESPONSE_APDU:
				name = "RESPONSE_APDU";
				break;
			case ATR:
				name = "ATR";
				break;
			case CARD_READER_STATUS:
				name = "CARD_READER_STATUS";
				break;
			case STATUS_CHANGE:
				name = "STATUS_CHANGE";
				break;
			case TRANSPORT_PROTOCOL:
				name = "TRANSPORT_PROTOCOL";
				break;
			case SPECIAL_REQUEST:
				name = "SPECIAL_REQUEST";
				break;
			case COMMAND_APDU_7816:
				name = "COMMAND_APDU_7816";
				break;
			default:
				name = "UNDEFINED";			
		}

		return name;
	}

}
