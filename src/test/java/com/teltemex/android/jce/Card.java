/*
 * Test fixture shared by the JCE tests. It builds a SoftHSM2 token through the softhsm2-util
 * command line, prepares the Robolectric application, starts its Service, then calls Loader.load
 * once per JVM and caches whether onLoaded arrived. loaded() is the entry point and runs insert,
 * install, startService and load in that order; provider() afterwards picks the registered
 * provider that shares the legacy provider's reader. The remaining helpers build certificates and
 * EC keys with JDK providers, away from the card, so tests can compare them with what the card
 * returns.
 */
package com.teltemex.android.jce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.teltemex.ASN1.ASN1X509CertBuilder;
import com.teltemex.android.cryptoservice.R;
import com.teltemex.android.cryptoservice.Service;
import com.teltemex.android.cryptoservice.activities.MainActivity;
import com.teltemex.jce.utils.SmartCardAuthProviderManager;
import com.teltemex.sdk.jce.SmartCardAuthProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * For the JCE tests and the example: the card, a SoftHSM2 token made anew in the token folder of
 * SOFTHSM2_CONF (before the module is loaded: SoftHSM2 reads its tokens then), and the app around
 * Loader.load: installed (its native library folder is the daemon stand-in's), its Service started
 * as a press on Start does (it extracts the card's module where P11ModuleManager looks), and
 * Loader.load called off the main thread as another app does.
 */
public class Card {

	public static final String LABEL = "cgCard";
	/**
	 * User and security officer PINs given to the token by insert; tests verify, change and
	 * restore them.
	 */
	public static final String PIN = "123456";
	public static final String SO_PIN = "12345678";

	/**
	 * Null until the first loaded() call, then its outcome, so a failed load is not retried within
	 * the same JVM.
	 */
	private static Boolean _loaded = null;

	/** Empties the token folder and makes the token in SoftHSM2's free slot. */
	public static void insert() throws IOException, InterruptedException {
		Path tokens = null;
		// The token directory comes from the directories.tokendir line of the file that
		// SOFTHSM2_CONF names; if several lines match, the last one wins.
		for (String line : Files.readAllLines(new File(System.getenv("SOFTHSM2_CONF")).toPath())) {
			if (line.startsWith("directories.tokendir")) {
				// Everything after the first '=' is trimmed, so "directories.tokendir = x/tokens"
				// yields "x/tokens".
				tokens = new File(line.substring(line.indexOf('=') + 1).trim()).toPath();
			}
		}
		if (Files.exists(tokens)) {
			try (Stream<Path> files = Files.walk(tokens)) {
				// Files.walk lists a directory before its contents, so reverse order deletes the
				// files first and then their emptied folders, with the root last.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// Recreates the folder just emptied, so SoftHSM2 finds a token directory holding no old
		// tokens.
		Files.createDirectories(tokens);
		// --free picks the first slot without a token; after the wipe, the token made here is the
		// only initialised one.
		softhsm2("--init-token", "--free", "--label", LABEL, "--so-pin", SO_PIN, "--pin", PIN);
	}

	/** SoftHSM2's slots as softhsm2-util shows them: each description, trimmed, and whether its token is initialised. */
	public static Map<String, Boolean> slots() throws IOException, InterruptedException {
		Map<String, Boolean> retVal = new LinkedHashMap<String, Boolean>();
		String description = null;
		// Each slot block has a Description line followed later by an Initialized line; the
		// description seen last becomes the key for the next Initialized value.
		for (String line : softhsm2("--show-slots").split("\n")) {
			line = line.trim();
			if (line.startsWith("Description:")) {
				description = line.substring("Description:".length()).trim();
			} else if (line.startsWith("Initialized:")) {
				// "Initialized: yes" stores true and anything else false; a repeated description
				// replaces the earlier value but keeps its first position in the map.
				retVal.put(description, line.endsWith("yes"));
			}
		}
		return retVal;
	}

	/** The card's reader: the slot whose token is initialised. */
	public static String reader() throws IOException, InterruptedException {
		// Slots come in softhsm2-util's order, so the first initialised one is returned; null when
		// none is.
		for (Map.Entry<String, Boolean> slot : slots().entrySet()) {
			if (slot.getValue()) {
				return slot.getKey();
			}
		}
		return null;
	}

	static String softhsm2(String... arguments) throws IOException, InterruptedException {
		String[] command = new String[arguments.length + 1];
		command[0] = "softhsm2-util";
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		// Error output is merged into standard output, so a failure message ends up in the thrown
		// IOException.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The whole output is read before waitFor, so the child cannot stall on a full pipe while
		// this thread waits for it.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("softhsm2-util: " + output);
		}
		return output;
	}

	/** The app as installed: its native library folder holds the daemon (the stand-in's folder). */
	public static Application install() {
		Application retVal = RuntimeEnvironment.getApplication();
		// The relative path is resolved against the working directory, so the tests must run from
		// the folder that holds stubs/pcscd.
		retVal.getApplicationInfo().nativeLibraryDir = new File("stubs/pcscd").getAbsolutePath();
		return retVal;
	}

	/** Presses Start on MainActivity, leaves it and starts the Service as the system does; destroy it at the end. */
	public static ServiceController<Service> startService(Application app) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The click is expected to request the Service; its start intent is taken from the shadow
		// application below.
		main.get().findViewById(R.id.startButton).performClick();
		// The activity goes through pause, stop and destroy before the Service runs, as when the
		// user leaves the app.
		main.pause().stop().destroy();
		// Builds the Service from the recorded intent, then runs onCreate and onStartCommand with
		// flags 0 and start id 1.
		return Robolectric.buildService(Service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/**
	 * Once per app process (test JVM, as Loader.load keeps what it registered for the process):
	 * makes the card, installs the app, starts its Service, calls Loader.load and stops the Service
	 * again. Whether onLoaded came.
	 */
	public static synchronized boolean loaded() throws IOException, InterruptedException {
		// synchronized together with the null check makes the whole setup run once, even when
		// several threads ask.
		if (_loaded == null) {
			insert();
			Application app = install();
			ServiceController<Service> service = startService(app);
			try {
				_loaded = load(app);
			} finally {
				// The Service is destroyed even when load throws, so none outlives the setup.
				service.destroy();
			}
		}
		return _loaded;
	}

	/** Calls Loader.load(context, callback) off the main thread; true when onLoaded came within a minute. */
	public static boolean load(Context context) throws InterruptedException {
		Callback callback = new Callback();
		// The thread is never joined: waiting on the latch lets this method return as soon as
		// onLoaded fires, even if Loader.load is still running.
		new Thread(() -> Loader.load(context, callback)).start();
		// await returns false after 60 seconds without onLoaded, and loaded() then caches false.
		return callback.loaded.await(60, TimeUnit.SECONDS);
	}

	/** The provider of the reader holding the card (the legacy provider's reader), null when there is none. */
	public static SmartCardAuthProvider provider() {
		// When the legacy provider is not installed, legacy is null, no provider matches and null
		// is returned.
		SmartCardAuthProvider legacy = (SmartCardAuthProvider) Security.getProvider("TELTEMEX");
		for (SmartCardAuthProvider p : SmartCardAuthProviderManager.getInstance().getRegisteredSmartCardProviders()) {
			// Readers are compared by identity, so a match means the very same reader object, not
			// an equal description.
			if (legacy != null && p.getReader() == legacy.getReader()) {
				return p;
			}
		}
		return null;
	}

	/** The certificate as the JDK reads it. */
	public static X509Certificate x509(Certificate cert) throws Exception {
		// Re-parsing the encoded form yields the JDK's own X509Certificate, whatever class the
		// card provider returned.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
	}

	/** A self-signed certificate of a key pair made outside the card, built as the library builds its own. */
	public static X509Certificate selfSigned(String name, KeyPair pair) throws Exception {
		byte[] sha1WithRSA = { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x05 };
		// The key identifier is the SHA-1 hash of the public key's encoding, and both builder
		// calls receive it.
		byte[] keyID = MessageDigest.getInstance("SHA-1").digest(pair.getPublic().getEncoded());
		Signature signature = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		signature.initSign(pair.getPrivate());
		// The builder first gives the part to be signed. The SunRsaSign signature over it then
		// goes to getCert with the same name, algorithm, key and identifier, so the signed bytes
		// match the certificate body.
		signature.update(ASN1X509CertBuilder.getCertDataToSign(name, sha1WithRSA, pair.getPublic().getEncoded(), keyID));
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
				ASN1X509CertBuilder.getCert(name, sha1WithRSA, pair.getPublic().getEncoded(), keyID, signature.sign())));
	}

	/**
	 * An EC public key made outside the card whose parameters are the JDK's named curve (SunEC's, which
	 * names its OID), on the given curve.
	 */
	public static PublicKey ecPublicKey(String curve) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec(curve));
		AlgorithmParameters named = AlgorithmParameters.getInstance("EC", "SunEC");
		named.init(new ECGenParameterSpec(curve));
		// Only the generated point W is kept and paired with SunEC's named parameters for the same
		// curve; the private key is discarded.
		return KeyFactory.getInstance("EC", "SunEC").generatePublic(new ECPublicKeySpec(
				((ECPublicKey) generator.generateKeyPair().getPublic()).getW(), named.getParameterSpec(ECParameterSpec.class)));
	}

	/** What an app gives Loader.load: it calls onLoaded by reflection, so class and method are public. */
	public static class Callback {
		/**
		 * A single count, so the first onLoaded releases the waiter and later calls change
		 * nothing.
		 */
		private final CountDownLatch loaded = new CountDownLatch(1);

		public void onLoaded() {
			loaded.countDown();
		}
	}
}
