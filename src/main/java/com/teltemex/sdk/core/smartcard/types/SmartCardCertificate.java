package com.teltemex.sdk.core.smartcard.types;

import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * This interface defines all functions needed for a SmartCardCertificate.<br>
 */
public interface SmartCardCertificate extends SmartCardObject
{
	/**
	 * This function specifies the {@link SmartCardPublicKey} which is belonging to the specific certificate.
	 * 
	 * @return public key
	 */
	public PublicKey getPublicKey();

	/**
	 * This function returns a clone of this certificate.
	 * 
	 * @return clone of this certificate
	 */
	public Certificate getClone();

	/**
	 * This function compares this certificate with the given object.
	 * 
	 * @param other object to be compared
	 * @return if both are equal
	 */
	public boolean equals(Object other);

	/**
	 * This function sets this certificates public key.
	 * 
	 * @param pubKey public key of this certificate
	 */
	public void setPublicKey(SmartCardPublicKey pubKey);

	/**
	 * This function verifies that the given public key is belonging to the certificate.
	 * 
	 * @param key key to be used for verification
	 * @return if the key belongs to this certificate
	 */
	public boolean isCertOfPublicKey(SmartCardPublicKey key);
}
