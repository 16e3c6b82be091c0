package com.teltemex.sdk.core.smartcard.types;

import com.teltemex.sdk.core.types.Algorithm;

import java.security.PrivateKey;

/**
 * This interface defines all functions needed for a SmartCardPrivateKey.<br>
 */
public interface SmartCardPrivateKey extends SmartCardKey, PrivateKey
{
	/**
	 * This function returns whether this key has been imported or not.<br>
	 * 
	 * @return whether this key has been imported or not
	 */
	public boolean isImported();

	/**
	 * This function returns whether this key has been generated on the smart card or not.<br>
	 * 
	 * @return whether this key has been generated on the card.
	 */
	public boolean isGeneratedOnCard();

	/**
	 * This function specifies the {@link Algorithm} that this key can sign with.<br>
	 * 
	 * @return signing algorithm
	 */
	public Algorithm getSigningAlgorithm();
}
