/*
 * Checked exception under SapMessageException for bytes that cannot form a SAP message, optionally
 * carrying those raw bytes.
 */
package com.teltemex.net.bluetooth;

public class InvalidMessageFormatException extends SapMessageException {

	private static final long serialVersionUID = -1574185707540407955L;
	
	/**
	 * Set only by the byte-array constructor, which keeps the caller's array itself; the other
	 * constructors leave it null.
	 */
	private byte[] message;
	
	
	public InvalidMessageFormatException() {
		
	}

	public InvalidMessageFormatException(String detailMessage) {
		super(detailMessage);
		
	}

	public InvalidMessageFormatException(Throwable throwable) {
		super(throwable);
		
	}

	
	public InvalidMessageFormatException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		
	}
	
	
	public InvalidMessageFormatException(byte[] message, String detailMessage) {
		super(detailMessage);
		this.message = message;
	}

	
	public byte[] getSapMessage() {
		return message;
	}
}
