/*
 * Tests how providers follow readers that come and go once the card setup has loaded. The first
 * test observes a provider and its card extension, then unregisters the provider. It checks that
 * the provider's services and its Security entry are gone, that both observers heard the detach
 * and that ReaderManager lists its reader as detached. The second initialises a token in a slot
 * that Card.slots marks false and expects exactly one new system reader. It then waits up to ten
 * seconds for a registered provider of that reader that Security also holds.
 */
package com.teltemex.android.jce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltemex.jce.utils.SmartCardAuthProviderManager;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.notification.types.ReaderStateBundle;
import com.teltemex.sdk.core.reader.ReaderManager;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.smartcard.P11ModuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/** Readers that go (a provider unregistered) and come (a token initialised in SoftHSM2's free slot). */
@RunWith(RobolectricTestRunner.class)
public class ReaderEventsTest {

	@Test
	public void unregisteringAProviderDetachesItsReader() throws Exception {
		assertTrue("onLoaded", Card.loaded());
		SmartCardAuthProvider provider = Card.provider();
		List<Object> heard = new ArrayList<Object>();
		List<Object> cardEvents = new ArrayList<Object>();
		// Only the readerState of each bundle is kept, so the list compares directly with the
		// expected states.
		provider.addObserver((o, arg) -> heard.add(((ReaderStateBundle) arg).readerState));
		provider.getSmartCardExtension().registerCardEventObserver((o, arg) -> cardEvents.add(arg));
		assertTrue(provider.getServices().size() > 0);

		SmartCardAuthProviderManager.getInstance().unregisterSmartCardProvider(provider);

		assertEquals(0, provider.getServices().size());
		assertNull(Security.getProvider(provider.getName()));
		assertEquals(List.of(ReaderState.READER_DETACHED), heard);
		// Order counts: the card removal must come before the detach.
		assertEquals(List.of(ReaderState.READER_CARD_REMOVED, ReaderState.READER_DETACHED), cardEvents);
		assertTrue(ReaderManager.getInstance().getDetachedReaders().contains(provider.getReader().getReaderModuleDescription()));
	}

	@Test
	public void aReaderThatAppearsGetsItsProvider() throws Exception {
		assertTrue("onLoaded", Card.loaded());
		List<ReaderModuleDescription> before = ReaderManager.getInstance().getSystemReaders();
		String free = null;
		for (String slot : Card.slots().keySet()) {
			// free ends as the last slot whose value is false, and it stays null when there is
			// none.
			free = Card.slots().get(slot) ? free : slot;
		}
		// The token is initialised in the module of the first system reader listed before.
		String module = before.get(0).getModuleName();
		((P11ModuleManager) ReaderManager.getInstance().getModuleManager()).getToken(module, free)
				.initToken(Card.SO_PIN.toCharArray(), "second");

		List<ReaderModuleDescription> added = ReaderManager.getInstance().getSystemReaders();
		added.removeAll(before);
		assertEquals("SoftHSM2's new free slot", 1, added.size());
		SmartCardAuthProvider provider = null;
		// The loop runs up to 100 rounds of 100 ms, about ten seconds, because the provider may be
		// registered some time after the reader appears.
		for (int i = 0; i < 100 && provider == null; i++) {
			Thread.sleep(100);
			for (SmartCardAuthProvider p : SmartCardAuthProviderManager.getInstance().getRegisteredSmartCardProviders()) {
				// A provider that does not match keeps the earlier value, so a match found once is
				// not lost.
				provider = p.getReader().getReaderModuleDescription().equals(added.get(0)) ? p : provider;
			}
		}
		// The == demands the very provider object in Security, not just one with that name.
		assertTrue("the new reader's provider", provider != null && Security.getProvider(provider.getName()) == provider);
	}
}
