/*
 * Tests token mode: with the activate token preference on, the Service serves a CgToken paired
 * under 4711 on the socket cgTokenIFD, which IfdDriver reaches. Each test first waits until the
 * token is served under its name. It then checks the IFD replies, the socket framing, or that
 * switching token mode or Bluetooth off and on closes and reopens the socket with exactly one
 * handler registered. The @Before and @After methods start and destroy the Service around every
 * test. The driver field always holds the last connection opened, so that connection is the one
 * closed.
 */
package com.teltemex.android.cryptoservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Looper;

import com.teltemex.android.cryptoservice.token.IfdHandlerImpl;
import com.teltemex.android.cryptoservice.token.ifd.IfdHandler;
import com.teltemex.android.cryptoservice.token.ifd.Status;
import com.teltemex.stubs.CgToken;
import com.teltemex.stubs.IfdDriver;
import com.teltemex.stubs.ShadowLocalServerSocket;
import com.teltemex.android.token.BluetoothTokenReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * Token mode: the Service serves a paired stand-in token on cgTokenIFD to the stand-in IFD driver.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenModeTest {

	/**
	 * The name under which the token paired with number 4711 is served; another number is unknown
	 * to the handler.
	 */
	private static final String NAME = "cgToken4711";
	private final CryptoServiceApplication app = (CryptoServiceApplication) RuntimeEnvironment.getApplication();
	private CgToken token;
	private ServiceController<Service> service;
	private IfdDriver driver;

	@Before
	public void startTokenModeWithAPairedToken() throws Exception {
		// installed without the daemon (ServiceTest runs it): the Service starts token mode alone
		app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getAbsolutePath();
		// The token is paired before the Service starts, so it is there when token mode starts.
		token = CgToken.pair(4711);
		app.getPreferences().put(app.getString(R.string.pref_key_activate_token), true);
		service = Robolectric.buildService(Service.class, new Intent(app, Service.class)).create().startCommand(0, 1);
		driver = new IfdDriver("cgTokenIFD");
	}

	@After
	public void stop() throws IOException {
		driver.close();
		service.destroy();
	}

	@Test
	public void startConnectsTheTokenToTheSocket() throws Exception {
		assertEquals(Status.IFD_SUCCESS, awaitToken(driver));
		// Naming another token fails, so the channel is bound to the named token and not to any
		// token.
		assertEquals(Status.IFD_NO_SUCH_DEVICE, driver.call("CreateChannelByName", "cgToken0815").status);
	}

	@Test
	public void ifdCallsReachTheCard() throws Exception {
		awaitToken(driver);
		assertEquals(Status.IFD_SUCCESS, driver.call("ICCPresence").status);
		// Powering up returns the card's ATR as the reply data.
		IfdDriver.Reply atr = driver.call("PowerICC", "IFD_POWER_UP");
		assertEquals(Status.IFD_SUCCESS, atr.status);
		assertArrayEquals(CgToken.ATR, atr.data);
		// Replies are compared as spaced hex text, which hex() takes from the reply's text form.
		IfdDriver.Reply select = driver.call("TransmitToICC", "00A4040008F06367546F6B656E00");
		assertEquals("6F 0A 84 08 F0 63 67 54 6F 6B 65 6E 90 00", hex(select));
		assertEquals("43 47 54 4F 4B 45 4E 2F 48 4F 4C 44 45 52 90 00", hex(driver.call("TransmitToICC", "00CA5F2000")));

		// Each capability comes back as one data byte: one slot, simultaneous access 1, and thread
		// safe 0.
		assertEquals("IFD_SUCCESS 01", driver.call("GetCapabilities", "IFD_SLOTS_NUMBER").toString());
		assertEquals("IFD_SUCCESS 01", driver.call("GetCapabilities", "IFD_SIMULTANEOUS_ACCESS").toString());
		assertEquals("IFD_SUCCESS 00", driver.call("GetCapabilities", "IFD_THREAD_SAFE").toString());
		assertArrayEquals(CgToken.ATR, driver.call("GetCapabilities", "IFD_ATR").data);
		// Capabilities are read-only, and protocol parameters cannot be set.
		assertEquals(Status.IFD_ERROR_VALUE_READ_ONLY, driver.call("SetCapabilities", "IFD_SLOTS_NUMBER", "02").status);
		assertEquals(Status.IFD_NOT_SUPPORTED, driver.call("SetProtocolParameters", "1", "0", "0", "0", "0").status);

		assertEquals(Status.IFD_SUCCESS, driver.call("CloseChannel").status);
		// After the channel is closed the device is gone until it is named again.
		assertEquals(Status.IFD_NO_SUCH_DEVICE, driver.call("TransmitToICC", "00CA5F2000").status);
	}

	@Test
	public void anUnknownVersionGetsAnEmptyReplyAndTheConnectionStays() throws Exception {
		awaitToken(driver);
		// call(1, ...) sends version 1, which the handler does not know; it answers with an empty
		// reply and keeps the connection, as the next call shows.
		assertEquals("empty reply", driver.call(1, "ICCPresence").toString());
		assertEquals(Status.IFD_SUCCESS, driver.call("ICCPresence").status);
	}

	@Test
	public void aSecondStartKeepsTheRunningHandler() throws Exception {
		awaitToken(driver);
		// A second startCommand must not open a second GATT connection to the device.
		service.startCommand(0, 2);
		assertEquals(1, shadowOf(token.getDevice()).getBluetoothGatts().size());
		assertEquals(Status.IFD_SUCCESS, driver.call("ICCPresence").status);
	}

	@Test
	public void tokenModeOffOrBluetoothOffStopsTheHandlerAndOnStartsANewOne() throws Exception {
		awaitToken(driver);
		// Each off intent gets its matching on intent below, built as a copy with the extra
		// changed.
		for (Intent off : new Intent[] {
				new Intent(Constants.ACTION_CGTOKEN_IFD_ACTIVATED).putExtra(Constants.INTENT_EXTRA_CGTOKEN_IFD_ACTIVATED, false),
				new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) }) {
			broadcast(off);
			// Off closes the socket: the open connection fails, a new connection is refused, and
			// no handler stays registered with BluetoothTokenReader.
			assertThrows(IOException.class, () -> driver.call("ICCPresence"));
			assertThrows(IOException.class, () -> new IfdDriver("cgTokenIFD"));
			assertEquals(0, handlersListeningToReaders());

			broadcast(off.getAction().equals(Constants.ACTION_CGTOKEN_IFD_ACTIVATED)
					? new Intent(off).putExtra(Constants.INTENT_EXTRA_CGTOKEN_IFD_ACTIVATED, true)
					: new Intent(off).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
			// The old connection is dead, so a new driver replaces it; exactly one handler must be
			// registered after the on intent, not one per start.
			driver = new IfdDriver("cgTokenIFD");
			assertEquals(Status.IFD_SUCCESS, awaitToken(driver));
			assertEquals(1, handlersListeningToReaders());
		}
	}

	/**
	 * The timeout ends the test if a read waits for a reply that never comes.
	 */
	@Test(timeout = 30000)
	public void theSocketTakesARequestInPiecesAndAnUnknownCallWhileAnotherServerCloses() throws Exception {
		awaitToken(driver);
		// Opening and closing a second server under another name must leave the first one serving.
		new IfdHandler("cgTokenIFD2", new IfdHandlerImpl(app)).close();
		byte[] presence = { 0, 5, 0, 0, 0, 0, 0, 0 }; // ICCPresence: call id, version, Lun
		byte[] unknown = { 0, 10, 0, 0, 0, 0, 0, 0 };
		try (SocketChannel client = SocketChannel.open(UnixDomainSocketAddress.of(ShadowLocalServerSocket.socketPath("cgTokenIFD")))) {
			// Cut 3 splits the request inside its header, so the server must wait for the rest;
			// the reply's status is the int at offset 4 of its payload.
			assertEquals(Status.IFD_SUCCESS, ByteBuffer.wrap(exchange(client, presence, 3)).getInt(4));
			// An unknown call gets a reply with an empty payload, and the connection keeps serving
			// the next request.
			assertEquals(0, exchange(client, unknown, 0).length);
			// Cut 0 sends the whole frame in the second write.
			assertEquals(Status.IFD_SUCCESS, ByteBuffer.wrap(exchange(client, presence, 0)).getInt(4));
		}
	}

	@Test
	public void aTokenErrorAtPowerUpIsACommunicationError() throws Exception {
		awaitToken(driver);
		BluetoothGatt gatt = shadowOf(token.getDevice()).getBluetoothGatts().get(0);
		// Writes to the token now fail, so powering up must report a communication error and drop
		// the channel.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		assertEquals("IFD_COMMUNICATION_ERROR", driver.call("PowerICC", "IFD_POWER_UP").toString());
		assertEquals(Status.IFD_NO_SUCH_DEVICE, driver.call("TransmitToICC", "00CA5F2000").status);
	}

	@Test
	public void aHandlerStartsAgainAfterItsStop() throws Exception {
		// The Service's own handler is switched off first, so the socket name is free for this
		// handler.
		broadcast(new Intent(Constants.ACTION_CGTOKEN_IFD_ACTIVATED).putExtra(Constants.INTENT_EXTRA_CGTOKEN_IFD_ACTIVATED, false));
		TokenIfdHandler handler = new TokenIfdHandler(app);
		// Start, stop and start on one instance: the second start must open the socket again.
		handler.start();
		handler.stop();
		handler.start();
		try (IfdDriver again = new IfdDriver("cgTokenIFD")) {
			assertEquals(Status.IFD_SUCCESS, awaitToken(again));
		} finally {
			// Stopped even when the assertion fails, so the socket is freed for the next test.
			handler.stop();
		}
	}

	/** Sends the request framed, in two writes cut at that offset; returns the reply's payload */
	private static byte[] exchange(SocketChannel client, byte[] payload, int cut) throws Exception {
		// The frame is the 10 bytes of IPCMessage, then the payload length as a 4-byte big-endian
		// int, then the payload; an 8-byte payload gives 14 + 8 = 22 bytes.
		byte[] frame = ByteBuffer.allocate(14 + payload.length).put("IPCMessage".getBytes()).putInt(payload.length).put(payload).array();
		client.write(ByteBuffer.wrap(frame, 0, cut));
		// The pause gives the server time to read the first piece on its own before the rest
		// arrives.
		Thread.sleep(200);
		client.write(ByteBuffer.wrap(frame, cut, frame.length - cut));
		// Reads the 14-byte reply header, takes the length at offset 10, then reads that many
		// payload bytes.
		return read(client, read(client, 14).getInt(10)).array();
	}

	private static ByteBuffer read(SocketChannel client, int length) throws IOException {
		ByteBuffer retVal = ByteBuffer.allocate(length);
		// A read may return fewer bytes than asked for, so this loops until the buffer is full; an
		// end of stream before that throws EOFException.
		while (retVal.hasRemaining()) {
			if (client.read(retVal) < 0) {
				throw new EOFException();
			}
		}
		return retVal;
	}

	/** Waits for the token to reach the IFD handler; returns the status of naming its channel */
	static int awaitToken(IfdDriver driver) throws Exception {
		int status = driver.call("CreateChannelByName", NAME).status;
		// Makes up to 51 calls about 100 ms apart, which is about 5 s; the last status is returned
		// rather than asserted, so callers decide what to expect.
		for (int i = 0; i < 50 && status != Status.IFD_SUCCESS; i++) {
			Thread.sleep(100);
			status = driver.call("CreateChannelByName", NAME).status;
		}
		return status;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling delivers the broadcast to the Service's receivers before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long handlersListeningToReaders() throws Exception {
		// Reads the private static listener list of BluetoothTokenReader by reflection and counts
		// the IfdHandlerImpl entries in it.
		Field listeners = BluetoothTokenReader.class.getDeclaredField("stateChangeListeners");
		listeners.setAccessible(true);
		return ((List<?>) listeners.get(null)).stream().filter(l -> l instanceof IfdHandlerImpl).count();
	}

	private static String hex(IfdDriver.Reply reply) {
		// Drops the status prefix of a successful reply; a reply with another status gives a wrong
		// text and fails the comparison.
		return reply.toString().substring("IFD_SUCCESS ".length());
	}
}
