package com.teltemex.sdk.core.notification.types;

/**
 * @brief Event class used by the underlying modules to report reader state changes 
 */

public class ReaderEvent extends Event {

	/** storage variable used to save the specific event */
	private ReaderState _event = null;
	
	/** constructor
	 * @param readerName the name of the reader which caused the event
	 * @param event the event data (e.g. change to 'card inserted')
	 */
	public ReaderEvent(String readerName, ReaderState event) {
	super(readerName);
			
		// ReaderManager forwards READER_CARD_INSERTED only when it can obtain a Smartcard; it
		// always forwards the other states.
		_event = event;
	}	
	
	/** Get specific reader event */	
	public ReaderState getReaderEvent() {				
		return _event;
	}
	
}
