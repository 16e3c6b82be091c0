package com.teltemex.sdk.jce.crypto.interfaces;

import com.teltemex.ASN1.ASN1Bitstring;
import com.teltemex.ASN1.ASN1X509CertBuilder;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.smartcard.interfaces.SmartCardCryptoFunctions;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardCertificate;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;
import com.teltemex.sdk.core.types.Algorithm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Interface for the KeyStore services registered with the SmartCard JCE
 * provider.
 *
 */
public interface CryptoKeyStore {
	public Enumeration<String> engineAliases();

	public boolean engineContainsAlias(String _alias);

	public void engineDeleteEntry(String _alias) throws KeyStoreException;

	public SmartCardCertificate engineGetCertificate(String _alias);

	public String engineGetCertificateAlias(Certificate _cert);

	public SmartCardCertificate[] engineGetCertificateChain(String _alias);

	public Date engineGetCreationDate(String _alias);

	public SmartCardKey engineGetKey(String _alias, char[] _password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException;

	public boolean engineIsCertificateEntry(String _alias);

	public boolean engineIsKeyEntry(String _alias);

	public void engineLoad(InputStream _stream, char[] _password)
			throws IOException, NoSuchAlgorithmException, CertificateException;

	public void engineSetCertificateEntry(String _alias, Certificate _cert) throws KeyStoreException;

	public void engineSetKeyEntry(String _alias, Key _key, char[] _password, Certificate[] _certChain)
			throws KeyStoreException;

	public void engineSetKeyEntry(String _alias, byte[] _wrappedKey, Certificate[] _certChain) throws KeyStoreException;

	public int engineSize();

	public void engineStore(OutputStream _stream, char[] _password)
			throws IOException, NoSuchAlgorithmException, CertificateException;

	/**
	 * Throws when no card is inserted, since signing and hashing need the card.
	 */
	public KeySigner getKeySigner() throws SmartCardNotInsertedException;

	/**
	 * Builds X.509 certificates for key pairs using the card's hash and signature functions.
	 */
	public static class KeySigner {
		private SmartCardCryptoFunctions _crypto = null;

		public KeySigner(SmartCardCryptoFunctions crypto) {
			_crypto = crypto;
		}

		/**
		 * Never throws; any failure returns null. A PIN cached beforehand is used as is and the
		 * given PIN is then ignored. If the cache state cannot be read, no signing is tried.
		 */
		private byte[] sign(byte[] valueToSign, Algorithm signingAlgorithm, SmartCardPrivateKey key, char[] PIN) {
			byte[] retVal = null;
			boolean uncachePIN = false;
			// check, if the PIN already cached. Otherwise cache it
			boolean pinCached;
			try {
				pinCached = _crypto.isPINCached();
			} catch (Exception e) {
				// no signing is possible right now
				return retVal;
			}

			// if the PIN was not cached before, cache it now (and uncache it
			// after the signing operation)
			if (!pinCached) {
				try {
					// A failed caching attempt is not fatal; signing is still tried and reports
					// its own failure.
					_crypto.setCachedPIN(PIN, true);
					// on success of PIN caching
					uncachePIN = true;
				} catch (Exception e) {
					// In case of a problem/exception, the PIN is not cached,
					// then we should try to sign anyway and see if this also
					// throws an exception and is not successful.
				}
			}

			// try to sign the given bytes array
			try {
				retVal = _crypto.sign(signingAlgorithm, key, valueToSign);
			} catch (Exception e) {
				retVal = null;
			}

			// if the PIN was cached by this method, it has to be uncached
			// before leaving this method
			if (uncachePIN) {
				try {
					// Cleared only when this method cached it, so a PIN cached by login stays
					// cached.
					_crypto.setCachedPIN(null, true);
				} catch (Exception e) {
				}
			}
			return retVal;
		}

		/**
		 * Returns null if the card is absent or reports an error; that null is then passed on to
		 * the certificate builder.
		 */
		private byte[] getKeyID(Algorithm hashingAlgorithm, ASN1Bitstring publicKeyBitString) {
			// the key ID is the hash of the public key bit string
			byte[] valueToHash = publicKeyBitString.getValue();
			try {
				return _crypto.hash(hashingAlgorithm, valueToHash);
			} catch (SmartCardNotInsertedException e) {
				e.printStackTrace();
			} catch (SmartCardErrorException e) {
				e.printStackTrace();
			}
			return null;
		}

		public byte[] getSelfSignedCert(SmartCardPublicKey publicKey, SmartCardPrivateKey privateKey, char[] PIN) {

			// The same OID goes into the signed data and the final certificate, so both must come
			// from the private key's signing algorithm.
			byte[] oid = privateKey.getSigningAlgorithm().getOID();
			byte[] encodedPublicKey = publicKey.getEncoded();

			// key id is a hash, computed by the crypto implementation
			byte[] keyID = getKeyID(publicKey.getIdentifyingAlgorithm(), publicKey.getPublicKeyBitString());

			// get the data, which is actually signed by this certificate
			byte[] dataToSign = ASN1X509CertBuilder.getCertDataToSign(publicKey.getID(), oid, encodedPublicKey, keyID);

			// try to get the signature
			byte[] encodedSignature = sign(dataToSign, privateKey.getSigningAlgorithm(), privateKey, PIN);
			// no certificate if signing failed
			if (encodedSignature != null) {
				return ASN1X509CertBuilder.getCert(publicKey.getID(), oid, encodedPublicKey, keyID, encodedSignature);
			} else {
				return null;
			}
		}

		/**
		 * Needs no PIN and no card signature; the public key supplies the signature bytes and
		 * algorithm itself.
		 */
		public byte[] getDummyCert(SmartCardPublicKey publicKey) {
			byte[] dummyOID = publicKey.getDummySigningAlgorithm().getOID();
			byte[] encodedPublicKey = publicKey.getEncoded();

			// key id is a hash, computed by the crypto implementation
			byte[] keyID = getKeyID(publicKey.getIdentifyingAlgorithm(), publicKey.getPublicKeyBitString());

			// get the dummy signature in the way the publickey chooses to
			// implement it
			byte[] dummySignature = publicKey.getDummySignature();

			return ASN1X509CertBuilder.getCert(publicKey.getID(), dummyOID, encodedPublicKey, keyID, dummySignature);
		}
	}
}
