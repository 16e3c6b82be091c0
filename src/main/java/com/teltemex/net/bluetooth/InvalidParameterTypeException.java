/*
 * Checked exception under SapParameterException for a parameter type code that cannot be used,
 * optionally recording that code.
 */
package com.teltemex.net.bluetooth;

public class InvalidParameterTypeException extends SapParameterException {

	private static final long serialVersionUID = 5122701677634559978L;
	
	/**
	 * Defaults to 0 unless the type constructor is used, and 0 is also the MAX_MESSAGE_SIZE code,
	 * so the getter cannot tell the two cases apart.
	 */
	private byte parameterType;

	
	public InvalidParameterTypeException() {
		
	}

	public InvalidParameterTypeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		
	}
	
	public InvalidParameterTypeException(byte type, String detailMessage) {
		super(detailMessage);
		
		parameterType = type;
	}

	public InvalidParameterTypeException(String detailMessage) {
		super(detailMessage);
		
	}

	public InvalidParameterTypeException(Throwable throwable) {
		super(throwable);
		
	}

	
	public byte getParameterType() {
		return parameterType;
	}
	
	
	
}
