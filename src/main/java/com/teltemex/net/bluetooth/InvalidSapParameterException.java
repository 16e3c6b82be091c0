/*
 * Checked exception under SapParameterException with no state of its own; its four constructors
 * only forward a detail message, a cause, both or neither to the superclass.
 */
package com.teltemex.net.bluetooth;

public class InvalidSapParameterException extends SapParameterException {

	private static final long serialVersionUID = 5189397596930988730L;

	public InvalidSapParameterException() {
		
	}

	public InvalidSapParameterException(String detailMessage) {
		super(detailMessage);
		
	}

	public InvalidSapParameterException(Throwable throwable) {
		super(throwable);
		
	}

	public InvalidSapParameterException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		
	}

}
