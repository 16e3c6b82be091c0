/*
 * Checked exception base for parameter-level SAP errors, extending SapException; the format, type,
 * payload and not-found exceptions derive from it, and it adds no state.
 */
package com.teltemex.net.bluetooth;

public class SapParameterException extends SapException {

	private static final long serialVersionUID = -8490566610623654812L;

	public SapParameterException() {
		
	}

	public SapParameterException(String detailMessage) {
		super(detailMessage);
		
	}

	public SapParameterException(Throwable throwable) {
		super(throwable);
		
	}

	public SapParameterException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		
	}

}
