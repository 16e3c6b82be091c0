/*
 * Maps each local socket name to a socket file. accept gives the accepted channel to the new
 * LocalSocket's ShadowLocalSocket, which then does all the reading and writing.
 */
package com.teltemex.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Host shadow of android.net.LocalServerSocket, which Robolectric lacks: a real Unix domain socket
 * server. Android's abstract socket name becomes the file of that name in a folder of this JVM's
 * own under the temp folder (socketPath), so that runs on one machine do not meet; as with an
 * abstract name, a name in use fails to bind and close frees it. Only the members the app calls.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

	private ServerSocketChannel server;
	private Path path;

	/**
	 * The host path of the local socket of that name, where a client connects
	 */
	public static Path socketPath(String name) {
		return Paths.get(System.getProperty("java.io.tmpdir"), "localsockets-" + ProcessHandle.current().pid(), name);
	}

	@Implementation
	protected void __constructor__(String name) throws IOException {
		path = socketPath(name);
		Files.createDirectories(path.getParent()).toFile().deleteOnExit();
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(path));
	}

	@Implementation
	protected LocalSocket accept() throws IOException {
		LocalSocket socket = new LocalSocket();
		((ShadowLocalSocket) Shadow.extract(socket)).channel = server.accept();
		return socket;
	}

	@Implementation
	protected void close() throws IOException {
		server.close();
		Files.deleteIfExists(path);
	}
}
