/*
 * Serves the IFD handler calls over a local socket: IpcHandlerServer passes each request's bytes
 * to IpcListenerImpl.onInvoke, and handleData reads a call id and dispatches to a per-call handle
 * method that decodes the arguments, calls the wrapped IIfdHandler and encodes the reply. Requests
 * are big-endian DataInputStream fields: a short call id, a short version that must be 0, then
 * that call's ints, shorts, UTF string or length-prefixed byte array. Every reply is an int 0 and
 * the int status from the handler, followed, for calls with an output buffer, by an int length and
 * that many bytes. A malformed or truncated request or a nonzero version makes onInvoke return
 * null instead of a reply.
 */
package com.teltemex.android.cryptoservice.token.ifd;

import android.net.LocalSocket;
import android.util.Log;

import com.teltemex.android.cryptoservice.token.ifd.IIfdHandler.Out;
import com.teltemex.android.cryptoservice.token.ipc.IpcHandlerServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class in charge of unmarshalling IFDHandler data and invoking the respective
 * {@link IIfdHandler}'s methods.
 *
 */
public class IfdHandler {

	/**
	 * Helper class indicating a unsupported version of the protocol implemented
	 */
	private static class VersionUnsupportedException extends Exception {
		private static final long serialVersionUID = -8731503877188930488L;

		public VersionUnsupportedException() {
			super("Unsupported version");
		}
	}

	/**
	 * Callback class receiving {@link IpcHandlerServer} callbacks
	 */
	private class IpcListenerImpl extends IpcHandlerServer.IpcListener {

		/**
		 * The socket is not used; the reply depends only on the request bytes, and any IOException
		 * (an EOFException from a truncated request included) or VersionUnsupportedException ends
		 * in null.
		 */
		@Override
		public byte[] onInvoke(final LocalSocket socket, final byte[] data) {
			try {
				return handleData(data);
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final VersionUnsupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Ordinal order is the wire encoding: the call id indexes values(), so CALLID_IFDHCloseChannel
	 * is 0 and CALLID_IFDHTransmitToICC is 9, and reordering or inserting entries changes which
	 * call each id selects.
	 */
	private enum IfdCallIds {
		CALLID_IFDHCloseChannel,
		CALLID_IFDHControl,
		CALLID_IFDHCreateChannel,
		CALLID_IFDHCreateChannelByName,
		CALLID_IFDHGetCapabilities,
		CALLID_IFDHICCPresence,
		CALLID_IFDHPowerICC,
		CALLID_IFDHSetCapabilities,
		CALLID_IFDHSetProtocolParameters,
		CALLID_IFDHTransmitToICC
	}

	private static final String TAG = "IfdHandler";

    private final IpcHandlerServer ipc;

	private final IIfdHandler ifd;

	/**
	 * The IPC server is opened on tokenSocketPath during construction; an IOException from it
	 * propagates out of the constructor.
	 */
	public IfdHandler(final String tokenSocketPath, final IIfdHandler ifdHandler)
			throws IOException {
		ipc = new IpcHandlerServer(tokenSocketPath, new IpcListenerImpl());
		ifd = ifdHandler;
	}

	/**
	 * Closes only the IPC server; the wrapped IIfdHandler is not told.
	 */
	public void close() throws IOException {
		ipc.close();
	}

	/**
	 * Method in charge of unmarshalling data received from the communication
	 * channel and consequently invoking the respective {@link IIfdHandler}
	 * implementation.
	 */
	private byte[] handleData(final byte[] data) throws IOException,
			VersionUnsupportedException {

		// Each read is big-endian, and a request shorter than the field being read throws
		// EOFException, which onInvoke turns into null.
		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));    // TODO Why not a ByteBuffer?
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);

		try {
			// Get the requested functionality; an id outside the calls is a malformed request
			final short callId = dis.readShort();
			if (callId < 0 || callId >= IfdCallIds.values().length)
				throw new IOException("Invalid call id: " + callId);
			// For example, id 6 selects CALLID_IFDHPowerICC.
			final IfdCallIds func = IfdCallIds.values()[callId];

            switch (func) {

            case CALLID_IFDHCloseChannel:
                Log.d(TAG, "CALLID_IFDHCloseChannel");
                handleCloseChannel(dos, dis);
                break;

            case CALLID_IFDHControl:
                Log.d(TAG, "CALLID_IFDHControl");
                handleControl(dos, dis);
                break;

            case CALLID_IFDHCreateChannel:
                Log.d(TAG, "CALLID_IFDHCreateChannel");
                handleCreateChannel(dos, dis);
                break;

            case CALLID_IFDHCreateChannelByName:
                Log.d(TAG, "CALLID_IFDHCreateChannelByName");
                handleCreateChannelByName(dos, dis);
                break;

            case CALLID_IFDHGetCapabilities:
                Log.d(TAG, "CALLID_IFDHGetCapabilities");
                handleGetCapabilities(dos, dis);
                break;

            case CALLID_IFDHICCPresence:
				handleICCPresence(dos, dis);
                break;

            case CALLID_IFDHPowerICC:
                Log.d(TAG, "CALLID_IFDHPowerICC");
                handlePowerICC(dos, dis);
                break;

            case CALLID_IFDHSetCapabilities:
                Log.d(TAG, "CALLID_IFDHSetCapabilities");
                handleSetCapabilities(dos, dis);
                break;

            case CALLID_IFDHSetProtocolParameters:
                Log.d(TAG, "CALLID_IFDHSetProtocolParameters");
                handleSetProtocolParameters(dos, dis);
                break;

            case CALLID_IFDHTransmitToICC:
                Log.d(TAG, "CALLID_IFDHTransmitToICC");
                handleTransmitToICC(dos, dis);
                break;

            default:
                break;
		}

		// Reached only when the handler returned normally; request bytes left unread after its
		// fields are ignored.
		bos.flush();
		return bos.toByteArray();

		} finally {
		// Closing runs on both the normal and the exception path; close failures are only printed,
		// so they replace neither the reply nor the original exception.
		try {
		dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
		dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}

	}

	private void handleTransmitToICC(final DataOutputStream dos,
			final DataInputStream dis) throws IOException,
			VersionUnsupportedException {

		// The version short follows the call id in every request, and only 0 is accepted.
		final int version = dis.readShort();
		if (version != 0)
			throw new VersionUnsupportedException();

		final int Lun = dis.readInt();
		final int transmitBufferLength = dis.readInt();
		// Checking against the remaining bytes before allocating makes a negative or oversized
		// length fail as an IOException; for example, a length of 300 with 200 bytes left is
		// rejected.
		checkLength(dis, transmitBufferLength);
		final byte[] transmitBuffer = new byte[transmitBufferLength];
		dis.read(transmitBuffer);
		// Starts null, so if the handler sets nothing, writeByteArray emits a zero length.
		final Out<byte[]> receiverBuffer = new Out<byte[]>(null);
		final int rc = ifd.TransmitToICC(Lun, transmitBuffer, receiverBuffer);

		// Pack and send response
		dos.writeInt(0); // code
		// The reply is int 0 and the status, then the length-prefixed response APDU.
		dos.writeInt(rc);
        writeByteArray(dos, receiverBuffer);

	}

	private void handleSetProtocolParameters(final DataOutputStream dos,
			final DataInputStream dis) throws IOException,
			VersionUnsupportedException {

		final int version = dis.readShort();
		if (version != 0)
			throw new VersionUnsupportedException();

		final int Lun = dis.readInt();
		// After Lun comes an int Protocol and four shorts in the order Flags, PTS1, PTS2, PTS3,
		// which is 16 bytes following the version.
		final int Protocol = dis.readInt();
		final short Flags = dis.readShort();
		final short PTS1 = dis.readShort();
		final short PTS2 = dis.readShort();
		final short PTS3 = dis.readShort();

		final int rc = ifd.SetProtocolParameters(Lun, Protocol, Flags, PTS1,
				PTS2, PTS3);

		// Pack and send response
		dos.writeInt(0); // code
		// With no output buffer, the reply is exactly 8 bytes: int 0 followed by the status.
		dos.writeInt(rc);

	}

	private void handleSetCapabilities(final DataOutputStream dos,
			final DataInputStream dis) throws IOException,
			VersionUnsupportedException {

		final int version = dis.readShort();
		if (version != 0)
			throw new VersionUnsupportedException();

		final int Lun = dis.readInt();
		final int Tag = dis.readInt();
		final int ValueLength = dis.readInt();
		// Same bound as the transmit buffer: the value length must be non-negative and fit in the
		// bytes that remain.
		checkLength(dis, ValueLength);
		final byte[] Value = new byte[ValueLength];
		dis.read(Value);
		final int rc = ifd.SetCapabilities(Lun, Tag, Value);

		// Pack and send response
		dos.writeInt(0); // code
		dos.writeInt(rc);
	}

    private void handlePowerICC(final DataOutputStream dos,
                                       final DataInputStream dis) throws IOException, VersionUnsupportedException {

        final int version = dis.readShort();
        if (version != 0)
            throw new VersionUnsupportedException();

        final int Lun = dis.readInt();
        // Action is passed through unchecked; IfdHandlerImpl compares it with Status.IFD_POWER_UP
        // and IFD_RESET.
        final int Action = dis.readInt();
        final Out<byte[]> Atr = new Out<byte[]>(null);

        final int rc = ifd.PowerICC(Lun, Action, Atr);

        // Pack and send response
        dos.writeInt(0); // code
        dos.writeInt(rc);
        // The ATR follows the status; its length is zero when the handler never set it, as on
        // power-down or failure.
        writeByteArray(dos, Atr);

    }



	private void handleICCPresence(final DataOutputStream dos,
			final DataInputStream dis) throws IOException,
			VersionUnsupportedException {

		final int version = dis.readShort();
		if (version != 0)
			throw new VersionUnsupportedException();

		// This request carries only the Lun after the version.
		final int Lun = dis.readInt();

		final int rc = ifd.ICCPresence(Lun);

		// Pack and send response
		dos.writeInt(0); // code
		dos.writeInt(rc);

	}

	private void handleGetCapabilities(final DataOutputStream dos,
			final DataInputStream dis) throws IOException,
			VersionUnsupportedException {

		final int version = dis.readShort();
		if (version != 0)
			throw new VersionUnsupportedException();

		final int Lun = dis.readInt();
		// Tag is read as an int and compared by the handler against the Tags constants.
		final int Tag = dis.readInt();
		final Out<byte[]> Value = new Out<byte[]>(null);

		final int rc = ifd.GetCapabilities(Lun, Tag, Value);

		// Pack and send response
		dos.writeInt(0); // code
		dos.writeInt(rc);
		// The value is length-prefixed; its length is zero for an unknown tag or for an IFD_ATR
		// query with no reader.
		writeByteArray(dos, Value);

	}

	private void handleCreateChannelByName(final DataOutputStream dos,
			final DataInputStream dis) throws IOException,
			VersionUnsupportedException {

		final int version = dis.readShort();
		if (version != 0)
			throw new VersionUnsupportedException();

		final int Lun = dis.readInt();
		// readUTF expects a two-byte length followed by modified UTF-8, the format
		// DataOutputStream.writeUTF produces.
		final String DeviceName = dis.readUTF();

		final int rc = ifd.CreateChannelByName(Lun, DeviceName);

		// Pack and send response
		dos.writeInt(0); // code
		dos.writeInt(rc);

	}

	private void handleCreateChannel(final DataOutputStream dos,
			final DataInputStream dis) throws IOException,
			VersionUnsupportedException {

		final int version = dis.readShort();
		if (version != 0)
			throw new VersionUnsupportedException();

		final int Lun = dis.readInt();
		// Channel is read and passed through as given.
		final int Channel = dis.readInt();

		final int rc = ifd.CreateChannel(Lun, Channel);

		// Pack and send response
		dos.writeInt(0); // code
		dos.writeInt(rc);

	}

	private void handleControl(final DataOutputStream dos,
			final DataInputStream dis) throws IOException,
			VersionUnsupportedException {

		final int version = dis.readShort();
		if (version != 0)
			throw new VersionUnsupportedException();

		final int Lun = dis.readInt();
		final int ControlCode = dis.readInt();
		final int TxBufferLength = dis.readInt();
		// The transmit buffer length gets the same non-negative, within-remaining-bytes check.
		checkLength(dis, TxBufferLength);
		final byte[] TxBuffer = new byte[TxBufferLength];
		dis.read(TxBuffer);
		final Out<byte[]> RxBuffer = new Out<byte[]>(null);

		final int rc = ifd.Control(Lun, ControlCode, TxBuffer, RxBuffer);

		// Pack and send response
		dos.writeInt(0); // code
		dos.writeInt(rc);
		// The control response is length-prefixed like the other output buffers.
		writeByteArray(dos, RxBuffer);

	}

	private void handleCloseChannel(final DataOutputStream dos,
			final DataInputStream dis) throws IOException,
			VersionUnsupportedException {

		final int version = dis.readShort();
		if (version != 0)
			throw new VersionUnsupportedException();

		// This request carries only the Lun after the version.
		final int Lun = dis.readInt();

		final int rc = ifd.CloseChannel(Lun);

		// Pack and send response
		dos.writeInt(0); // code
		dos.writeInt(rc);

	}


	/**
	 * Helper method - Verifies that a length read from the input stream is
	 * not negative and does not exceed the remaining data.
	 */
	private void checkLength(final DataInputStream dis, final int length)
			throws IOException {
		// available() on the ByteArrayInputStream is the number of unread request bytes, so this
		// bounds the length by what remains.
		if (length < 0 || length > dis.available())
			throw new IOException("Invalid length: " + length);
	}

	/**
	 * Helper method - Writes to output stream the size of an array of bytes
	 * followed by the data.
	 */
	private void writeByteArray(final DataOutputStream dos,
			final Out<byte[]> outValue) throws IOException {
		// A null output is encoded like an empty array, as a single int 0 with no data; a 3-byte
		// value writes 00 00 00 03 and then its three bytes.
		if (outValue.get() != null) {
			dos.writeInt(outValue.get().length);
			dos.write(outValue.get());
		} else
			dos.writeInt(0);
	}

}
