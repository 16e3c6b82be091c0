/*
 * Handles the crypto calls of the example run. call recognises six names and returns false for
 * everything else, so JceExample can fall back to its own calls. Before running a recognised call,
 * it sets the card provider's handler to answer every PIN prompt with the card PIN. Keys persist
 * between calls in a static map keyed by algorithm. "generate" fills the map, while "sign",
 * "encrypt" and "wrap" take the last key of the algorithm they need through key(), which runs a
 * generate call first when the map has none.
 */
package com.teltemex.android.jce;

import static com.teltemex.android.jce.JceExample.show;

import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.smartcard.types.P11PublicKey;
import com.teltemex.smartcard.types.P11SecretKey;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.callback.PasswordCallback;

/**
 * JceExample's calls for the card's crypto (README): each algorithm is the card provider's, or that
 * of the provider named after "@" (e.g. {@code SHA1withRSA@TELTEMEX}, the legacy provider). The PIN
 * comes from the callback handler an app gives the provider, answering with the card's PIN.
 * {@code generate:<algorithm>:<bits>} (KeyPairGenerator, else KeyGenerator; later calls use the key
 * made last), {@code sign:<algorithm>:<text>}, {@code digest:<algorithm>:<text>},
 * {@code random:<algorithm>:<bytes>[:<seed>]}, {@code encrypt:<transformation>:<text>} (then
 * decrypts), {@code wrap:<transformation>:<key algorithm>} (a new key, wrapped with the last DES3
 * key, then unwrapped on the card).
 */
class JceExampleCrypto {

	/** The keys made last, by algorithm: a KeyPair or a SecretKey. */
	private static final Map<String, Object> _keys = new HashMap<String, Object>();

	/** Does the call if it is one of these; false if not. */
	static boolean call(String[] call) throws Exception {
		// This returns before the handler is touched, so calls meant for JceExample keep whatever
		// handler "pin" set.
		if (!Arrays.asList("generate", "sign", "digest", "random", "encrypt", "wrap").contains(call[0])) {
			return false;
		}
		// Every recognised call replaces any handler that "pin" set.
		Card.provider().setCallbackHandler(callbacks -> {
			for (javax.security.auth.callback.Callback c : callbacks) {
				System.out.println("  (asked: " + ((PasswordCallback) c).getPrompt() + ")");
				((PasswordCallback) c).setPassword(Card.PIN.toCharArray());
			}
		});
		// The part after "@" selects a provider by its registered name, and Security returns null
		// for an unknown name.
		String[] name = call[1].split("@");
		Provider provider = name.length > 1 ? Security.getProvider(name[1]) : Card.provider();
		// The algorithm drops the mode and padding; for example, "RSA/ECB/NoPadding" gives "RSA".
		String algorithm = name[0].split("/")[0];
		// The text is the third part encoded as UTF-8, or empty when there is no third part.
		byte[] text = call.length > 2 ? call[2].getBytes(StandardCharsets.UTF_8) : new byte[0];
		switch (call[0]) {
		case "generate":
			Object made;
			// If the provider offers a KeyPairGenerator service, a pair is made; otherwise
			// KeyGenerator is tried, which throws for an algorithm neither service knows.
			if (provider.getService("KeyPairGenerator", algorithm) != null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
				generator.initialize(Integer.parseInt(call[2]));
				KeyPair pair = generator.generateKeyPair();
				made = pair;
				// The public key's size comes from a new P11PublicKey wrapped around the card
				// object, so it is read from the card again; for RSA, the JDK also parses the
				// encoded public key.
				System.out.println("  " + (pair == null ? "none" : "key pair of " + ((SmartCardKey) pair.getPrivate()).getKeySizeBits()
						+ " bits; the public key, read back from the card: " + new P11PublicKey(((P11PublicKey) pair.getPublic()).getP11PublicKey()).getKeySizeBits()
						+ " bits" + (algorithm.equals("RSA") ? ", as the JDK reads it: "
								+ KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded())) : "")));
			} else {
				KeyGenerator generator = KeyGenerator.getInstance(algorithm, provider);
				generator.init(Integer.parseInt(call[2]));
				SecretKey key = generator.generateKey();
				made = key;
				System.out.println("  " + (key == null ? "none" : "secret key of " + ((SmartCardKey) key).getKeySizeBits() + " bits: " + show(value(key))));
			}
			// Only a non-null key replaces the map entry, so a null result keeps the earlier key.
			if (made != null) {
				_keys.put(algorithm, made);
			}
			break;
		case "sign":
			// Signing always uses an RSA pair, made with 1024 bits if none exists, whatever the
			// signature algorithm is.
			KeyPair pair = (KeyPair) key(provider, "RSA", 1024);
			Signature signature = Signature.getInstance(name[0], provider);
			signature.initSign(pair.getPrivate());
			signature.update(text);
			byte[] signed = signature.sign();
			System.out.println("  signature " + show(signed));
			// The same Signature object is re-initialised to verify twice: once over the original
			// text, where true is expected, and once over the text with "!" appended, where false
			// is expected.
			signature.initVerify(pair.getPublic());
			signature.update(text);
			System.out.println("  verifies: " + signature.verify(signed));
			signature.initVerify(pair.getPublic());
			signature.update((call[2] + "!").getBytes(StandardCharsets.UTF_8));
			System.out.println("  verifies " + call[2] + "!: " + signature.verify(signed));
			break;
		case "digest":
			byte[] digest = MessageDigest.getInstance(name[0], provider).digest(text);
			// The JDK's SUN provider spells these names with a hyphen, so "SHA256" becomes
			// "SHA-256" for the comparison, while "MD5" stays unchanged.
			System.out.println("  " + show(digest) + (Arrays.equals(digest, MessageDigest.getInstance(name[0].replace("SHA", "SHA-"), "SUN").digest(text)) ? " (the JDK's too)" : " (not the JDK's)"));
			break;
		case "random":
			SecureRandom random = SecureRandom.getInstance(name[0], provider);
			// A seed is used only when there is a fourth part; the third part is the number of
			// bytes to draw.
			if (call.length > 3) {
				random.setSeed(call[3].getBytes(StandardCharsets.UTF_8));
				System.out.println("  seeded");
			}
			byte[] bytes = new byte[Integer.parseInt(call[2])];
			random.nextBytes(bytes);
			System.out.println("  " + show(bytes));
			break;
		case "encrypt":
			Cipher cipher = Cipher.getInstance(name[0], provider);
			boolean rsa = algorithm.equals("RSA");
			// The key always comes from the card provider, even when the cipher comes from another
			// provider; a missing key is made with 1024 bits for RSA, 64 for DES and 192 for any
			// other algorithm.
			Object key = key(Card.provider(), rsa ? "RSA" : algorithm, rsa ? 1024 : algorithm.equals("DES") ? 64 : 192);
			// RSA encrypts with the public key and decrypts with the private key, while other
			// ciphers use the one key both ways.
			cipher.init(Cipher.ENCRYPT_MODE, rsa ? ((KeyPair) key).getPublic() : (Key) key);
			if (name[0].equals("RSA/ECB/NoPadding")) {
				// raw RSA takes a whole block: the text with zeros before it
				byte[] block = new byte[cipher.getBlockSize()];
				// The text is right-aligned in a zeroed block; for example, 3 bytes in a 128-byte
				// block sit at offsets 125 to 127.
				System.arraycopy(text, 0, block, block.length - text.length, text.length);
				text = block;
				System.out.println("  input with zeros before it: " + show(text));
			}
			byte[] encrypted = cipher.doFinal(text);
			System.out.println("  encrypted " + show(encrypted));
			cipher.init(Cipher.DECRYPT_MODE, rsa ? ((KeyPair) key).getPrivate() : (Key) key);
			byte[] decrypted = cipher.doFinal(encrypted);
			// In NoPadding mode the input being compared is the zero-filled block, not the
			// original text.
			System.out.println("  decrypted " + show(decrypted) + (Arrays.equals(decrypted, text) ? " = the input" : " (not the input)"));
			break;
		case "wrap":
			// The wrapping key is the last DES3 key, made with 192 bits on the card if none
			// exists.
			SecretKey wrapping = (SecretKey) key(provider, "DES3", 192);
			// The key to be wrapped is made at the provider's default size for the algorithm named
			// in call[2].
			SecretKey wrapped = KeyGenerator.getInstance(call[2], provider).generateKey();
			Cipher wrapper = Cipher.getInstance(name[0], provider);
			wrapper.init(Cipher.WRAP_MODE, wrapping);
			byte[] blob = wrapper.wrap(wrapped);
			System.out.println("  " + call[2] + " key " + show(value(wrapped)) + " wrapped: " + show(blob));
			wrapper.init(Cipher.UNWRAP_MODE, wrapping);
			// Unwrapping creates a card secret key of the named algorithm, and reading its size
			// shows that it arrived on the card.
			Key unwrapped = wrapper.unwrap(blob, call[2], Cipher.SECRET_KEY);
			System.out.println("  unwrapped on the card: " + unwrapped.getClass().getSimpleName() + " of " + ((SmartCardKey) unwrapped).getKeySizeBits() + " bits");
			break;
		}
		return true;
	}

	/** The key of that algorithm made last; one of bits made on the card if there is none. */
	private static Object key(Provider provider, String algorithm, int bits) throws Exception {
		if (!_keys.containsKey(algorithm)) {
			// The recursive call resets the handler again and prints the generate output; it names
			// the provider by its registered name, so Security must be able to find it.
			call(new String[] { "generate", algorithm + "@" + provider.getName(), String.valueOf(bits) });
		}
		// This can still be null if generate produced no key.
		return _keys.get(algorithm);
	}

	/** A card secret key's value (its CKA_VALUE as the card gave it). */
	static byte[] value(Key key) {
		// The cast accepts only the card's P11SecretKey, and the VALUE attribute is read straight
		// from the card object.
		return ((ByteArrayAttribute) ((P11SecretKey) key).getP11SecretKey().getAttribute(Attribute.VALUE)).getByteArrayValue();
	}
}
