package com.teltemex.sdk.core.notification.types;

/**
 * @brief Event class used by the underlying modules to report system changes 
 */

public class SystemEvent extends Event {

	/** storage variable used to save the specific event */
	private SystemReaderEvent _event = null;
	
	/** constructor
	 * @param readerName the name of the reader which caused the event
	 * @param event the event data (e.g. a add operation)
	 */	
	public SystemEvent(String readerName,SystemReaderEvent event) {
		super(readerName);
		// ReaderManager passes both values to the SystemEventHandler and drops the event when no
		// handler is registered.
		_event = event;
	}

	/** Get specific system event */
	public SystemReaderEvent getSystemEvent() {		
		return _event;
	}

}
