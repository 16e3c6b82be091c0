/*
 * Checked exception under SapParameterException raised when a message lacks a requested parameter;
 * it can record both the message type and the parameter type involved.
 */
package com.teltemex.net.bluetooth;

public class ParameterNotFoundException extends SapParameterException {

	private static final long serialVersionUID = -9121984696927978681L;
	
	/**
	 * Both codes stay 0 unless the three-argument constructor is used, and 0 is also a valid
	 * message code and parameter code.
	 */
	private byte messageType;
	private byte parameter;

	
	public ParameterNotFoundException() {
		
	}

	public ParameterNotFoundException(String detailMessage) {
		super(detailMessage);
		
	}

	public ParameterNotFoundException(Throwable throwable) {
		super(throwable);
		
	}

	public ParameterNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		
	}

	public ParameterNotFoundException(byte messageType, byte parameter, String detailMessage) {
		super(detailMessage);
		this.messageType = messageType;
		this.parameter = parameter;
	}
	
	
	public byte getMessageType() {
		return messageType;
	}
	
	public byte getParameter() {
		return parameter;
	}
}
