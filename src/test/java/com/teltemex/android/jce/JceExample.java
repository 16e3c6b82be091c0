/*
 * Runs a scripted tour of the card library under Robolectric. run() puts a card in place, installs
 * and starts the app's service, and loads the library. It then executes each whitespace-separated
 * call from the "calls" system property in order. Each call is split on colons:
 * JceExampleCrypto.call gets the first try and returns false for names it does not handle, and
 * those names fall through to call() here. State carries from one call to the next through two
 * static fields: the KeyStore that the last "keystore" call opened, which the entry calls need
 * first, and the alias of the last card-made pair, which "generated" stands for.
 */
package com.teltemex.android.jce;

import android.app.Application;

import com.teltemex.android.cryptoservice.Service;
import com.teltemex.jce.utils.SmartCardAuthProviderManager;
import com.teltemex.sdk.core.notification.types.ReaderStateBundle;
import com.teltemex.sdk.core.reader.ReaderManager;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.core.types.UserType;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.interfaces.SmartCardExtension;
import com.teltemex.smartcard.P11ModuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * The JCE library's example under Robolectric (not part of the test suite): makes the card (a
 * SoftHSM2 token), starts the app's Service as a press on Start does, calls Loader.load off the
 * main thread as another app does and waits for onLoaded, then does the JCA calls named in the
 * system property "calls" and prints the result of each.
 * <p>
 * Calls, separated by blanks, each {@code <name>[:<argument>...]}: {@code providers} (the security
 * providers, with the services of the library's), {@code readers} (the reader list, and which
 * reader holds a card); the card's KeyStore, PIN administration, login and reader events (README).
 */
@RunWith(RobolectricTestRunner.class)
public class JceExample {

	/** The KeyStore the last "keystore" call loaded, and the alias of the last key pair made. */
	private static KeyStore _keyStore = null;
	/**
	 * Set by "keypair" and null until then, so "generated" used before any "keypair" resolves to
	 * null.
	 */
	private static String _generated = null;

	@Test
	public void run() throws Exception {
		// The order follows the class comment: first the card, then the app and its service, then
		// the load; the finally block destroys the service even if the loop throws.
		Card.insert();
		Application app = Card.install();
		ServiceController<Service> service = Card.startService(app);
		try {
			System.out.println("onLoaded: " + Card.load(app));
			// With no property set, only "providers" runs; trim keeps a leading blank from
			// producing an empty first call.
			for (String call : System.getProperty("calls", "providers").trim().split("\\s+")) {
				System.out.println("== " + call);
				try {
					// The crypto calls are tried first; a name neither class knows makes call()
					// throw IllegalArgumentException, which the catch below prints.
					if (!JceExampleCrypto.call(call.split(":"))) {
						call(call.split(":"));
					}
				} catch (Exception e) {
					// Exceptions are printed per call and never rethrown, so later calls still run
					// and the test passes whatever the calls do.
					System.out.println("  " + e);
				}
			}
		} finally {
			service.destroy();
		}
	}

	/**
	 * Dispatches one call by name, with call[1] onward as its arguments; a missing argument throws
	 * ArrayIndexOutOfBoundsException, which run prints.
	 */
	private static void call(String[] call) throws Exception {
		Key key;
		switch (call[0]) {
		case "providers":
			for (Provider provider : Security.getProviders()) {
				System.out.println("  " + provider.getName());
				// Only the card providers list their services, sorted in natural order so the
				// output is stable from run to run.
				if (provider instanceof SmartCardAuthProvider) {
					List<String> services = new ArrayList<String>();
					for (Provider.Service s : provider.getServices()) {
						services.add(s.getType() + "." + s.getAlgorithm());
					}
					services.sort(null);
					System.out.println("    " + (services.isEmpty() ? "(no services)" : String.join(" ", services)));
				}
			}
			break;
		case "readers":
			for (ReaderModuleDescription reader : ReaderManager.getInstance().getSystemReaders()) {
				System.out.println("  " + reader.getReaderName()
						+ (ReaderManager.getInstance().isSmartCardInserted(reader) ? ": card inserted" : ": no card"));
			}
			break;
		case "pin": // the app's callback handler on the card's provider answers each PIN request so
			// Later PIN requests from the card's provider get this answer, and each request is
			// printed with its prompt.
			Card.provider().setCallbackHandler(answer(call[1]));
			break;
		case "keystore": // <type>[:<PIN>]
			// Type "RSA" selects the legacy store through the legacy provider's registered name,
			// and any other type comes from the card's provider; a third part is passed to load as
			// the PIN, otherwise the PIN is null.
			_keyStore = KeyStore.getInstance(call[1], call[1].equals("RSA") ? Security.getProvider("TELTEMEX") : Card.provider());
			_keyStore.load(null, call.length > 2 ? call[2].toCharArray() : null);
			for (String alias : Collections.list(_keyStore.aliases())) {
				key = _keyStore.getKey(alias, null);
				// An alias may be a key entry, a certificate entry, both or neither; key is null
				// when the entry holds no key, and then nothing is printed after the entry kinds.
				System.out.println("  " + show(alias) + ": " + (_keyStore.isKeyEntry(alias) ? "key entry " : "")
						+ (_keyStore.isCertificateEntry(alias) ? "certificate entry" : "") + (key == null ? "" : key.getClass().getSimpleName()));
			}
			break;
		case "keypair": // <bits>: an RSA key pair made on the card
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", Card.provider());
			generator.initialize(Integer.parseInt(call[1]));
			// The private key's ID is the alias the card's KeyStore lists the key under.
			_generated = ((com.teltemex.sdk.core.smartcard.types.SmartCardKey) generator.generateKeyPair().getPrivate()).getID();
			System.out.println("  made " + show(_generated));
			break;
		case "getkey": // <alias>
			key = _keyStore.getKey(alias(call[1]), null);
			System.out.println("  " + (key == null ? "none" : key.getClass().getSimpleName() + " " + key.getAlgorithm()));
			break;
		case "cert": // <alias>: its certificate as the JDK reads it, and its chain
			X509Certificate cert = Card.x509(_keyStore.getCertificate(alias(call[1])));
			// This throws if the certificate's signature does not check with its own public key;
			// the SHA-1 fingerprint identifies the certificate in the output.
			cert.verify(cert.getPublicKey());
			System.out.println("  " + show(cert.getSubjectX500Principal().toString()) + ", " + cert.getSigAlgName()
					+ ", verified with its public key, " + cert.getPublicKey().getAlgorithm() + " "
					+ show(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
			Certificate[] chain = _keyStore.getCertificateChain(alias(call[1]));
			System.out.println("  chain: " + (chain == null ? "none" : chain.length + " stored"));
			break;
		case "rename": // <alias>:<new alias>, the key with its certificate as chain
			// The key and the certificate are both read from the old alias before the write,
			// because the card store moves the entry to the new alias.
			_keyStore.setKeyEntry(call[2], _keyStore.getKey(alias(call[1]), null), null,
					new Certificate[] { Card.x509(_keyStore.getCertificate(alias(call[1]))) });
			System.out.println("  " + show(alias(call[1])) + " is now " + call[2]);
			break;
		case "import": // <alias>:<private|public|ec>, a key made outside the card, the private one with its certificate
			// The outside pair is made for the "public" and "private" cases; the "ec" case does
			// not use it.
			KeyPairGenerator outside = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			outside.initialize(1024);
			KeyPair pair = outside.generateKeyPair();
			if (call[2].equals("ec")) {
				PublicKey ec = Card.ecPublicKey("secp384r1");
				_keyStore.setKeyEntry(call[1], ec, null, null);
				// This reloads with the card PIN constant whatever PIN the store was opened with,
				// so the comparison reads the entry as listed again.
				_keyStore.load(null, Card.PIN.toCharArray());
				System.out.println("  read back as it went in: " + Arrays.equals(ec.getEncoded(), _keyStore.getKey(call[1], null).getEncoded()));
			} else if (call[2].equals("public")) {
				_keyStore.setKeyEntry(call[1], pair.getPublic(), null, null);
			} else {
				// The private key goes in with a self-signed certificate as its chain; the card
				// then signs the alias's bytes, and the JDK verifies them with the outside public
				// key.
				_keyStore.setKeyEntry(call[1], pair.getPrivate(), null, new Certificate[] { Card.selfSigned(call[1], pair) });
				Signature signature = Signature.getInstance("SHA1withRSA", Card.provider());
				signature.initSign((java.security.PrivateKey) _keyStore.getKey(call[1], null));
				signature.update(call[1].getBytes());
				Signature check = Signature.getInstance("SHA1withRSA", "SunRsaSign");
				check.initVerify(pair.getPublic());
				check.update(call[1].getBytes());
				System.out.println("  the card's key signs, the outside public key verifies: " + check.verify(signature.sign()));
			}
			System.out.println("  imported " + call[1]);
			break;
		case "setcert": // <alias>:<alias of the certificate>
			// The new entry holds the certificate of the other alias converted by Card.x509.
			_keyStore.setCertificateEntry(call[1], Card.x509(_keyStore.getCertificate(alias(call[2]))));
			System.out.println("  " + call[1] + " holds the certificate of " + show(alias(call[2])));
			break;
		case "delete": // <alias>
			_keyStore.deleteEntry(alias(call[1]));
			// containsAlias after the delete reports whether the delete took effect.
			System.out.println("  " + show(alias(call[1])) + (_keyStore.containsAlias(alias(call[1])) ? " still there" : " gone"));
			break;
		case "verifypin": // <PIN>[:SO]
			// A third part of any value selects the SO (admin) user, because only its presence is
			// checked.
			System.out.println("  " + Card.provider().getSmartCardExtension().verifyPIN(
					call.length > 2 ? UserType.USER_TYPE_ADMIN : UserType.USER_TYPE_USER, call[1].toCharArray()));
			break;
		case "changepin": // <new PIN>, the old one from the handler
			// Only the new PIN is passed; the old one comes from the callback handler that "pin"
			// set.
			System.out.println("  " + Card.provider().getSmartCardExtension().changePIN(UserType.USER_TYPE_USER, call[1].toCharArray()));
			break;
		case "overwritepin": // <new user PIN>, the SO PIN from the handler
			// The SO PIN comes from the handler that "pin" set, and the argument becomes the new
			// user PIN.
			System.out.println("  " + Card.provider().getSmartCardExtension().overwriteUserPIN(call[1].toCharArray()));
			break;
		case "info":
			SmartCardExtension extension = Card.provider().getSmartCardExtension();
			System.out.println("  attempts user " + extension.getRemainingAttempts(UserType.USER_TYPE_USER) + ", SO "
					+ extension.getRemainingAttempts(UserType.USER_TYPE_ADMIN) + "; serial " + extension.getSerialNumber()
					+ ", manufacturer " + extension.getManufacturerID() + ", firmware " + extension.getFirmwareVersion()
					+ ", free memory " + extension.getFreeMemorySizeByte() + ", RNG " + extension.getSupportsRNG());
			break;
		case "login": // <PIN>, with no subject
			// Logs in with a null subject and a handler that answers with the given PIN, in place
			// of the provider's own handler.
			Card.provider().login(null, answer(call[1]));
			System.out.println("  logged in");
			break;
		case "logout":
			Card.provider().logout();
			System.out.println("  logged out");
			break;
		case "events": // observers on each provider of a reader, printing what they hear
			// Two observers are added per registered provider: the provider's own, which casts its
			// argument to ReaderStateBundle, and the card extension's, which prints its argument
			// as it is.
			for (SmartCardAuthProvider provider : SmartCardAuthProviderManager.getInstance().getRegisteredSmartCardProviders()) {
				String reader = provider.getReader().getReaderModuleDescription().getReaderName();
				provider.addObserver((o, arg) -> System.out.println("  (provider of " + reader + " heard "
						+ ((ReaderStateBundle) arg).readerState + ")"));
				provider.getSmartCardExtension().registerCardEventObserver((o, arg) -> System.out.println(
						"  (card event observer of " + reader + " heard " + arg + ")"));
			}
			System.out.println("  observing");
			break;
		case "unregister": // <reader>, "card" for the card's
			// The search starts from the card's provider for "card" and from null otherwise; any
			// provider whose reader name equals the argument replaces it, so the last match wins,
			// and with no match and no "card" the provider stays null.
			SmartCardAuthProvider provider = call[1].equals("card") ? Card.provider() : null;
			for (SmartCardAuthProvider p : SmartCardAuthProviderManager.getInstance().getRegisteredSmartCardProviders()) {
				provider = p.getReader().getReaderModuleDescription().getReaderName().equals(call[1]) ? p : provider;
			}
			SmartCardAuthProviderManager.getInstance().unregisterSmartCardProvider(provider);
			// After unregistering, prints how many services the provider object still lists and
			// whether Security still finds it by name.
			System.out.println("  " + provider.getServices().size() + " services left, in Security: "
					+ (Security.getProvider(provider.getName()) != null));
			break;
		case "plugreader": // <label>: a token initialised in SoftHSM2's free slot, as plugging in a reader would
			String free = null;
			// free ends as the last slot mapped to false in Card.slots(), which is the slot taken
			// as free, or null if every slot maps to true.
			for (String slot : Card.slots().keySet()) {
				free = Card.slots().get(slot) ? free : slot;
			}
			// The token is initialised through the module of the first attached reader.
			ReaderModuleDescription where = ReaderManager.getInstance().getAttachedReaders().get(0);
			// The provider count taken before the init lets the loop notice the registration of a
			// provider for the new token.
			int providers = SmartCardAuthProviderManager.getInstance().getRegisteredSmartCardProviders().size();
			((P11ModuleManager) ReaderManager.getInstance().getModuleManager()).getToken(where.getModuleName(), free)
					.initToken(Card.SO_PIN.toCharArray(), call[1]);
			System.out.println("  token " + call[1] + " in " + free);
			// Polls every 100 ms, up to 100 times (about 10 s), until the count changes; on
			// timeout it goes on without printing any added provider.
			for (int i = 0; i < 100 && SmartCardAuthProviderManager.getInstance().getRegisteredSmartCardProviders().size() == providers; i++) {
				Thread.sleep(100);
			}
			List<SmartCardAuthProvider> all = SmartCardAuthProviderManager.getInstance().getRegisteredSmartCardProviders();
			for (SmartCardAuthProvider p : all.subList(providers, all.size())) {
				System.out.println("  provider added: " + p.getName());
			}
			break;
		case "wait": // <seconds>
			// The argument is in seconds and is multiplied by 1000; this lets reader events print
			// while the run waits.
			Thread.sleep(Long.parseLong(call[1]) * 1000);
			break;
		default:
			throw new IllegalArgumentException("unknown call " + call[0]);
		}
	}

	/** A callback handler answering each PIN request with pin, printing the request. */
	private static CallbackHandler answer(String pin) {
		// Each callback is cast to PasswordCallback, so any other kind of callback throws
		// ClassCastException.
		return callbacks -> {
			for (javax.security.auth.callback.Callback c : callbacks) {
				System.out.println("  (asked: " + ((PasswordCallback) c).getPrompt() + ")");
				((PasswordCallback) c).setPassword(pin.toCharArray());
			}
		};
	}

	/** "generated" stands for the alias of the last key pair made by "keypair". */
	private static String alias(String alias) {
		// Any alias other than "generated" passes through unchanged.
		return alias.equals("generated") ? _generated : alias;
	}

	/** A generated key's alias is its random ID read as text: shown with \\u escapes where unprintable. */
	private static String show(String alias) {
		StringBuilder retVal = new StringBuilder();
		for (char c : alias.toCharArray()) {
			// Chars from space through '~' are kept as they are, and any other char becomes a
			// six-character escape; for example, char 7 prints as backslash, u, 0007.
			retVal.append(c >= ' ' && c < 127 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return retVal.toString();
	}

	static String show(byte[] bytes) {
		// Lowercase hex with two digits per byte; for example, {1, -1} gives "01ff".
		return HexFormat.of().formatHex(bytes);
	}
}
