/*
 * Checked exception base for message-level SAP errors, extending SapException;
 * InvalidMessageFormatException derives from it, and its constructors just forward to the
 * superclass.
 */
package com.teltemex.net.bluetooth;

public class SapMessageException extends SapException {
	
	private static final long serialVersionUID = -2341160315237626417L;

	
	public SapMessageException() {
	}
	

	public SapMessageException(String detailMessage) {
		super(detailMessage);
	}

	
	public SapMessageException(Throwable throwable) {
		super(throwable);
	}
	

	public SapMessageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
