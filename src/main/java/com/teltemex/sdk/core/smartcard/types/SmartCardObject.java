package com.teltemex.sdk.core.smartcard.types;

/**
 * This interface defines all functions needed for a SmartCardObject.<br>
 */
public interface SmartCardObject
{
	/**
	 * Identifier of the object. SmartCardDummyCertificate returns its public key's ID here.
	 */
	public String getID();
}
