/*
 * Wraps a PKCS#11 certificate object read from a token so the SDK can use it as an X.509
 * certificate. The DER bytes come from the object's VALUE attribute through getEncoded. toString,
 * getPublicKey, equals and isCertOfPublicKey all work from those bytes. A matching key can be
 * attached with setPublicKey, and getPublicKey then returns it instead of parsing one from the
 * certificate. Both verify overloads throw, so no signature check happens here.
 */
package com.teltemex.smartcard.types;

import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardX509Certificate;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.Certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class P11Certificate extends SmartCardX509Certificate implements P11Object {
	/**
	 * Wrapped token object that every attribute read goes through; updateP11Reference can swap it.
	 */
	private Certificate _p11Certificate = null;
	/**
	 * Set only by setPublicKey; while null, getPublicKey parses the key out of the certificate
	 * bytes.
	 */
	private P11PublicKey _p11PublicKey = null;

	/**
	 * Construct P11Certificate.
	 * @param p11Certificate the <code>Certificate</code> object.
	 */
	public P11Certificate(Certificate p11Certificate) {
		this._p11Certificate = p11Certificate;
	}

	/**
	 * Plain substring search that is true when searchPattern occurs contiguously in
	 * objectToSearch. Example: with {1,2,3,4} and pattern {3,4}, i=0 and i=1 fail on the first
	 * byte, then i=2 matches both bytes and returns true. A null array, an empty pattern (the
	 * inner loop never runs) or a pattern longer than the data all give false.
	 */
	private static boolean findByteVal(byte[] objectToSearch, byte[] searchPattern) {
		boolean retVal = false;
		if (objectToSearch == null || searchPattern == null)
			return retVal;

		for (int i = 0; i <= objectToSearch.length - searchPattern.length; i++) {
			int j;
			for (j = 0; j < searchPattern.length; j++) {
				if (objectToSearch[i + j] != searchPattern[j])
					break;
				if (j == searchPattern.length - 1)
					retVal = true;
			}
			if (retVal == true)
				break;
		}
		return retVal;
	}

	public Certificate getP11Certificate() {
		return _p11Certificate;
	}

	@Override
	public String getID() {
		Attribute attribute = _p11Certificate.getAttribute(Attribute.ID);
		return P11Algorithm.getStringFromIDAttribute(attribute);
	}

	@Override
	public void setPublicKey(SmartCardPublicKey key) {
		_p11PublicKey = (P11PublicKey) key;
	}

	/**
	 * Treats the key as this certificate's when the key's encoding appears byte for byte inside
	 * the certificate's DER bytes. The argument must be a P11PublicKey or the cast throws. A null
	 * key encoding or a certificate encoding failure gives false.
	 */
	@Override
	public boolean isCertOfPublicKey(SmartCardPublicKey key) {
		boolean retVal = false;
		byte[] encodedCert;
		byte[] encodedKey;
		try {
			encodedCert = this.getEncoded();
			encodedKey = ((P11PublicKey) key).getEncoded();
			retVal = findByteVal(encodedCert, encodedKey);
		} catch (CertificateEncodingException e) {
			// do nothing. just return false.
		}
		return retVal;
	}

	/**
	 * Two P11Certificates are equal when their ID strings compare equal and their encodings match
	 * byte for byte. Any other java.security.cert.Certificate is compared on encoding alone. An
	 * encoding failure yields false, not an exception.
	 */
	@Override
	public boolean equals(Object other) {
		boolean retVal = false;

		if (other == this)
			retVal = true;
		else if (other instanceof P11Certificate) {
			P11Certificate cert = (P11Certificate) other;
			if (cert.getID().compareTo(this.getID()) == 0) {
				try {
					byte[] thisEncoded = this.getEncoded();
					byte[] otherEncoded = cert.getEncoded();
					if (thisEncoded.length == otherEncoded.length) {
						retVal = true;
						for (int i = 0; i < thisEncoded.length; i++) {
							if (thisEncoded[i] != otherEncoded[i]) {
								retVal = false;
								break;
							}
						}
					}
				} catch (CertificateEncodingException e) {
					// do nothing. just return false.
				}
			}
		} else if (other instanceof java.security.cert.Certificate) {
			try {
				byte[] thisEncoded = this.getEncoded();
				byte[] otherEncoded = ((java.security.cert.Certificate) other).getEncoded();
				if (thisEncoded.length == otherEncoded.length) {
					retVal = true;
					for (int i = 0; i < thisEncoded.length; i++) {
						if (thisEncoded[i] != otherEncoded[i]) {
							retVal = false;
							break;
						}
					}
				}
			} catch (CertificateEncodingException e) {
				// do nothing. just return false.
			}
		}

		return retVal;
	}

	/**
	 * Returns the token's VALUE bytes. A missing wrapped object or attribute raises
	 * CertificateEncodingException, which the other methods here turn into false, null or an empty
	 * string.
	 */
	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		// Sanity check
		if (_p11Certificate == null)
			throw new CertificateEncodingException();

		ByteArrayAttribute attribute = (ByteArrayAttribute) _p11Certificate.getAttribute(Attribute.VALUE);
		if (attribute == null)
			throw new CertificateEncodingException();

		return attribute.getByteArrayValue();
	}

	/**
	 * Any failure while creating the factory, reading the bytes or parsing the DER is swallowed
	 * and yields null.
	 */
	@Override
	public PublicKey getPublicKey() {
		PublicKey retVal = null;

		if (_p11PublicKey == null) {
			// No public key passed in so will attempt to extract public key
			// from the certificate.
			try {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

				InputStream in = new ByteArrayInputStream(getEncoded());
				X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
				retVal = cert.getPublicKey();
			} catch (Exception e) {
			}
		} else {
			retVal = _p11PublicKey;
		}

		return retVal;
	}

	/**
	 * Returns the platform X509Certificate text, or an empty string when the bytes cannot be read
	 * or parsed.
	 */
	@Override
	public String toString() {
		String retVal = "";
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			InputStream in = new ByteArrayInputStream(getEncoded());
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
			retVal = cert.toString();
		} catch (Exception e) {
		}

		return retVal;
	}

	/**
	 * Always throws, whatever key is given.
	 */
	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		throw new SignatureException("unsupported");
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		throw new SignatureException("unsupported");
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object getP11Object() {
		return _p11Certificate;
	}

	/**
	 * Later attribute reads use the new object; an attached public key is left unchanged.
	 */
	public void updateP11Reference(Certificate p11Certificate) {
		this._p11Certificate = p11Certificate;
	}
}
