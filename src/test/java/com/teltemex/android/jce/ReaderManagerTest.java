/*
 * The first test feeds setModuleManager a proxy ModuleManager whose second default module fails to
 * register. It checks that the call throws, that the first module is unregistered again and that
 * no thread named first_listeningThread is left. The second sends a reader a removal notice for
 * the state it is already in and checks that the state stays.
 */
package com.teltemex.android.jce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.teltemex.sdk.core.exceptions.ReaderManagerException;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.notification.types.ReaderStateBundle;
import com.teltemex.sdk.core.reader.ReaderManager;
import com.teltemex.sdk.core.reader.info.types.ModuleInfo;
import com.teltemex.sdk.core.reader.info.types.ReaderInfo;
import com.teltemex.sdk.core.reader.interfaces.ModuleManager;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The ReaderManager and its Readers on a module manager of the test's own, without Loader and card. */
public class ReaderManagerTest {

	@Test
	public void aDefaultModuleThatFailsToRegisterTakesTheOnesBeforeWithIt() throws Exception {
		// Holds the names the proxy accepted. unregisterModule removes from it, so the set ends
		// empty only if every successful registration was undone.
		Set<Object> registered = ConcurrentHashMap.newKeySet();
		ModuleManager manager = (ModuleManager) Proxy.newProxyInstance(ModuleManager.class.getClassLoader(),
				new Class<?>[] { ModuleManager.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getDefaultModules":
						return List.of("first", "second");
					case "getDefaultAdditionalReaders":
						return List.of();
					case "registerModule": // the second module fails
						// Set.add gives false on a repeat, so only the first registration of
						// "first" succeeds, and "second" always fails.
						return args[2].equals("first") && registered.add(args[2]);
					case "unregisterModule":
						return registered.remove(args[0]);
					case "getRegisteredModules":
						return new ArrayList<Object>(registered);
					case "waitForModuleEvent":
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						// Reports no event after a 10 ms pause, which keeps a listening thread
						// from spinning. An interrupt is passed on by restoring the flag.
						return null;
					default:
						// A null returned for a method with a primitive return type would make the
						// proxy throw NullPointerException.
						return null;
					}
				});
		try {
			ReaderManager.getInstance().setModuleManager(manager);
			// Reaching this line means the failed registration was not reported.
			fail();
		} catch (ReaderManagerException e) {
		}
		assertEquals(Set.of(), registered);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			assertNotEquals("first_listeningThread", t.getName());
		}
	}

	@Test
	public void aRemovalWithoutCardLeavesTheReaderReadable() {
		Reader reader = new Reader(true, new ReaderModuleDescription("module", "reader"), new ModuleInfo(new Properties()),
				new ReaderInfo("reader", new Properties()), ReaderState.READER_CARD_REMOVED, null, false);
		// The notice repeats the state the reader already has. getReaderState must still answer it
		// afterwards.
		reader.notifyObservers(new ReaderStateBundle(ReaderState.READER_CARD_REMOVED, null));
		assertEquals(ReaderState.READER_CARD_REMOVED, reader.getReaderState());
	}
}
