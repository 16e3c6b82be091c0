package com.teltemex.sdk.core.notification.types;

/**
 * @brief abstract base class for event reporting (from underlying layers)
 * to the SDK
 * The class stores the reader's name
 * 
 * @see ReaderEvent
 * @see SystemEvent
 */
public abstract class Event {

	/**
	 * Set once in the constructor. ReaderManager combines it with the module name to identify the
	 * reader.
	 */
	String _readerName = null;
	
	public Event(String readerName) {
		_readerName = readerName;
	}
	
	public String getReaderName() {
		return _readerName;
	}
}
