/*
 * Tests the token reader that TokenManager finds for a paired CgToken, over Robolectric's
 * Bluetooth shadows. Each test pairs a token, expects exactly one reader, connects and waits for
 * onConnected, and unregisters its listeners in finally. The first test checks the reader's name,
 * versions, battery and serial, and the token's power-on and protocol calls. It then checks that
 * the protocol call fails after powerOff. The second adds an unknown bonded device, a listener
 * that leaves during onConnected, a failed characteristic write and a dropped link. It expects the
 * reader to reconnect and answer again.
 */
package com.teltemex.android.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import com.teltemex.stubs.CgToken;
import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTokenReaderTest {

	@Test(timeout = 30000)
	public void theReadersOwnCallsReachTheToken() throws Exception {
		// The number 4711 reappears below in the expected name and serial.
		CgToken.pair(4711);
		List<ITokenReader> readers = new TokenManager(RuntimeEnvironment.getApplication()).getAvailableTokenReaders();
		assertEquals(1, readers.size());
		ITokenReader reader = readers.get(0);
		CountDownLatch connected = new CountDownLatch(1);
		ITokenReaderStateChangeListener listener = new ITokenReaderStateChangeListener() {
			@Override
			public void onConnected(ITokenReader tokenReader) {
				connected.countDown();
			}

			@Override
			public void onDisconnected(ITokenReader tokenReader) {
			}
		};
		reader.registerTokenReaderStateChangeListener(listener);
		try {
			reader.connect(true);
			// onConnected is awaited, for at most five seconds, because connect alone does not
			// show the link is up.
			assertTrue(connected.await(5, TimeUnit.SECONDS));

			assertEquals("cgToken4711", reader.getName());
			assertEquals("1.4", reader.getFirmwareVersion());
			assertEquals("2.1", reader.getHardwareVersion());
			// A delta of 0 requires exactly 0.5.
			assertEquals(0.5, reader.getBatteryLevel(), 0);
			assertEquals("4711", reader.getSerial());

			assertArrayEquals(CgToken.ATR, reader.getToken().powerSecureElementOn());
			assertTrue(reader.getToken().setCommunicationProtocol((byte) 0));
			assertTrue(reader.getToken().setCommunicationProtocol((byte) 1));
			// Protocols 0 and 1 are taken. Protocol 2 throws InvalidParameterException instead of
			// returning false.
			assertThrows(InvalidParameterException.class, () -> reader.getToken().setCommunicationProtocol((byte) 2));

			reader.powerOff();
			// powerOff must shut out the token's calls: the same protocol that worked above now
			// throws.
			assertThrows(InternalErrorException.class, () -> reader.getToken().setCommunicationProtocol((byte) 1));
		} finally {
			reader.unregisterTokenReaderStateChangeListener(listener);
		}
	}

	@Test(timeout = 30000)
	public void aListenerLeavingInItsCallbackAFailedWriteAndALinkDropLeaveTheReaderWorking() throws Exception {
		CgToken token = CgToken.pair(4711);
		// a bonded device that is no token and whose name is not known
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(adapter.getRemoteDevice("12:34:56:78:9A:BC"));
		shadowOf(adapter).setBondedDevices(bonded);
		List<ITokenReader> readers = new TokenManager(RuntimeEnvironment.getApplication()).getAvailableTokenReaders();
		// The unknown bonded device must not become a second reader.
		assertEquals(1, readers.size());
		ITokenReader reader = readers.get(0);
		// Semaphores are used because onConnected is expected twice: at the first connect and
		// again after the drop.
		Semaphore connected = new Semaphore(0);
		Semaphore disconnected = new Semaphore(0);
		ITokenReaderStateChangeListener leaving = new ITokenReaderStateChangeListener() {
			@Override
			public void onConnected(ITokenReader tokenReader) {
				// Leaving from inside the callback must not stop onConnected from reaching
				// staying, nor break later calls.
				tokenReader.unregisterTokenReaderStateChangeListener(this);
			}

			@Override
			public void onDisconnected(ITokenReader tokenReader) {
			}
		};
		ITokenReaderStateChangeListener staying = new ITokenReaderStateChangeListener() {
			@Override
			public void onConnected(ITokenReader tokenReader) {
				connected.release();
			}

			@Override
			public void onDisconnected(ITokenReader tokenReader) {
				disconnected.release();
			}
		};
		reader.registerTokenReaderStateChangeListener(leaving);
		reader.registerTokenReaderStateChangeListener(staying);
		try {
			reader.connect(true);
			assertTrue(connected.tryAcquire(5, TimeUnit.SECONDS));

			// The first GATT the shadow recorded for the token's device is the reader's link.
			BluetoothGatt gatt = shadowOf(token.getDevice()).getBluetoothGatts().get(0);
			shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
			// While writes fail, getSerial's request cannot reach the token, and the failure
			// surfaces as TokenReaderConnectionException.
			assertThrows(TokenReaderConnectionException.class, reader::getSerial);
			// Writes succeed again before the drop, so the reconnect and the last getSerial are
			// not hit by the failure.
			shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);

			// the link drops with status 133 (GATT_ERROR)
			shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
			// Calling the GATT callback by hand plays out the drop. The reader must report it and
			// then connect again with no call from the test.
			assertTrue(disconnected.tryAcquire(5, TimeUnit.SECONDS));
			// The second permit comes from that reconnect; the first was taken at the start.
			assertTrue(connected.tryAcquire(5, TimeUnit.SECONDS));
			assertEquals("4711", reader.getSerial());
		} finally {
			reader.unregisterTokenReaderStateChangeListener(leaving);
			reader.unregisterTokenReaderStateChangeListener(staying);
		}
	}
}
