/*
 * Drives the token's IFD socket from tests: call checks the call name and argument count against
 * CALLS and ARGUMENTS, then writes id, version, Lun 0 and the arguments with DataOutputStream.
 * send frames that payload, writes all of it, and reads the framed reply on a daemon pool thread
 * while the caller waits. Replies are matched to requests by order alone. A timeout or interrupt
 * closes the channel, so the driver cannot be used again. Reply takes the status from bytes 4 to 8
 * and the output length from bytes 8 to 12.
 */
package com.teltemex.stubs;

import com.teltemex.android.cryptoservice.token.ifd.Status;
import com.teltemex.android.cryptoservice.token.ifd.Tags;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the PC/SC daemon's IFD driver of the token (part of the native daemon): a client
 * of the local socket cgTokenIFD, reached as the host Unix socket that ShadowLocalServerSocket
 * binds. It frames each request as IpcHandlerServer reads it ("IPCMessage", int length,
 * payload) and encodes the calls as IfdHandler decodes them: short call id, short version,
 * int Lun, then the call's arguments. A reply is int code, int status and, for calls with
 * output, int length and the bytes; like a driver it gives up on a reply after 10 seconds.
 */
public final class IfdDriver implements Closeable {

	/** The calls, in the order of their ids */
	public static final List<String> CALLS = Arrays.asList("CloseChannel", "Control", "CreateChannel",
			"CreateChannelByName", "GetCapabilities", "ICCPresence", "PowerICC", "SetCapabilities",
			"SetProtocolParameters", "TransmitToICC");

	/** The arguments after Lun of each call: i int, s short, U string, B int length and bytes */
	private static final String[] ARGUMENTS = { "", "iB", "i", "U", "i", "", "i", "iB", "issss", "B" };

	private static final byte[] IDENTIFIER = "IPCMessage".getBytes();
	private static final ExecutorService READER = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "IFD driver");
		thread.setDaemon(true);
		return thread;
	});

	private final SocketChannel channel;

	public IfdDriver(String socketName) throws IOException {
		channel = SocketChannel.open(UnixDomainSocketAddress.of(ShadowLocalServerSocket.socketPath(socketName)));
	}

	/**
	 * Sends one call of version 0 on Lun 0; its arguments as text: numbers (decimal or 0x hex)
	 * or the names of Tags and Status constants, hex for bytes, the name for CreateChannelByName.
	 */
	public Reply call(String call, String... args) throws IOException {
		return call(0, call, args);
	}

	public Reply call(int version, String call, String... args) throws IOException {
		int id = CALLS.indexOf(call);
		if (id < 0 || args.length != ARGUMENTS[id].length()) {
			throw new IllegalArgumentException(call + " takes " + (id < 0 ? "?" : ARGUMENTS[id].length()) + " arguments");
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		out.writeShort(id);
		out.writeShort(version);
		out.writeInt(0);
		for (int i = 0; i < args.length; i++) {
			switch (ARGUMENTS[id].charAt(i)) {
			case 'i':
				out.writeInt(number(args[i]));
				break;
			case 's':
				out.writeShort(number(args[i]));
				break;
			case 'U':
				out.writeUTF(args[i]);
				break;
			default:
				byte[] bytes = HexFormat.of().parseHex(args[i]);
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
		return new Reply(send(payload.toByteArray()));
	}

	/** Sends one framed request and returns the payload of the framed reply */
	private byte[] send(byte[] payload) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(IDENTIFIER.length + 4 + payload.length);
		frame.put(IDENTIFIER).putInt(payload.length).put(payload).flip();
		while (frame.hasRemaining()) {
			channel.write(frame);
		}
		Future<byte[]> reply = READER.submit(() -> {
			ByteBuffer head = read(IDENTIFIER.length + 4);
			if (!Arrays.equals(Arrays.copyOf(head.array(), IDENTIFIER.length), IDENTIFIER)) {
				throw new IOException("not an IPC message");
			}
			return read(head.getInt(IDENTIFIER.length)).array();
		});
		try {
			return reply.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		} catch (InterruptedException | TimeoutException e) {
			channel.close();
			throw new IOException("no reply", e);
		}
	}

	private ByteBuffer read(int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) {
				throw new EOFException("connection closed");
			}
		}
		return buffer;
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	private static int number(String text) {
		for (Class<?> constants : new Class<?>[] { Tags.class, Status.class }) {
			try {
				return constants.getField(text).getInt(null);
			} catch (ReflectiveOperationException e) {
				// not a name of these
			}
		}
		return Integer.decode(text);
	}

	/** A decoded reply: status (-1 for an empty reply) and output bytes (empty if none) */
	public static final class Reply {
		public final int status;
		public final byte[] data;

		Reply(byte[] payload) {
			ByteBuffer in = ByteBuffer.wrap(payload);
			status = payload.length < 8 ? -1 : in.getInt(4);
			data = payload.length < 12 ? new byte[0] : Arrays.copyOfRange(payload, 12, 12 + in.getInt(8));
		}

		@Override
		public String toString() {
			String text = "empty reply";
			for (Field field : Status.class.getFields()) {
				try {
					if (status >= 0 && field.getInt(null) == status) {
						text = field.getName();
						break;
					}
				} catch (IllegalAccessException e) {
					// public constants
				}
			}
			StringBuilder out = new StringBuilder(text);
			for (byte b : data) {
				out.append(String.format(" %02X", b));
			}
			return out.toString();
		}
	}
}
