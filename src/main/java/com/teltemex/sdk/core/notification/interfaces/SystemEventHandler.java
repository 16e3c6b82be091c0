package com.teltemex.sdk.core.notification.interfaces;

import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;

/**
 * Interface that has to be implemented in order to get notified when a Reader
 * is added to or removed from the system.
 */

public interface SystemEventHandler {
	/** The new reader has been added. */
	public void onSystemEventReaderAdded(ReaderModuleDescription readerDescription);
	/** The reader has been removed. */
	public void onSystemEventReaderRemoved(ReaderModuleDescription readerDescription);
}
