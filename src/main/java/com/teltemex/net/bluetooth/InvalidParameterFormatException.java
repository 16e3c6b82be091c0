/*
 * Checked exception under SapParameterException for bytes that cannot form a SAP parameter,
 * optionally carrying those raw bytes.
 */
package com.teltemex.net.bluetooth;

public class InvalidParameterFormatException extends SapParameterException {

	private static final long serialVersionUID = 6170376935693706676L;
	
	/**
	 * Package-private and set only by the byte-array constructor, so getParameter returns null
	 * after any other constructor.
	 */
	byte[] parameter;
	
	
	public InvalidParameterFormatException() {
		
	}

	public InvalidParameterFormatException(String detailMessage) {
		super(detailMessage);
		
	}

	public InvalidParameterFormatException(Throwable throwable) {
		super(throwable);
		
	}

	public InvalidParameterFormatException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
		
	}

	public InvalidParameterFormatException(byte[] parameter, String detailMessage) {
		super(detailMessage);
		this.parameter = parameter;
	}
	
	
	public byte[] getParameter() {
		return parameter;
	}

}
