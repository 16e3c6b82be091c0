/*
 * Package-private root of the checked SAP exception tree; SapMessageException and
 * SapParameterException extend it, and its constructors just forward to Exception.
 */
package com.teltemex.net.bluetooth;

class SapException extends Exception {
	
	private static final long serialVersionUID = -2796446725279137339L;


	public SapException() {
	}

	
	public SapException(String detailMessage) {
		super(detailMessage);
	}

	
	public SapException(Throwable throwable) {
		super(throwable);
	}

	
	public SapException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
