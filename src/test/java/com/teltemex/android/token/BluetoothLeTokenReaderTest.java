package com.teltemex.android.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.teltemex.stubs.CgToken;
import com.teltemex.android.token.exceptions.InternalErrorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTokenReaderTest {

	@Test(timeout = 30000)
	public void theReadersOwnCallsReachTheToken() throws Exception {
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
			assertTrue(connected.await(5, TimeUnit.SECONDS));

			assertEquals("cgToken4711", reader.getName());
			assertEquals("1.4", reader.getFirmwareVersion());
			assertEquals("2.1", reader.getHardwareVersion());
			assertEquals(0.5, reader.getBatteryLevel(), 0);
			assertEquals("4711", reader.getSerial());

			assertArrayEquals(CgToken.ATR, reader.getToken().powerSecureElementOn());
			assertTrue(reader.getToken().setCommunicationProtocol((byte) 0));
			assertTrue(reader.getToken().setCommunicationProtocol((byte) 1));
			assertThrows(InvalidParameterException.class, () -> reader.getToken().setCommunicationProtocol((byte) 2));

			reader.powerOff();
			assertThrows(InternalErrorException.class, () -> reader.getToken().setCommunicationProtocol((byte) 1));
		} finally {
			reader.unregisterTokenReaderStateChangeListener(listener);
		}
	}
}
