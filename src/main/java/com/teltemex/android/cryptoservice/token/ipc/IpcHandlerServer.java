/*
 * Runs a local-socket server that accepts clients on a background thread and serves each
 * connection on its own pooled thread. Each request is framed as the IDENTIFIER bytes, then a
 * four-byte big-endian length, then the payload. The payload goes to the IpcListener's onInvoke,
 * and the result is written back in the same frame, with length 0 when it is null. The volatile
 * running flag is set before the accept loop starts and cleared by close(). It is shared by all
 * threads and ends their loops between messages, and listener callbacks run on the pool threads.
 */
package com.teltemex.android.cryptoservice.token.ipc;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SocketServer as abstraction of LocalServerSocket so we don't need to take care about opening and maintaining the
 * server threads.
 * 
 */
public class IpcHandlerServer {
    private static final String LOG_TAG = "IpcHandlerServer";

    /**
     * A cached pool adds threads as tasks arrive: the accept loop takes one and every accepted
     * connection adds a reader, so the thread count follows the number of open clients.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private final IpcListener listener;
    private final LocalServerSocket server;
    private final AcceptThread acceptThread;

    /**
     * Constructor
     * 
     * @param socketName
     *            Name of the socket on which the server will be started.
     * @param listener
     *            Reference to the object that will be invoked with incoming data.
     * @throws IOException
     *             Can be thrown by LocalServerSocket constructor.
     */
    public IpcHandlerServer(final String socketName, final IpcListener listener) throws IOException {
        this.listener = listener;
        server = new LocalServerSocket(socketName);
        // Instance field initializers, including running = false declared further down, run before
        // this constructor body, so this true value stands; it must be set before execute or the
        // accept loop would end at once.
        running = true;
        acceptThread = new AcceptThread();
        threadPool.execute(acceptThread);
    }

    /**
     * Method will be called by onInvoke functions of the reader threads.
     * 
     * @param socket
     *            The LocalSocket on which thread calls this method.
     * @param data
     *            The incoming data.
     * @return If answer is needed the returned value will be send back to the client.
     */
    protected byte[] callOnInvoke(final LocalSocket socket, byte[] data) {
        // With a null listener every request is answered with an empty frame, since the reader
        // writes length 0 for a null result.
        return (listener != null) ? listener.onInvoke(socket, data) : null;
    }

    /**
     * Method will be called by onError functions of the reader threads.
     * 
     * @param socket
     *            The LocalSocket on which thread calls this method.
     * @param err
     *            Description of the error.
     */
    protected void callOnError(LocalSocket socket, String err) {
        android.util.Log.d(LOG_TAG, "callOnError " + err);
        if (listener != null) {
            listener.onError(socket, err);
        }
    }

    /**
     * Method will be called by onSocketClosed functions of the reader threads.
     * 
     * @param socket
     *            The LocalSocket on which thread calls this method.
     */
    protected void callOnSocketClosed(LocalSocket socket) {
        android.util.Log.d(LOG_TAG, "callOnSocketClosed");
        if (listener != null) {
            listener.onSocketClosed(socket);
        }
    }

    /**
     * Method will be called from the AcceptThread functions accepting new threads.
     * 
     * @param socket
     *            The LocalSocket that has been accepted.
     */
    protected void callOnAccepted(LocalSocket socket) {
        android.util.Log.d(LOG_TAG, "callOnAccepted");
        if (listener != null) {
            listener.onAccepted(socket);
        }
    }

    /**
     * Stops the server. Close all open connections.
     * 
     * @throws IOException
     *             If something goes wrong while closing threads, sockets or server.
     */
    public void close() throws IOException {
        // Clearing the flag first means readers stop after their current message and the accept
        // loop takes no further client. Only the reader held by the accept loop is closed here;
        // other readers end when a read fails or their loop sees the flag.
        running = false;
        if (acceptThread != null) {
            acceptThread.close();
        }
        server.close();
    }

    private class ReaderThread implements Runnable {
        private LocalSocket socket;

        public ReaderThread(final LocalSocket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                // Both streams are created once per connection and reused for every request on it,
                // so messages on one socket are handled strictly one after another.
                DataInputStream dis = new DataInputStream(socket.getInputStream());
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

                while (running) {
                    // Wait for incoming data
                    byte[] identifier = new byte[IpcHandlerServer.IDENTIFIER.length];
                    // readFully blocks until every identifier byte has arrived, or throws
                    // EOFException when the client disconnects, which the catch below turns into
                    // an ordinary close.
                    dis.readFully(identifier);
                    // A wrong marker means the stream is out of step and the next frame cannot be
                    // found, so the connection is dropped rather than resynchronised.
                    if (!Arrays.equals(IDENTIFIER, identifier)) {
                        callOnError(socket, "Invalid identifier " + new String(identifier));
                        // if we have problems with reading we will close socket
                        socket.close();
                        break;
                    }

                    // Read the following bytes
                    int payloadLength = dis.readInt();
                    // The length is read as a big-endian int; a negative value throws inside
                    // readPayload and ends the connection through the catch below.
                    byte data[] = readPayload(dis, payloadLength);

                    // Call the onInvoke method with the received data
                    // If the return value isn't null we will send it
                    byte[] ret = callOnInvoke(socket, data);
                    // Write identifier to indicate that next bytes are the
                    // payload
                    dos.write(IDENTIFIER);
                    // The reply frame is written even for a null result, so each request gets
                    // exactly one reply and the client can read in lockstep.
                    if (ret != null) {
                        dos.writeInt(ret.length);
                        dos.write(ret);
                    } else {
                        dos.writeInt(0); // Write length of 0 to send empty package to client
                    }
                    dos.flush();
                }

                // after stopping close the socket
                socket.close();
            } catch (Exception e) {
                // Connection errors end the reader silently; its socket is closed all the same
                try {
                    // socket is null here when close() has already run on this reader.
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException closeError) {
                    // Empty catch
                }
            }

            // reached once the loop has ended, normally or by an exception
            callOnSocketClosed(socket);
        }

        /**
         * Reads exactly length bytes in chunks of at most 8192. For length 20000 the reads ask for
         * 8192, 8192 and then 3616 bytes, and the loop repeats when read returns fewer. Length 0
         * skips the loop and returns an empty array, and a stream that ends early throws
         * EOFException.
         */
        private byte[] readPayload(final DataInputStream dis, final int length) throws IOException {
            if (length < 0) {
                throw new IOException("Invalid payload length " + length);
            }
            final byte[] buffer = new byte[8192];
            // Capping the initial capacity keeps a large declared length from being allocated
            // before its bytes actually arrive.
            final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
            int remaining = length;
            while (remaining > 0) {
                final int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
                if (n < 0) {
                    throw new EOFException();
                }
                out.write(buffer, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }

        /**
         * Reports the close to the listener before closing the socket, and clears the field in
         * every case so later code sees null.
         */
        public void close() {
            try {
                callOnSocketClosed(socket);
                socket.close();
            } catch (IOException e) {
                // Empty catch
            } finally {
                socket = null;
            }
        }
    }

    private class AcceptThread implements Runnable {
        /**
         * Holds only the most recently accepted reader; each new connection replaces it.
         */
        private ReaderThread readerThread;

        @Override
        public void run() {
            try {
                while (running) {
                    // accept blocks until a client connects; an IOException from it ends the loop.
                    LocalSocket localSocket = server.accept();
                    // The listener hears of the connection before its reader is started, so
                    // onAccepted always precedes any onInvoke for that socket.
                    callOnAccepted(localSocket);
                    readerThread = new ReaderThread(localSocket);
                    threadPool.execute(readerThread);
                }
            } catch (IOException e) {
                // Exceptions will be thrown on close so we will ignore them
            } finally {
                if (readerThread != null) {
                    readerThread.close();
                    readerThread = null;
                }
            }

            // A failed accept also marks the server stopped, so the remaining readers end after
            // their current message.
            running = false;
        }

        public void close() {
            running = false;
            if (readerThread != null) {
                readerThread.close();
                readerThread = null;
            }
        }
    }

    /**
     * Only onInvoke must be implemented; the other callbacks default to doing nothing. All of them
     * are called from pool threads, and onInvoke can run concurrently for different sockets.
     */
    public static abstract class IpcListener {
        public abstract byte[] onInvoke(LocalSocket socket, byte[] data);

        public void onError(LocalSocket socket, String err) {
        }

        public void onSocketClosed(LocalSocket socket) {
        }

        public void onAccepted(LocalSocket socket) {
        }
    }

    // Message marker, and this server's running state, read by its own threads
    private static final byte[] IDENTIFIER = "IPCMessage".getBytes();
    private volatile boolean running = false;
}
