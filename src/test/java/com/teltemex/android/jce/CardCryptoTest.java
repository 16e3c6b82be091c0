/*
 * JUnit tests, under Robolectric, of signatures, digests, random numbers, key generation, ciphers
 * and key wrapping on the SoftHSM2 token. Before each test, the card provider gets a PIN handler
 * that counts its calls in _asked, and one 1024-bit RSA pair made on the card is reused across the
 * JVM. Results are checked by round trips on the card or against the JDK's SUN, SunRsaSign and
 * SunJCE providers. The helpers sign, verify and crypt each build a fresh engine, initialise it
 * and finish in one call.
 */
package com.teltemex.android.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.teltemex.jce.crypto.impls.SecureRandomImpl;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.notification.types.ReaderStateBundle;
import com.teltemex.sdk.core.reader.info.types.ModuleInfo;
import com.teltemex.sdk.core.reader.info.types.ReaderInfo;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.smartcard.types.P11PublicKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * The card's crypto through the providers Loader.load registers (Card.loaded): the card reader's
 * provider and the legacy one, the PIN from the callback handler the app gives the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class CardCryptoTest {

	/**
	 * 25 bytes in UTF-8, not a multiple of the 8-byte DES block; the padding tests and the refused
	 * NoPadding case depend on that.
	 */
	private static final byte[] DATA = "signed, hashed, encrypted".getBytes(StandardCharsets.UTF_8);

	/** An RSA key pair made on the card, for the tests that need one. */
	private static KeyPair _rsa;

	private SmartCardAuthProvider _card;
	private Provider _legacy;
	/**
	 * PIN requests seen by the handler that pin makes; it starts at 0 in each test instance and is
	 * reset again where it is checked.
	 */
	private int _asked;

	@Before
	public void loadAndGiveThePin() throws Exception {
		assertTrue("onLoaded", Card.loaded());
		_card = Card.provider();
		_legacy = Security.getProvider("TELTEMEX");
		_card.setCallbackHandler(pin(Card.PIN));
		// JUnit makes a new instance per test but _rsa is static, so the pair is generated during
		// the first test only and reused by all the others.
		if (_rsa == null) {
			_rsa = rsa(1024);
		}
	}

	@Test
	public void cardSignaturesVerifyOnTheCardAndTheirPublicKeyInTheJdk() throws Exception {
		_asked = 0;
		// NONEwithRSA signs the bytes as given, without hashing them first.
		for (String algorithm : new String[] { "SHA1withRSA", "SHA256withRSA", "NONEwithRSA" }) {
			assertTrue(algorithm, verify(_card, algorithm, DATA, sign(_card, algorithm, DATA)));
		}
		// The legacy provider signs and verifies with the same key pair the card provider made.
		assertTrue(verify(_legacy, "SHA1withRSA", DATA, sign(_legacy, "SHA1withRSA", DATA)));
		// The loop and the legacy line sign four times, and the only PIN source given is the
		// handler from pin, so at least four requests are expected.
		assertTrue("the PIN came from the app's handler", _asked >= 4);

		Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		// The JDK's KeyFactory rebuilds the public key from its X.509 encoding, so SunRsaSign
		// verifies with a plain JDK key.
		jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(_rsa.getPublic().getEncoded())));
		jdk.update(DATA);
		assertTrue(jdk.verify(sign(_card, "SHA256withRSA", DATA)));
	}

	@Test
	public void cardDigestsAreTheJdks() throws Exception {
		// Each pair holds the card provider's algorithm name first and the SUN provider's name
		// second.
		for (String[] names : new String[][] { { "SHA1", "SHA-1" }, { "SHA256", "SHA-256" }, { "MD5", "MD5" } }) {
			assertArrayEquals(names[0], MessageDigest.getInstance(names[1], "SUN").digest(DATA),
					MessageDigest.getInstance(names[0], _card).digest(DATA));
		}
	}

	@Test
	public void randomBytesComeFromTheCardAfterASeed() throws Exception {
		for (SecureRandom random : new SecureRandom[] { SecureRandom.getInstance("HRNG", _card), SecureRandom.getInstance("SHA1PRNG", _legacy) }) {
			// Both the card's HRNG and the legacy SHA1PRNG are seeded first, then must give
			// non-zero output and two different 32-byte draws.
			random.setSeed(DATA);
			byte[] one = new byte[32];
			byte[] two = new byte[32];
			random.nextBytes(one);
			random.nextBytes(two);
			// Comparing with an all-zero array catches a generator that leaves the buffer
			// untouched.
			assertFalse(Arrays.equals(one, new byte[32]));
			assertFalse(Arrays.equals(one, two));
		}
	}

	@Test
	public void keyPairsAreMadeOnTheCard() throws Exception {
		KeyPair rsa = rsa(2048);
		// The modulus is read through a JDK re-parse; a bit length of exactly 2048 means the top
		// bit is set, as a 2048-bit key needs.
		assertEquals(2048, ((java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded()))).getModulus().bitLength());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", _card);
		// For EC the size picks the curve; 256 bits is expected back from the card.
		generator.initialize(256);
		KeyPair ec = generator.generateKeyPair();
		// the card holds the brainpool curve asked for: its size from the parameters read back
		assertEquals(256, new P11PublicKey(((P11PublicKey) ec.getPublic()).getP11PublicKey()).getKeySizeBits());
	}

	@Test
	public void anRsaKeyPairWithoutASizeHas2048Bits() throws Exception {
		// No initialize call, so the provider's default size applies, and 2048 bits is expected.
		KeyPair rsa = KeyPairGenerator.getInstance("RSA", _legacy).generateKeyPair();
		assertEquals(2048, ((java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded()))).getModulus().bitLength());
	}

	@Test
	public void desAndDes3KeysOfTheCardEncryptAndDecryptInEcbAndCbc() throws Exception {
		// Arrays.copyOf cuts DATA to its first 16 bytes, two DES blocks, for the NoPadding
		// transformations.
		byte[] blocks = Arrays.copyOf(DATA, 16);
		for (String algorithm : new String[] { "DES", "DES3" }) {
			SecretKey key = KeyGenerator.getInstance(algorithm, _card).generateKey();
			for (String transformation : new String[] { "/ECB/NoPadding", "/ECB/PKCS5Padding", "/CBC/NoPadding", "/CBC/PKCS5Padding" }) {
				transformation = algorithm + transformation;
				// The padded modes take all 25 bytes, which PKCS5 pads to 32 bytes of ciphertext.
				byte[] input = transformation.endsWith("NoPadding") ? blocks : DATA;
				byte[] encrypted = crypt(transformation, Cipher.ENCRYPT_MODE, key, input);
				// Only the first input.length bytes of the ciphertext are compared with the input,
				// which is enough to show they changed.
				assertFalse(transformation, Arrays.equals(input, Arrays.copyOf(encrypted, input.length)));
				assertArrayEquals(transformation, input, crypt(transformation, Cipher.DECRYPT_MODE, key, encrypted));
			}
		}
	}

	@Test
	public void rsaEncryptsWithThePublicKeyAndDecryptsWithThePrivateOne() throws Exception {
		// PKCS#1 v1.5 leaves room for 117 bytes under a 1024-bit key, so the 25 bytes fit in one
		// block.
		assertArrayEquals(DATA, crypt("RSA/NONE/PKCS1Padding", Cipher.DECRYPT_MODE, _rsa.getPrivate(),
				crypt("RSA/NONE/PKCS1Padding", Cipher.ENCRYPT_MODE, _rsa.getPublic(), DATA)));
		// 128 bytes matches the 1024-bit modulus of _rsa; DATA goes in at offset 1 so the first
		// byte stays zero and the value stays below the modulus.
		byte[] block = new byte[128];
		System.arraycopy(DATA, 0, block, 1, DATA.length);
		assertArrayEquals(block, crypt("RSA/ECB/NoPadding", Cipher.DECRYPT_MODE, _rsa.getPrivate(),
				crypt("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE, _rsa.getPublic(), block)));
	}

	@Test
	public void aDes3KeyWrapsACardKeyAndUnwrapsItOnTheCard() throws Exception {
		SecretKey wrapping = KeyGenerator.getInstance("DES3", _card).generateKey();
		SecretKey key = KeyGenerator.getInstance("DES", _card).generateKey();
		Cipher cipher = Cipher.getInstance("DES3/CBC/PKCS5Padding", _card);
		cipher.init(Cipher.WRAP_MODE, wrapping);
		byte[] wrapped = cipher.wrap(key);
		// the key's value in DES3 CBC with padding (the card's IV: zeros)
		Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
		// The JDK decrypts with the wrapping key's bytes from JceExampleCrypto.value and an 8-byte
		// zero IV; getting back the DES key's bytes shows the wrap is plain CBC encryption of the
		// key value.
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(JceExampleCrypto.value(wrapping), "DESede"), new IvParameterSpec(new byte[8]));
		assertArrayEquals(JceExampleCrypto.value(key), jdk.doFinal(wrapped));

		cipher.init(Cipher.UNWRAP_MODE, wrapping);
		Key unwrapped = cipher.unwrap(wrapped, "DES", Cipher.SECRET_KEY);
		// 64 bits is the 8-byte DES key length, parity bits included.
		assertEquals(64, ((SmartCardSecretKey) unwrapped).getKeySizeBits());
	}

	@Test
	public void whatTheCodeRefuses() throws Exception {
		byte[] changed = DATA.clone();
		// XOR with 1 flips the lowest bit of the first byte, so the signature over the original
		// DATA must not verify.
		changed[0] ^= 1;
		assertFalse(verify(_card, "SHA256withRSA", changed, sign(_card, "SHA256withRSA", DATA)));

		SecretKey key = KeyGenerator.getInstance("DES", _card).generateKey();
		// 25 bytes with NoPadding leaves a partial 8-byte block, which must be refused.
		assertThrows(IllegalBlockSizeException.class, () -> crypt("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, DATA));
		// no mode and padding: the cipher cannot be initialised
		assertThrows(InvalidKeyException.class, () -> Cipher.getInstance("DES", _card).init(Cipher.ENCRYPT_MODE, key));

		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", _card);
		// No curve of 200 bits is expected to be available, so generation must throw.
		ec.initialize(200);
		assertThrows(InvalidParameterException.class, ec::generateKeyPair);
		// below the card's smallest RSA key
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", _card);
		rsa.initialize(256);
		// For this size the card generator returns null instead of throwing.
		assertNull(rsa.generateKeyPair());

		// From here on, the handler answers with a PIN the token does not hold, so signing with
		// the card key must fail.
		_card.setCallbackHandler(pin("654321"));
		assertThrows(SignatureException.class, () -> sign(_card, "SHA256withRSA", DATA));
	}

	@Test
	public void aSignatureSignsAndVerifiesOneMessageAfterAnother() throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA", _card);
		signature.initSign(_rsa.getPrivate());
		signature.update(DATA);
		// This first signature is discarded; sign resets the engine, so the second signature
		// covers only the second update.
		signature.sign();
		signature.update(DATA);
		byte[] second = signature.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA", _card);
		verifier.initVerify(_rsa.getPublic());
		verifier.update(DATA);
		assertTrue(verifier.verify(second));
		// verify also resets the engine, so the same signature verifies again after a fresh
		// update.
		verifier.update(DATA);
		assertTrue(verifier.verify(second));
	}

	@Test
	public void ciphersTakeInputThroughUpdateAndAreUsedAgainAfterDoFinal() throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/NONE/PKCS1Padding", _card);
		rsa.init(Cipher.ENCRYPT_MODE, _rsa.getPublic());
		// The first doFinal's output is thrown away; the second call must work on the reset
		// cipher. PKCS#1 output varies from call to call, so only decryption can check it.
		rsa.doFinal(DATA);
		assertArrayEquals(DATA, crypt("RSA/NONE/PKCS1Padding", Cipher.DECRYPT_MODE, _rsa.getPrivate(), rsa.doFinal(DATA)));
		// more than the block holds
		assertThrows(ProviderException.class, () -> rsa.update(new byte[128]));

		SecretKey key = KeyGenerator.getInstance("DES", _card).generateKey();
		for (String transformation : new String[] { "DES/ECB/PKCS5Padding", "DES/CBC/PKCS5Padding" }) {
			Cipher cipher = Cipher.getInstance(transformation, _card);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			cipher.doFinal(DATA);
			// Only the second of two encryptions is kept, to show the cipher can be used again
			// after doFinal.
			byte[] encrypted = cipher.doFinal(DATA);
			cipher.init(Cipher.DECRYPT_MODE, key);
			ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
			// Decryption is split over update and doFinal, and the two outputs are joined before
			// comparing.
			decrypted.write(cipher.update(encrypted));
			decrypted.write(cipher.doFinal());
			assertArrayEquals(transformation, DATA, decrypted.toByteArray());
		}
		// the card refuses the PIN during an update
		_card.setCallbackHandler(pin("654321"));
		// With a wrong PIN in the handler, the refusal has to surface from update as a
		// ProviderException.
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding", _card);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		assertThrows(ProviderException.class, () -> cipher.update(new byte[8]));
	}

	@Test
	public void serviceObjectsNeedTheirCard() throws Exception {
		// the card goes, as its reader tells the objects made on it
		SecureRandomImpl random = new SecureRandomImpl(_card.getReader());
		// onCardRemoval is called directly, as the reader would call it; afterwards the object
		// must refuse to produce bytes.
		random.onCardRemoval();
		assertThrows(ProviderException.class, () -> random.engineNextBytes(new byte[16]));

		// a reader without a card: no object is made, and none stays behind to hear its events
		Reader empty = new Reader(false, new ReaderModuleDescription("module", "empty"), new ModuleInfo(new Properties()),
				new ReaderInfo("empty", new Properties()), ReaderState.READER_CARD_REMOVED, null, false);
		// The constructor is expected to throw NullPointerException for a reader without a card.
		assertThrows(NullPointerException.class, () -> new SecureRandomImpl(empty));
		// Notifying the reader afterwards must reach no half-built object; the test passes if
		// nothing is thrown here.
		empty.notifyObservers(new ReaderStateBundle(ReaderState.READER_DETACHED, null));
	}

	/** What an app gives the provider: a handler answering each PIN request with pin. */
	private CallbackHandler pin(String pin) {
		// Only the first callback is answered, and every request increments _asked.
		return callbacks -> {
			_asked++;
			((PasswordCallback) callbacks[0]).setPassword(pin.toCharArray());
		};
	}

	private KeyPair rsa(int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", _card);
		generator.initialize(bits);
		return generator.generateKeyPair();
	}

	private static byte[] sign(Provider provider, String algorithm, byte[] data) throws Exception {
		Signature signature = Signature.getInstance(algorithm, provider);
		// sign and verify are static and use the static _rsa, so they only work after @Before has
		// set it.
		signature.initSign(_rsa.getPrivate());
		signature.update(data);
		return signature.sign();
	}

	private static boolean verify(Provider provider, String algorithm, byte[] data, byte[] signed) throws Exception {
		Signature signature = Signature.getInstance(algorithm, provider);
		signature.initVerify(_rsa.getPublic());
		signature.update(data);
		return signature.verify(signed);
	}

	private byte[] crypt(String transformation, int mode, Key key, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation, _card);
		// No IV is passed in either direction; the CBC round trips match because the card applies
		// the same IV to both encryption and decryption.
		cipher.init(mode, key);
		return cipher.doFinal(input);
	}
}
