package com.teltemex.sdk.core.notification.types;

/**
 * Enum class used to assign the SystemEvent
 */
public enum SystemReaderEvent {
	/** The reader was added to the system */
	SYSTEM_EVENT_READER_ADDED,
	/** The reader was removed from the system */
	SYSTEM_EVENT_READER_REMOVED
}
