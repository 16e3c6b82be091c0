/*
 * Each stream call goes straight to the channel that ShadowLocalServerSocket.accept set, with no
 * buffering. A read returns what is available, or -1 at end.
 */
package com.teltemex.stubs;

import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Host shadow of android.net.LocalSocket, which Robolectric lacks: a connection that
 * ShadowLocalServerSocket accepted, on a real Unix domain socket. Its streams read and write the
 * socket directly, so one thread can read while another writes. Only the members the app calls.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

	SocketChannel channel;

	@Implementation
	protected InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
			}
		};
	}

	@Implementation
	protected void close() throws IOException {
		channel.close();
	}
}
