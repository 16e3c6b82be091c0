package com.teltemex.sdk.jce.crypto.interfaces;

/**
 * Interface for the MessageDigest service registered with the SmartCard JCE
 * provider. The methods here mirror the ones in
 * java.security.MessageDigestSpi.
 */
public interface CryptoMessageDigest {
	/**
	 * Unlike MessageDigestSpi, no variant writes the digest into a caller-supplied buffer.
	 */
	byte[] engineDigest();

	void engineReset();

	void engineUpdate(byte input);

	void engineUpdate(byte[] input, int offset, int len);
}
