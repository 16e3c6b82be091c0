/*
 * Checked exception under SapParameterException that SapParameterFactory raises for a payload that
 * is null or has the wrong length; it adds only the standard message and cause constructors.
 */
package com.teltemex.net.bluetooth;

public class InvalidPayloadException extends SapParameterException {

	private static final long serialVersionUID = -7981015840565335664L;

	public InvalidPayloadException() {
		
	}

	public InvalidPayloadException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		
	}

	public InvalidPayloadException(String detailMessage) {
		super(detailMessage);
		
	}

	public InvalidPayloadException(Throwable throwable) {
		super(throwable);
		
	}

}
