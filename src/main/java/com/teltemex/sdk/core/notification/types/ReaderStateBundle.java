package com.teltemex.sdk.core.notification.types;

import com.teltemex.sdk.core.smartcard.Smartcard;

/** This object is used by the SDK to report reader state changes
 * to running threads and the application's UI thread.
 */

public class ReaderStateBundle {

	/** Specific reader state (e.g. card inserted */
	public ReaderState readerState = null;
	
	/** Smartcard instance or null if the card has been removed from the system */
	public Smartcard smartCard = null;
	
	/**
	 * The fields are public and mutable. smartCard is null on removal, on detach, or when no card
	 * could be read.
	 */
	public ReaderStateBundle(ReaderState state, Smartcard card) {
		readerState = state;
		smartCard = card;
	}
}
