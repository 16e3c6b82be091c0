package com.teltemex.sdk.core.smartcard.types;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * This abstract class defines all functions needed for a SmartCardX509Certificate.<br>
 */
public abstract class SmartCardX509Certificate extends X509Certificate implements SmartCardCertificate
{
	/**
	 * Parsed copy built on first use by getX509 and reused by every delegating method below. It is
	 * never reset, so a later change in getEncoded output is not seen.
	 */
	private X509Certificate _x509cert = null;

	private X509Certificate getX509()
	{
		// If getClone returns null, the field stays null and the next call parses again, while the
		// delegating method throws NullPointerException.
		if (_x509cert == null)
		{
			_x509cert = (X509Certificate)getClone();
		}
		return _x509cert;
	}
	
	// ==================================================================================================================================================================
	// Methods
	// ==================================================================================================================================================================
	/**
	 * This function returns a clone of this certificate, parsed from its encoded form.<br>
	 * 
	 * @return clone of this certificate, or null if parsing failed
	 */
	@Override
	public Certificate getClone()
	{
		// Stays null if getEncoded or parsing throws CertificateException, so the caller gets null
		// instead of the exception.
		Certificate retVal = null;

		try {
			// getEncoded is supplied by the subclass, and every delegating method here depends on
			// it returning a valid DER encoding.
			byte[] rawCert = this.getEncoded();
			// JCA looks up type names without regard to case, so "x.509" finds the same factory as
			// "X.509".
			CertificateFactory certFactory = CertificateFactory.getInstance("x.509");
			// Parses the full certificate on every call; getX509 keeps the first result so other
			// methods pay this cost once per instance.
			retVal = certFactory.generateCertificate(new ByteArrayInputStream(rawCert));
		} catch (CertificateException e)
		{
			// should not be able to happen
		}
		return retVal;
	}

	/**
	 * This function returns a character set of all critical extension OIDs.<br>
	 * 
	 * @return extension OIDs
	 */
	public Set<String> getCriticalExtensionOIDs()
	{
		// This and the following accessors forward to the parsed copy, so the first call on an
		// instance may trigger parsing.
		return getX509().getCriticalExtensionOIDs();
	}

	/**
	 * This function returns a character set of all non critical extension OIDs.<br>
	 * 
	 * @return extension OIDs
	 */
	public Set<String> getNonCriticalExtensionOIDs()
	{
		return getX509().getNonCriticalExtensionOIDs();
	}

	/**
	 * This function returns a value of certain extension OIDs.<br>
	 * 
	 * @param oid oid of extension to search for
	 * @return value of given extension OID
	 */
	public byte[] getExtensionValue(String oid)
	{
		return getX509().getExtensionValue(oid);
	}

	/**
	 * This function returns if certificate has any unsupported critical extensions.<br>
	 * 
	 * @return if an unsupported critical extension is present
	 */
	public boolean hasUnsupportedCriticalExtension()
	{
		return getX509().hasUnsupportedCriticalExtension();
	}

	/**
	 * This function checks the certificate for validity using date of now.<br>
	 * 
	 */
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
	{
		// Compares against the current time and throws the expired or not-yet-valid exception
		// using the parsed copy's dates.
		getX509().checkValidity();
	}

	/**
	 * This function checks the certificate for validity using given date.<br>
	 * 
	 */
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
	{
		getX509().checkValidity(date);
	}

	/**
	 * This function returns the version of the certificate.<br>
	 * 
	 * @return certificate version
	 */
	public int getVersion()
	{
		// The platform value is 1-based, so a v3 certificate returns 3.
		return getX509().getVersion();
	}

	/**
	 * This function returns the serial number of this certificate.<br>
	 * 
	 * @return serial number
	 */
	public BigInteger getSerialNumber()
	{
		return getX509().getSerialNumber();
	}

	/**
	 * This function returns the {@link Principal} identifying the certificate issuer.<br>
	 * 
	 * @return {@link Principal} of certificate issuer
	 */
	public Principal getIssuerDN()
	{
		return getX509().getIssuerDN();
	}

	/**
	 * This function returns the {@link Principal} identifying the certificate subject.<br>
	 * 
	 * @return {@link Principal} of certificate subject
	 */
	public Principal getSubjectDN()
	{
		return getX509().getSubjectDN();
	}

	/**
	 * This function returns the earliest time the certificate is valid.<br>
	 * 
	 * @return date of earliest validity
	 */
	public java.util.Date getNotBefore()
	{
		return getX509().getNotBefore();
	}

	/**
	 * This function returns the latest time the certificate is valid.<br>
	 * 
	 * @return date of latest validity
	 */
	public java.util.Date getNotAfter()
	{
		return getX509().getNotAfter();
	}

	/**
	 * This function returns the DER-encoded certificate information (tbsCertificate).<br>
	 * 
	 * @return encoded tbsCertificate
	 */
	public byte[] getTBSCertificate() throws CertificateEncodingException
	{
		return getX509().getTBSCertificate();
	}

	/**
	 * This function returns the signature of the certificate.<br>
	 * 
	 * @return signature
	 */
	public byte[] getSignature()
	{
		return getX509().getSignature();
	}

	/**
	 * This function returns the name of the algorithm signing this certificate.<br>
	 * 
	 * @return name of signature algorithm
	 */
	public String getSigAlgName()
	{
		return getX509().getSigAlgName();
	}

	/**
	 * This function returns the OID of the algorithm signing this certificate.<br>
	 * 
	 * @return OID of signature algorithm
	 */
	public String getSigAlgOID()
	{
		return getX509().getSigAlgOID();
	}

	/**
	 * This function returns the Params of the algorithm signing this certificate.<br>
	 * 
	 * @return Params of signature algorithm
	 */
	public byte[] getSigAlgParams()
	{
		return getX509().getSigAlgParams();
	}

	/**
	 * This function returns the Issuer UniqueID of this certificate.<br>
	 * 
	 * @return issuer uniqueID
	 */
	public boolean[] getIssuerUniqueID()
	{
		// Null when the certificate carries no issuer unique ID.
		return getX509().getIssuerUniqueID();
	}

	/**
	 * This function returns the Subject UniqueID of this certificate.<br>
	 * 
	 * @return subject uniqueID
	 */
	public boolean[] getSubjectUniqueID()
	{
		return getX509().getSubjectUniqueID();
	}

	/**
	 * This function returns the key usage of this certificate.<br>
	 * 
	 * @return key usage
	 */
	public boolean[] getKeyUsage()
	{
		// Null when there is no key usage extension; otherwise index 0 is digitalSignature.
		return getX509().getKeyUsage();
	}

	/**
	 * This function returns the basic constraints path length of this certificate.<br>
	 * 
	 * @return basic constraints
	 */
	public int getBasicConstraints()
	{
		// Returns -1 for a non-CA certificate and Integer.MAX_VALUE for a CA with no path length
		// limit.
		return getX509().getBasicConstraints();
	}

	/**
	 * This function verifies that this certificate was signed using the corresponding private key of the given public key.<br>
	 * 
	 * @param key public key to be checked
	 * @throws CertificateException     if verification was not successful
	 * @throws NoSuchAlgorithmException if algorithm is not supported by certificate
	 * @throws InvalidKeyException      if key is invalid
	 * @throws NoSuchProviderException  if Provider is not valid
	 * @throws SignatureException       if signature is invalid
	 */
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		// The signature is checked on the parsed copy, against its tbsCertificate bytes.
		getX509().verify(key);
	}

	/**
	 * This function verifies that this certificate was signed using the corresponding private key of the given public key.<br>
	 * 
	 * @param key public key to be checked
	 * @throws CertificateException     if verification was not successful
	 * @throws NoSuchAlgorithmException if algorithm is not supported by certificate
	 * @throws InvalidKeyException      if key is invalid
	 * @throws NoSuchProviderException  if Provider is not valid
	 * @throws SignatureException       if signature is invalid
	 */

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		getX509().verify(key, sigProvider);
	}

	/**
	 * This function specifies the {@link SmartCardPublicKey} which is belonging to the specific certificate.<br>
	 * 
	 * @return public key
	 */
	public PublicKey getPublicKey()
	{
		// Returns the key parsed from the encoding, not a SmartCardPublicKey. setPublicKey and
		// isCertOfPublicKey from the interface must be supplied by subclasses.
		return getX509().getPublicKey();
	}

	@Override
	public String toString()
	{
		// Text comes from the parsed copy; throws NullPointerException if the encoding could not
		// be parsed.
		return getX509().toString();
	}
}
