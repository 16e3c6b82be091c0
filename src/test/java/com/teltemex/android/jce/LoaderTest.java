/*
 * Checks what loading the library registers, with the card put in place by the shared helper. The
 * expected result is a single PKCS#11 module and the legacy provider on the card's reader with its
 * fixed services. There must also be one card provider per reader, and the card's provider must
 * offer a wider set of services. A second load from another thread must leave the Security
 * provider list unchanged. The system reader list must be the module's slots followed by one
 * additional reader, which holds no card.
 */
package com.teltemex.android.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.teltemex.sdk.core.reader.ReaderManager;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.legacy.LegacySmartCardAuthProvider;
import com.teltemex.smartcard.P11ModuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/** Loader.load as an app calls it, with the SoftHSM2 card in place (Card.loaded). */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

	@Test
	public void loadRegistersTheLegacyProviderOnTheCardAndOneProviderPerReaderOnce() throws Exception {
		assertTrue("onLoaded", Card.loaded());
		P11ModuleManager modules = (P11ModuleManager) ReaderManager.getInstance().getModuleManager();
		assertEquals(1, modules.getRegisteredModules().size());
		// The single module is the library file with this name in the libarm32 directory.
		assertTrue(modules.getRegisteredModules().get(0).endsWith("/libarm32/libcertgatepkcs11.so"));
		String card = Card.reader();

		LegacySmartCardAuthProvider legacy = (LegacySmartCardAuthProvider) Security.getProvider("TELTEMEX");
		assertEquals(card, legacy.getReader().getReaderModuleDescription().getReaderName());
		assertServices(legacy, "SecureRandom.SHA1PRNG", "KeyStore.RSA", "MessageDigest.MD5", "MessageDigest.SHA1",
				"Cipher.RSA/NONE/PKCS1Padding", "Signature.SHA1withRSA", "KeyPairGenerator.RSA");

		// Each non-legacy card provider adds the name of its reader; sorting both lists and
		// comparing them shows there is exactly one provider per reader and none extra.
		List<String> providerReaders = new ArrayList<String>();
		for (Provider p : Security.getProviders()) {
			if (p instanceof SmartCardAuthProvider && !(p instanceof LegacySmartCardAuthProvider)) {
				String reader = ((SmartCardAuthProvider) p).getReader().getReaderModuleDescription().getReaderName();
				providerReaders.add(reader);
				if (reader.equals(card)) {
					assertServices(p, "MessageDigest.SHA256", "Signature.SHA256withRSA", "Signature.MD5withRSA", "KeyPairGenerator.EC",
							"KeyGenerator.DES3", "Cipher.DES", "Cipher.RSA/ECB/NoPadding", "SecureRandom.HRNG", "KeyStore.Smartcard");
				}
			}
		}
		List<String> readers = readers();
		providerReaders.sort(null);
		readers.sort(null);
		assertEquals(readers, providerReaders);

		// The snapshot is taken before the second load; the load runs on a thread of its own, as
		// another app would call it, and join waits until that thread ends.
		Provider[] providers = Security.getProviders();
		Thread secondLoad = new Thread(() -> Loader.load(RuntimeEnvironment.getApplication(), new Card.Callback()));
		secondLoad.start();
		secondLoad.join();
		// Equal arrays mean that no provider was added, removed or reordered.
		assertArrayEquals(providers, Security.getProviders());
	}

	@Test
	public void theReaderListNamesEachSlotAndTheAdditionalReader() throws Exception {
		// The return value is ignored; only the setup side effect is needed here.
		Card.loaded();
		String card = Card.reader();
		List<String> names = new ArrayList<String>();
		for (ReaderModuleDescription reader : ReaderManager.getInstance().getSystemReaders()) {
			names.add(reader.getReaderName());
			if (reader.getReaderName().equals(card) || reader.getReaderName().equals("cgToken 00 00")) {
				// the additional reader is no slot of the module, so no card is in it
				assertEquals(reader.getReaderName(), reader.getReaderName().equals(card), ReaderManager.getInstance().isSmartCardInserted(reader));
			}
		}
		// Order matters here: the system readers must come in slot order, followed by the
		// additional reader.
		assertEquals(readers(), names);
	}

	/** What the reader list should name: SoftHSM2's slots as softhsm2-util shows them, then the additional reader. */
	private static List<String> readers() throws Exception {
		// The slot names in the map's key order, which the test compares in order.
		List<String> retVal = new ArrayList<String>(Card.slots().keySet());
		retVal.add("cgToken 00 00");
		return retVal;
	}

	private static void assertServices(Provider provider, String... services) {
		for (String service : services) {
			// The split happens at the first dot only, so "Cipher.RSA/ECB/NoPadding" yields type
			// "Cipher" and algorithm "RSA/ECB/NoPadding".
			int dot = service.indexOf('.');
			assertNotNull(service, provider.getService(service.substring(0, dot), service.substring(dot + 1)));
		}
	}
}
