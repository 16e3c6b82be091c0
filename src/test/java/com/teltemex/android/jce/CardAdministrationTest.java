/*
 * JUnit tests, under Robolectric, of PIN handling and login on the SoftHSM2 token that Card
 * prepares. The @Before method makes sure Loader.load has run, then takes the card reader's
 * provider and its extension. Tests pass PINs either directly as arguments or through
 * CallbackHandlers built by answer, which can count how often they are asked. All tests share the
 * one token for the JVM, so each puts the PINs back and logs out before it ends.
 */
package com.teltemex.android.jce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.core.types.Attempts;
import com.teltemex.sdk.core.types.UserType;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.interfaces.SmartCardExtension;
import com.teltemex.smartcard.P11SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

/** PIN administration through the card provider's SmartCardExtension, and login/logout. */
@RunWith(RobolectricTestRunner.class)
public class CardAdministrationTest {

	private SmartCardAuthProvider _provider;
	private SmartCardExtension _extension;

	@Before
	public void card() throws Exception {
		// The load runs once per JVM and later tests reuse its cached outcome, so a failed load
		// makes every test fail here.
		assertTrue("onLoaded", Card.loaded());
		_provider = Card.provider();
		_extension = _provider.getSmartCardExtension();
	}

	@Test
	public void pinsAreVerifiedChangedAndOverwrittenAndTheCardTellsAboutItself() throws Exception {
		assertTrue(_extension.verifyPIN(UserType.USER_TYPE_USER, Card.PIN.toCharArray()));
		// A wrong PIN must give false rather than throw.
		assertFalse(_extension.verifyPIN(UserType.USER_TYPE_USER, "000000".toCharArray()));
		assertTrue(_extension.verifyPIN(UserType.USER_TYPE_ADMIN, Card.SO_PIN.toCharArray()));

		// changePIN takes the current PIN from the provider's callback handler and the new PIN as
		// its argument.
		_provider.setCallbackHandler(answer(Card.PIN, null));
		assertTrue(_extension.changePIN(UserType.USER_TYPE_USER, "654321".toCharArray()));
		assertTrue(_extension.verifyPIN(UserType.USER_TYPE_USER, "654321".toCharArray()));
		assertFalse(_extension.verifyPIN(UserType.USER_TYPE_USER, Card.PIN.toCharArray()));

		_provider.setCallbackHandler(answer(Card.SO_PIN, null));
		// With the SO PIN from the handler, the user PIN is set back to Card.PIN, leaving the
		// token as insert made it for the other tests.
		assertTrue(_extension.overwriteUserPIN(Card.PIN.toCharArray()));
		assertTrue(_extension.verifyPIN(UserType.USER_TYPE_USER, Card.PIN.toCharArray()));

		// Expected even though one wrong user PIN was tried above, followed by correct ones.
		assertEquals(Attempts.AT_LEAST_2, _extension.getRemainingAttempts(UserType.USER_TYPE_USER));
		String reader = _provider.getReader().getReaderModuleDescription().getReaderName();
		String slot = null;
		// Splitting on "\nSlot " gives one piece per slot, and the last piece naming the reader is
		// kept; with no match, slot stays null and the next line fails.
		for (String s : Card.softhsm2("--show-slots").split("\nSlot ")) {
			slot = s.contains(reader) ? s : slot;
		}
		// (?s) lets .* cross the block's newlines, so each pattern finds its line anywhere in the
		// slot text.
		assertTrue(slot, slot.matches("(?s).*Serial number: +" + _extension.getSerialNumber() + "\n.*"));
		// The manufacturer ID is trimmed and trailing spaces are allowed after it, so padding on
		// either side does not break the match.
		assertTrue(slot, slot.matches("(?s).*Manufacturer ID: +" + _extension.getManufacturerID().trim() + " *\n.*"));
		assertTrue(slot, slot.matches("(?s).*Firmware version: +" + _extension.getFirmwareVersion() + "\n.*"));
		assertTrue(_extension.getSupportsRNG());
	}

	@Test
	public void aLoginCachesThePinUntilLogout() throws Exception {
		// asked counts requests to the handler given to login; appAsked counts requests to the
		// provider's own handler.
		AtomicInteger asked = new AtomicInteger();
		AtomicInteger appAsked = new AtomicInteger();
		_provider.setCallbackHandler(answer(Card.PIN, appAsked));
		_provider.login(null, answer(Card.PIN, asked));
		try {
			assertNotNull(keyPair());
			assertNotNull(keyPair());
			// Two key pairs after one login with a single request means the PIN was kept for the
			// session.
			assertEquals("asked at login only", 1, asked.get());
			assertEquals(0, appAsked.get());
		} finally {
			// Logging out in finally means a failed assertion cannot leave the user logged in for
			// later tests.
			_provider.logout();
		}
		assertNotNull(keyPair());
		// After logout, the next operation turns to the provider's handler, which is asked exactly
		// once.
		assertEquals(1, appAsked.get());
	}

	@Test
	public void aLoginAfterAFailedOneWorks() throws Exception {
		try {
			_provider.login(null, answer("000000", null));
			fail();
		} catch (LoginException e) {
			// the wrong PIN
		}
		AtomicInteger loggedIn = new AtomicInteger();
		// The second login runs on its own thread, so a hang after the failed login shows up as
		// loggedIn staying 0.
		Thread login = new Thread(() -> {
			try {
				_provider.login(null, answer(Card.PIN, null));
				loggedIn.incrementAndGet();
			} catch (LoginException e) {
				// counted as not logged in
			}
		});
		// The thread is a daemon and is joined for at most 20 seconds, so a stuck login neither
		// blocks the run nor keeps the JVM alive.
		login.setDaemon(true);
		login.start();
		login.join(20000);
		assertEquals("logged in", 1, loggedIn.get());
		_provider.logout();
	}

	@Test
	public void aSessionKeptLoggedInForTheUserIsNoSoSession() throws Exception {
		ReaderModuleDescription card = _provider.getReader().getReaderModuleDescription();
		P11SessionManager sessions = P11SessionManager.getInstance();
		_provider.setCallbackHandler(answer(Card.PIN, null));
		// loading with the PIN keeps the user logged in
		KeyStore keyStore = KeyStore.getInstance("Smartcard", _provider);
		keyStore.load(null, Card.PIN.toCharArray());
		try {
			// An SO session requested with the user PIN while the user is logged in must throw
			// PINException.
			sessions.openPrivateSession(UserType.USER_TYPE_ADMIN, card.getModuleName(), card.getReaderName(), Card.PIN.toCharArray());
			fail();
		} catch (PINException e) {
			// the SO is not logged in
		} finally {
			// Runs whatever the outcome, so the next test starts with this private session closed
			// and the key store loaded without a PIN.
			sessions.closePrivateSession(card.getModuleName(), card.getReaderName());
			keyStore.load(null, null);
		}
	}

	private Object keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", _provider);
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** Answers each PIN request with pin, counting them. */
	private static CallbackHandler answer(String pin, AtomicInteger count) {
		// Only the first callback is answered, and it is cast to PasswordCallback; a null count
		// means the requests are not counted.
		return callbacks -> {
			if (count != null) {
				count.incrementAndGet();
			}
			((PasswordCallback) callbacks[0]).setPassword(pin.toCharArray());
		};
	}
}
