package com.teltemex.sdk.core.smartcard.types;

import com.teltemex.ASN1.ASN1Bitstring;
import com.teltemex.sdk.core.types.Algorithm;

import java.security.PublicKey;

/**
 * This interface defines all functions needed for a SmartCardPublicKey.<br>
 */
public interface SmartCardPublicKey extends SmartCardKey, PublicKey
{
	/**
	 * This function specifies the {@link Algorithm} that this key offers for identification purpose.<br>
	 * 
	 * @return identifying algorithm
	 */
	public Algorithm getIdentifyingAlgorithm();

	/**
	 * This function marks a key as modified, based on the given public key.
	 * 
	 * @param key public key of pair
	 */
	public void setModified(SmartCardPublicKey key);

	/**
	 * This function specifies the {@link Algorithm} that this key offers for verification purposes.<br>
	 * 
	 * @return dummy signing algorithm
	 */
	public Algorithm getDummySigningAlgorithm();

	/**
	 * This function returns the dummy signature of this key.<br>
	 * 
	 * @return dummy signature
	 */
	public byte[] getDummySignature();
	
	/**
	 * This function returns the bitstring format of the public key.<br>
	 * 
	 * @return public key bitstring
	 */
	public ASN1Bitstring getPublicKeyBitString();
}
