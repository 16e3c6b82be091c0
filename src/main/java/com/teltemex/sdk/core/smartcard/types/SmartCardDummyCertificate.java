package com.teltemex.sdk.core.smartcard.types;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * This class is a dummy certificate wrapping a {@link SmartCardPublicKey}
 */
public class SmartCardDummyCertificate extends java.security.cert.Certificate implements com.teltemex.sdk.core.smartcard.types.SmartCardCertificate
{
	private SmartCardPublicKey _pubKey = null;
	private byte[] _encodedCertificate = null;

	/**
	 * This function is the constructor of {@link SmartCardDummyCertificate}.
	 */
	public SmartCardDummyCertificate(SmartCardPublicKey pubKey) throws NullPointerException
	{
		// Certificate keeps this string as the value returned by getType().
		super("dummyCert");
		_pubKey = pubKey;
		// Null is rejected here, but setPublicKey accepts null later, so getPublicKey, getID and
		// equals cannot assume a key is present.
		if (_pubKey == null)
		{
			throw new NullPointerException("public key is not allowed to be null within a crypto dummy certificate!"
					+ "\nplease use a valid value as parameter!");
		}
	}

	/**
	 * This function specifies the {@link SmartCardPublicKey} which is belonging to the specific certificate.
	 * 
	 * @return public key
	 */
	public SmartCardPublicKey getPublicKey() throws NullPointerException
	{
		// if somebody uses this key it should not be null nor deliver false results
		if (_pubKey == null)
		{
			throw new NullPointerException("public key is not allowed to be null within a crypto dummy certificate!"
					+ "\nplease set key directly after initialisation!");
		}
		return _pubKey;
	}

	/**
	 * This function returns the identifier of the dummy certificate, taken from its public key.<br>
	 */
	@Override
	public String getID()
	{
		// Throws NullPointerException if the key was set to null through setPublicKey.
		return _pubKey.getID();
	}

	@Override
	public void setPublicKey(SmartCardPublicKey key)
	{
		_pubKey = key;
	}

	public void setEncodedCertificate(byte[] encodedCertificate)
	{
		// Only the first non-null encoding is kept and later calls are ignored. Passing null
		// leaves the field unset, so a later call can still set it.
		if (_encodedCertificate == null)
		{
			_encodedCertificate = encodedCertificate;
		}
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException
	{
		// Until an encoding has been set, callers get CertificateEncodingException rather than
		// null.
		if (_encodedCertificate == null)
		{
			throw new CertificateEncodingException("encoded cert for dummy not calculated yet");
		}
		return _encodedCertificate;
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
			SignatureException
	{
		// The signature is checked on the certificate parsed from the encoding, against its
		// tbsCertificate bytes.
		CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(getEncoded())).verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException
	{
		CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(getEncoded())).verify(key, sigProvider);
	}

	@Override
	public String toString()
	{
		String retVal = "";
		// Any failure, including a missing encoding or bytes that do not parse as X.509, yields an
		// empty string instead of an exception.
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(this.getEncoded());
			X509Certificate cert = (X509Certificate)certFactory.generateCertificate(in);
			retVal = cert.toString();
		} catch (Exception e) {
			// we might want to do/know something about this
		}
		return retVal;
	}

	/**
	 * This function compares the public key of this certificate with the given object.
	 * 
	 * @param other object to be compared
	 * @return if the public key equals the given object (of a dummy certificate: its public key)
	 */
	@Override
	public boolean equals(Object other)
	{
		// Another dummy certificate is compared by its public key; any other argument is passed
		// unchanged to the key's equals, so the result depends on how the key compares itself
		// with that object.
		if (other instanceof SmartCardDummyCertificate)
			return _pubKey.equals(((SmartCardDummyCertificate) other)._pubKey);
		return _pubKey.equals(other);
	}

	@Override
	public int hashCode()
	{
		// Equal dummy certificates have equal public keys.
		return _pubKey.hashCode();
	}

	public boolean isCertOfPublicKey(SmartCardPublicKey key)
	{
		return _pubKey.equals(key);
	}

	/**
	 * This function returns a clone of this certificate.<br>
	 * 
	 * @return clone of this certificate, or null if cloning failed
	 */
	@Override
	public Certificate getClone()
	{
		Certificate clone;

		// On CloneNotSupportedException the stack trace is printed and null is returned, so
		// callers must handle null.
		try {
			clone = (Certificate) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			clone = null;
		}
		return clone;
	}
}
