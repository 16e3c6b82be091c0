package com.teltemex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.teltemex.net.bluetooth.SapMessage;
import com.teltemex.net.bluetooth.SapMessageException;
import com.teltemex.net.bluetooth.SapMessageFactory;
import com.teltemex.net.bluetooth.SapMessageType;
import com.teltemex.net.bluetooth.SapParameterException;
import com.teltemex.net.bluetooth.SapParameterType;
import com.teltemex.net.bluetooth.SapSpecialParameterType;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the cgToken, a Bluetooth LE card reader holding one card: a GATT device on
 * Robolectric's Bluetooth shadows. pair() bonds it to the default adapter as cgToken<serial> at
 * 00:17:E9:..; when the app connects it, it offers the token service of BluetoothLeTokenReader,
 * takes the SAP requests written in chunks to the input characteristic (a write shorter than 20
 * bytes ends one) and answers each from its own state (SAP connection, card power, transport
 * the card's selected application) by notifications on the output characteristic.
 * Replies of the chained types (CONNECT_RESP, TRANSFER_APDU_RESP, TRANSFER_ATR_RESP) longer than
 * 12 bytes go in notifications of 19 bytes, as BluetoothTokenHelper.getExpectedResponseLength
 * counts them. The card answers SELECT by name of its application and GET DATA of its data
 * objects. All callbacks reach the app from the token's own thread, as from a Bluetooth stack.
 */
public final class CgToken {

	private static final UUID TOKEN_SERVICE = UUID.fromString("77c2daa3-44da-45dc-b476-7495ea5c9842");
	private static final UUID SAP_INPUT = UUID.fromString("71E11650-718E-4FB2-B0B8-4E71A78AB88F");
	private static final UUID SAP_OUTPUT = UUID.fromString("18EA75F5-F9A1-41CA-9958-F5959C903C2F");
	private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int CHUNK = 20;
	private static final int NOTIFICATION = 19;
	/** the largest SAP message the token handles, and the least it accepts from a client */
	private static final int MAX_MESSAGE_SIZE = 0x0118;

	/** ATR: T=0 and T=1, historical bytes "cgToken1", check byte */
	public static final byte[] ATR = { 0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0x63, 0x67, 0x54, 0x6F, 0x6B, 0x65, 0x6E, 0x31, 0x67 };
	/** the card's one application */
	public static final byte[] AID = { (byte) 0xF0, 0x63, 0x67, 0x54, 0x6F, 0x6B, 0x65, 0x6E };

	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "cgToken radio");
		thread.setDaemon(true);
		return thread;
	});
	private final BluetoothDevice device;
	private final int serial;
	private final byte[] firmware = { 1, 4 };
	private final byte[] hardware = { 2, 1 };
	private final byte battery = 0x70;
	/** the application's data objects by tag */
	private final Map<Integer, byte[]> dataObjects = new HashMap<>();

	private boolean sapConnected;
	private boolean cardPowered;
	private boolean applicationSelected;

	private CgToken(BluetoothDevice device, int serial) {
		this.device = device;
		this.serial = serial;
		dataObjects.put(0x5F20, "CGTOKEN/HOLDER".getBytes());
		dataObjects.put(0x0045, new byte[] { (byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial });
	}

	/** Makes a token with that serial number and bonds it to the default adapter */
	public static CgToken pair(int serial) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		CgToken token = new CgToken(adapter.getRemoteDevice(String.format("00:17:E9:%02X:%02X:%02X",
				serial >> 16 & 0xFF, serial >> 8 & 0xFF, serial & 0xFF)), serial);
		ShadowBluetoothDevice shadow = shadowOf(token.device);
		shadow.setName("cgToken" + serial);
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		shadow.setGattConnectionInterceptor(token::connecting);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(token.device);
		shadowOf(adapter).setBondedDevices(bonded);
		return token;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/** A GATT connection the app opens: gets the token's service and comes up after a moment */
	private void connecting(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattCallback app = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(TOKEN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic input = new BluetoothGattCharacteristic(SAP_INPUT,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic output = new BluetoothGattCharacteristic(SAP_OUTPUT,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		output.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(input);
		service.addCharacteristic(output);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(output);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		boolean[] notifying = { false };
		// what the app does on the link is seen here and reaches the app from the radio thread
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				radio.execute(() -> app.onConnectionStateChange(g, status, state));
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				radio.execute(() -> app.onServicesDiscovered(g, status));
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				radio.execute(() -> {
					notifying[0] = enable;
					app.onDescriptorWrite(g, descriptor, status);
				});
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				byte[] chunk = characteristic.getValue().clone();
				radio.execute(() -> {
					app.onCharacteristicWrite(g, characteristic, status);
					request.writeBytes(chunk);
					if (chunk.length < CHUNK) {
						byte[] message = request.toByteArray();
						request.reset();
						for (byte[] reply : answer(message)) {
							boolean chained = reply.length > 12 && (reply[0] == SapMessageType.CONNECT_RESP
									|| reply[0] == SapMessageType.TRANSFER_APDU_RESP || reply[0] == SapMessageType.TRANSFER_ATR_RESP);
							for (int at = 0; notifying[0] && at < reply.length; at += chained ? NOTIFICATION : reply.length) {
								output.setValue(Arrays.copyOfRange(reply, at, Math.min(reply.length, at + (chained ? NOTIFICATION : reply.length))));
								app.onCharacteristicChanged(g, output);
							}
						}
					}
				});
			}
		});
		radio.schedule(gatt::connect, 50, TimeUnit.MILLISECONDS);
	}

	/** The replies of the token to one SAP request */
	private List<byte[]> answer(byte[] raw) {
		try {
			SapMessage request = SapMessageFactory.convert(raw);
			switch (request.getType()) {
			case SapMessageType.CONNECT_REQ:
				byte[] size = request.getParameter(SapParameterType.MAX_MESSAGE_SIZE).getPayload();
				if (((size[0] & 0xFF) << 8 | size[1] & 0xFF) < MAX_MESSAGE_SIZE) {
					return List.of(message(SapMessageType.CONNECT_RESP, parameter(SapParameterType.CONNECTION_STATUS, 0x02),
							parameter(SapParameterType.MAX_MESSAGE_SIZE, MAX_MESSAGE_SIZE >> 8, MAX_MESSAGE_SIZE & 0xFF)));
				}
				sapConnected = true;
				applicationSelected = false;
				// a powered card is reset for the new client, an unpowered one is not accessible
				return List.of(message(SapMessageType.CONNECT_RESP, parameter(SapParameterType.CONNECTION_STATUS, 0x00)),
						message(SapMessageType.STATUS_IND, parameter(SapParameterType.STATUS_CHANGE, cardPowered ? 0x01 : 0x02)));
			case SapMessageType.DISCONNECT_REQ:
				sapConnected = false;
				cardPowered = false;
				return List.of(message(SapMessageType.DISCONNECT_RESP));
			case SapMessageType.TRANSFER_CARD_READER_STATUS_REQ:
				return List.of(readerStatus(request.getParameter(SapParameterType.SPECIAL_REQUEST).getPayload()[0]));
			}
			if (!sapConnected) {
				return List.of(message(SapMessageType.ERROR_RESP));
			}
			int result = cardPowered ? 0x00 : 0x03;
			switch (request.getType()) {
			case SapMessageType.TRANSFER_ATR_REQ:
				return List.of(cardPowered ? message(SapMessageType.TRANSFER_ATR_RESP, parameter(SapParameterType.RESULT_CODE, 0x00),
						parameter(SapParameterType.ATR, ATR)) : message(SapMessageType.TRANSFER_ATR_RESP, parameter(SapParameterType.RESULT_CODE, result)));
			case SapMessageType.TRANSFER_APDU_REQ:
				byte[] command = request.getParameter(SapParameterType.COMMAND_APDU_7816).getPayload();
				return List.of(cardPowered ? message(SapMessageType.TRANSFER_APDU_RESP, parameter(SapParameterType.RESULT_CODE, 0x00),
						parameter(SapParameterType.RESPONSE_APDU, transmit(command))) : message(SapMessageType.TRANSFER_APDU_RESP, parameter(SapParameterType.RESULT_CODE, result)));
			case SapMessageType.POWER_SIM_OFF_REQ:
				cardPowered = false;
				return List.of(message(SapMessageType.POWER_SIM_OFF_RESP, parameter(SapParameterType.RESULT_CODE, result)));
			case SapMessageType.POWER_SIM_ON_REQ:
				result = cardPowered ? 0x05 : 0x00;
				cardPowered = true;
				applicationSelected = false;
				return List.of(message(SapMessageType.POWER_SIM_ON_RESP, parameter(SapParameterType.RESULT_CODE, result)));
			case SapMessageType.SET_TRANSPORT_PROTOCOL_REQ:
				byte wanted = request.getParameter(SapParameterType.TRANSPORT_PROTOCOL).getPayload()[0];
				if (cardPowered && wanted != 0 && wanted != 1) {
					result = 0x07;
				} else if (cardPowered) {
					// the card is reset to the new protocol
					applicationSelected = false;
				}
				return List.of(message(SapMessageType.SET_TRANSPORT_PROTOCOL_RESP, parameter(SapParameterType.RESULT_CODE, result)));
			default:
				return List.of(message(SapMessageType.ERROR_RESP));
			}
		} catch (SapMessageException | SapParameterException e) {
			return List.of(message(SapMessageType.ERROR_RESP));
		}
	}

	private byte[] readerStatus(byte request) {
		switch (request) {
		case SapSpecialParameterType.REQUEST_FIRMWARE_VERSION:
			return status(parameter(SapSpecialParameterType.SW_VERSION, firmware));
		case SapSpecialParameterType.REQUEST_HARDWARE_VERSION:
			return status(parameter(SapSpecialParameterType.HW_VERSION, hardware));
		case SapSpecialParameterType.REQUEST_BATTERY_LEVEL:
			return status(parameter(SapSpecialParameterType.BATTERY_STATE, battery));
		case SapSpecialParameterType.REQUEST_SERIAL_NUMBER:
			return status(parameter(SapSpecialParameterType.SERIAL_NUMBER, serial, serial >> 8, serial >> 16, serial >> 24));
		default:
			return message(SapMessageType.TRANSFER_CARD_READER_STATUS_RESP, parameter(SapParameterType.RESULT_CODE, 0x07));
		}
	}

	private static byte[] status(byte[] value) {
		return message(SapMessageType.TRANSFER_CARD_READER_STATUS_RESP, parameter(SapParameterType.RESULT_CODE, 0x00), value);
	}

	/** The card: SELECT of its application by name, GET DATA of the application's data objects */
	private byte[] transmit(byte[] apdu) {
		if (apdu.length < 4) {
			return sw(0x6700);
		}
		if (apdu[0] != 0x00) {
			return sw(0x6E00);
		}
		if (apdu[1] == (byte) 0xA4) {
			if (apdu[2] != 0x04 || apdu.length < 5 || apdu.length < 5 + (apdu[4] & 0xFF)) {
				return sw(apdu[2] != 0x04 ? 0x6A86 : 0x6700);
			}
			if (!Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)), AID)) {
				return sw(0x6A82);
			}
			applicationSelected = true;
			ByteArrayOutputStream fci = new ByteArrayOutputStream();
			fci.write(0x6F);
			fci.write(AID.length + 2);
			fci.write(0x84);
			fci.write(AID.length);
			fci.writeBytes(AID);
			fci.writeBytes(sw(0x9000));
			return fci.toByteArray();
		}
		if (apdu[1] == (byte) 0xCA) {
			byte[] value = dataObjects.get((apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF);
			if (!applicationSelected) {
				return sw(0x6985);
			}
			if (value == null) {
				return sw(0x6A88);
			}
			byte[] response = Arrays.copyOf(value, value.length + 2);
			System.arraycopy(sw(0x9000), 0, response, value.length, 2);
			return response;
		}
		return sw(0x6D00);
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	/** A SAP parameter on the wire: type, reserved, length, payload padded to four bytes */
	private static byte[] parameter(byte type, int... payload) {
		byte[] bytes = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) {
			bytes[i] = (byte) payload[i];
		}
		return parameter(type, bytes);
	}

	private static byte[] parameter(byte type, byte... payload) {
		byte[] bytes = new byte[4 + (payload.length + 3) / 4 * 4];
		bytes[0] = type;
		bytes[2] = (byte) (payload.length >> 8);
		bytes[3] = (byte) payload.length;
		System.arraycopy(payload, 0, bytes, 4, payload.length);
		return bytes;
	}

	/** A SAP message on the wire: type, parameter count, two reserved bytes, the parameters */
	private static byte[] message(byte type, byte[]... parameters) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(type);
		bytes.write(parameters.length);
		bytes.write(0);
		bytes.write(0);
		for (byte[] parameter : parameters) {
			bytes.writeBytes(parameter);
		}
		return bytes.toByteArray();
	}
}
