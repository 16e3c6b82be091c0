package com.teltemex.sdk.jce.crypto.interfaces;

/**
 * Interface for the SecureRandom services registered with the SmartCard JCE
 * provider.
 *
 */
public interface CryptoSecureRandom {
	/**
	 * Same three methods as java.security.SecureRandomSpi.
	 */
	byte[] engineGenerateSeed(int numBytes);

	void engineNextBytes(byte[] bytes);

	void engineSetSeed(byte[] seed);
}
