package com.teltemex.android.jce;

import android.app.Application;

import com.teltemex.android.cryptoservice.Service;
import com.teltemex.sdk.core.reader.ReaderManager;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.jce.SmartCardAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * The JCE library's example under Robolectric (not part of the test suite): makes the card (a
 * SoftHSM2 token), starts the app's Service as a press on Start does, calls Loader.load off the
 * main thread as another app does and waits for onLoaded, then does the JCA calls named in the
 * system property "calls" and prints the result of each.
 * <p>
 * Calls, separated by blanks, each {@code <name>[:<argument>...]}: {@code providers} (the security
 * providers, with the services of the library's), {@code readers} (the reader list, and which
 * reader holds a card).
 */
@RunWith(RobolectricTestRunner.class)
public class JceExample {

	@Test
	public void run() throws Exception {
		Card.insert();
		Application app = Card.install();
		ServiceController<Service> service = Card.startService(app);
		try {
			System.out.println("onLoaded: " + Card.load(app));
			for (String call : System.getProperty("calls", "providers").trim().split("\\s+")) {
				System.out.println("== " + call);
				try {
					if (!JceExampleCrypto.call(call.split(":"))) {
						call(call.split(":"));
					}
				} catch (Exception e) {
					System.out.println("  " + e);
				}
			}
		} finally {
			service.destroy();
		}
	}

	private static void call(String[] call) throws Exception {
		switch (call[0]) {
		case "providers":
			for (Provider provider : Security.getProviders()) {
				System.out.println("  " + provider.getName());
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
		default:
			throw new IllegalArgumentException("unknown call " + call[0]);
		}
	}
}
