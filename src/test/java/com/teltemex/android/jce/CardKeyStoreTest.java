/*
 * Tests the card provider's "Smartcard" KeyStore against a card the shared helper has already
 * loaded. Before each test, a callback handler is set to answer every password request with the
 * card PIN, and the store is opened with that PIN. Each test makes its RSA pairs on the card
 * through the same provider, so the new private key's ID is the alias the store lists it under.
 * The tests cover self-signed certificates made for card keys, renaming, certificate entries,
 * imported outside keys, and copies written through persistent memory. The last tests check that
 * writes fail, and that load fails, when the PIN given is wrong.
 */
package com.teltemex.android.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltemex.sdk.core.smartcard.interfaces.SmartCardPersistentMemoryFunctions;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.jce.SmartCardAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;

import javax.crypto.KeyGenerator;
import javax.security.auth.callback.PasswordCallback;

/** The card's KeyStore ("Smartcard", and the legacy provider's "RSA") with its certificates. */
@RunWith(RobolectricTestRunner.class)
public class CardKeyStoreTest {

	/**
	 * The card's provider, shared by the generators, the signatures and the KeyStore, so all of
	 * them reach the same card.
	 */
	private SmartCardAuthProvider _provider;
	private KeyStore _keyStore;

	@Before
	public void loadWithThePin() throws Exception {
		// Every test depends on the load callback having arrived, so a failure here points at the
		// setup rather than at the KeyStore.
		assertTrue("onLoaded", Card.loaded());
		_provider = Card.provider();
		// The handler answers only the first callback and casts it to PasswordCallback; writes
		// that need the PIN later ask through this handler.
		_provider.setCallbackHandler(callbacks -> ((PasswordCallback) callbacks[0]).setPassword(Card.PIN.toCharArray()));
		_keyStore = KeyStore.getInstance("Smartcard", _provider);
		// No stream is read, because the entries come from the card; aWrongPinFailsEachWrite
		// reloads with a null PIN to contrast with this load.
		_keyStore.load(null, Card.PIN.toCharArray());
	}

	@Test
	public void cardKeysComeWithSelfSignedCertificatesAndAreRenamed() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", _provider);
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		// A card-made private key's ID doubles as its alias, which is how every lookup below finds
		// it.
		String alias = ((SmartCardKey) pair.getPrivate()).getID();
		assertTrue(Collections.list(_keyStore.aliases()).contains(alias));
		assertTrue(_keyStore.getKey(alias, null) instanceof PrivateKey);

		// The card key has no stored certificate, yet getCertificate returns a self-signed one
		// over the pair's public key; Card.x509 turns it into a JDK X509Certificate so that verify
		// and the encoded key can be checked.
		X509Certificate cert = Card.x509(_keyStore.getCertificate(alias));
		cert.verify(cert.getPublicKey());
		assertArrayEquals(pair.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
		// This certificate is produced on request and is not stored, so the store has no chain for
		// the alias.
		assertNull("no stored chain", _keyStore.getCertificateChain(alias));

		// Setting the card key under a new alias moves it rather than copying it: the old alias
		// disappears, and the given certificate becomes both the stored certificate and the
		// one-element chain.
		_keyStore.setKeyEntry("renamed", _keyStore.getKey(alias, null), null, new Certificate[] { cert });
		assertFalse(_keyStore.containsAlias(alias));
		assertArrayEquals(cert.getEncoded(), _keyStore.getCertificate("renamed").getEncoded());
		assertArrayEquals(cert.getEncoded(), _keyStore.getCertificateChain("renamed")[0].getEncoded());

		// A certificate entry is a separate object, so deleting it removes only that alias.
		_keyStore.setCertificateEntry("copy", cert);
		assertTrue(_keyStore.isCertificateEntry("copy"));
		assertArrayEquals(cert.getEncoded(), _keyStore.getCertificate("copy").getEncoded());
		_keyStore.deleteEntry("copy");
		assertFalse(_keyStore.containsAlias("copy"));

		// The legacy "RSA" store type, taken from the legacy provider by its registered name, also
		// lists the renamed key, which shows the rename reached the card.
		KeyStore legacy = KeyStore.getInstance("RSA", "TELTEMEX");
		legacy.load(null, Card.PIN.toCharArray());
		assertTrue(legacy.isKeyEntry("renamed"));
	}

	@Test
	public void theCertificateOfACardKeyVerifiesOnlyWithItsKeyAndEqualsItself() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", _provider);
		generator.initialize(1024);
		String alias = ((SmartCardKey) generator.generateKeyPair().getPrivate()).getID();
		Certificate cert = _keyStore.getCertificate(alias);
		cert.verify(Card.x509(cert).getPublicKey());
		// This pair comes from the JDK's SunRsaSign and is unrelated to the card key, so verify
		// must throw SignatureException; if it returns normally, fail ends the test.
		generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(1024);
		try {
			cert.verify(generator.generateKeyPair().getPublic());
			fail("verified with another key");
		} catch (SignatureException e) {
		}
		// Equality must hold for the same object and for a second certificate fetched for the same
		// alias.
		assertEquals(cert, cert);
		assertEquals(cert, _keyStore.getCertificate(alias));
	}

	@Test
	public void keysFromOutsideAreImported() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		// The certificate goes in as the chain, so the imported entry has a stored certificate of
		// its own.
		X509Certificate cert = Card.selfSigned("outside", pair);
		// The outside private key is written to the card, and the key read back is the card's
		// object, which the card provider signs with.
		_keyStore.setKeyEntry("outside", pair.getPrivate(), null, new Certificate[] { cert });
		Signature signature = Signature.getInstance("SHA1withRSA", _provider);
		signature.initSign((PrivateKey) _keyStore.getKey("outside", null));
		signature.update(new byte[] { 1, 2, 3 });
		Signature check = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		check.initVerify(pair.getPublic());
		check.update(new byte[] { 1, 2, 3 });
		// The card's signature over {1, 2, 3} verifies with the JDK against the original public
		// key, so the imported key is the same key.
		assertTrue("the imported key signs", check.verify(signature.sign()));
		// no public key went to the card with it: the stored certificate is its certificate
		assertArrayEquals(cert.getEncoded(), _keyStore.getCertificate("outside").getEncoded());

		// public keys get their alias on the card; an EC one's curve is named by its OID (P-384), and it
		// reads back as it went in
		PublicKey ecPublic = Card.ecPublicKey("secp384r1");
		// Public keys go in as key entries with no chain, and the load that follows lists the
		// entries again before the checks run.
		_keyStore.setKeyEntry("public", pair.getPublic(), null, null);
		_keyStore.setKeyEntry("ec", ecPublic, null, null);
		_keyStore.load(null, Card.PIN.toCharArray());
		assertTrue(_keyStore.getKey("public", null) instanceof PublicKey);
		assertArrayEquals(ecPublic.getEncoded(), _keyStore.getKey("ec", null).getEncoded());
	}

	@Test
	public void cardObjectsAreCopiedUnderANewId() throws Exception {
		// Persistent memory writes objects straight to the card, outside the KeyStore.
		SmartCardPersistentMemoryFunctions memory = _provider.getReader().getSmartcard().getSmartCardPersistentMemoryFunctions();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", _provider);
		generator.initialize(1024);
		String alias = ((SmartCardKey) generator.generateKeyPair().getPrivate()).getID();
		// the certificate of a key without a stored one: its public key is copied
		assertEquals("public copy", memory.createObject(_keyStore.getCertificate(alias), "public copy").getID());
		// createObject returns the new object, whose ID is the label given; this holds for a card
		// secret key just as for the certificate above.
		assertEquals("secret copy", memory.createObject(KeyGenerator.getInstance("DES3", _provider).generateKey(), "secret copy").getID());
	}

	@Test
	public void aPublicKeyEntryHasACertificateAfterLoadingWithThePin() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(1024);
		PublicKey key = generator.generateKeyPair().getPublic();
		// An outside public key stored alone has no certificate; after a reload with the PIN, the
		// store offers one whose modulus equals the key's.
		_keyStore.setKeyEntry("alone", key, null, null);
		_keyStore.load(null, Card.PIN.toCharArray());
		assertEquals(((RSAPublicKey) key).getModulus(), ((RSAPublicKey) Card.x509(_keyStore.getCertificate("alone")).getPublicKey()).getModulus());
	}

	@Test
	public void aWrongPinFailsEachWrite() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", _provider);
		generator.initialize(1024);
		String alias = ((SmartCardKey) generator.generateKeyPair().getPrivate()).getID();
		X509Certificate cert = Card.x509(_keyStore.getCertificate(alias));
		// This entry is made while the PIN is known, and it is the target of the failing delete
		// below.
		_keyStore.setCertificateEntry("stored", cert);
		Certificate stored = _keyStore.getCertificate("stored");
		generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(1024);
		PrivateKey outside = generator.generateKeyPair().getPrivate();

		// loaded without the PIN, each write asks for it
		_keyStore.load(null, null);
		// From here on the handler answers with a PIN other than the card's, so every write that
		// asks for the PIN must throw KeyStoreException.
		_provider.setCallbackHandler(callbacks -> ((PasswordCallback) callbacks[0]).setPassword("000000".toCharArray()));
		// Both a JDK certificate and one read from the card are refused.
		assertThrows(KeyStoreException.class, () -> _keyStore.setCertificateEntry("x509", cert));
		assertThrows(KeyStoreException.class, () -> _keyStore.setCertificateEntry("card", stored));
		assertThrows(KeyStoreException.class, () -> _keyStore.setKeyEntry("imported", outside, null, new Certificate[] { cert }));
		assertThrows(KeyStoreException.class, () -> _keyStore.deleteEntry("stored"));
		// The failed delete left the entry in place.
		assertTrue(_keyStore.containsAlias("stored"));
	}

	@Test
	public void aWrongPinAtLoadFails() throws Exception {
		try {
			// The legacy store checks the PIN at load and reports a wrong one as an IOException
			// with exactly this message.
			KeyStore.getInstance("RSA", "TELTEMEX").load(null, "000000".toCharArray());
			fail();
		} catch (IOException e) {
			assertEquals("invalid password", e.getMessage());
		}
	}
}
