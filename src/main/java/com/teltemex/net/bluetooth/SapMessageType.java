/*
 * Message type codes carried in the first header byte of every SAP message. Each request code is
 * one below its response, for example RESET_SIM_REQ 0x0D and RESET_SIM_RESP 0x0E.
 */
package com.teltemex.net.bluetooth;

public final class SapMessageType {
	
	public static final byte CONNECT_REQ = 0x00;
	public static final byte CONNECT_RESP = 0x01;
	public static final byte DISCONNECT_REQ = 0x02;
	public static final byte DISCONNECT_RESP = 0x03;
	/**
	 * SapMessageFactory.isIndication treats this code and STATUS_IND as the only indications.
	 */
	public static final byte DISCONNECT_IND = 0x04;
	public static final byte TRANSFER_APDU_REQ = 0x05;
	public static final byte TRANSFER_APDU_RESP = 0x06;
	public static final byte TRANSFER_ATR_REQ = 0x07;
	public static final byte TRANSFER_ATR_RESP = 0x08;
	public static final byte POWER_SIM_OFF_REQ = 0x09;
	public static final byte POWER_SIM_OFF_RESP = 0x0A;
	public static final byte POWER_SIM_ON_REQ = 0x0B;
	public static final byte POWER_SIM_ON_RESP = 0x0C;
	public static final byte RESET_SIM_REQ = 0x0D;    
	public static final byte RESET_SIM_RESP = 0x0E;  
	public static final byte TRANSFER_CARD_READER_STATUS_REQ = 0x0F;
	public static final byte TRANSFER_CARD_READER_STATUS_RESP = 0x10;
	public static final byte STATUS_IND = 0x11;
	/**
	 * Has no matching request code; SapMessageImpl.getResultCode rejects it, as it does
	 * CONNECT_RESP and DISCONNECT_RESP.
	 */
	public static final byte ERROR_RESP = 0x12;   
	public static final byte SET_TRANSPORT_PROTOCOL_REQ = 0x13;
	public static final byte SET_TRANSPORT_PROTOCOL_RESP = 0x14;

}
