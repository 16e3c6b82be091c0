/*
 * Sends SAP requests to a Bluetooth LE token over one GATT characteristic and rebuilds the token's
 * replies from notifications on another. The public getters build a request and call sendMessage.
 * sendMessage writes the bytes through writeToGatt, one write at a time, then blocks on
 * resultQueue until the GATT callback hands over a reply. The callback runs on the Bluetooth
 * thread: it enables notifications after connecting, joins chained responses, and passes each
 * finished buffer to publishBuffer. publishBuffer sends indications to statusQueue and replies to
 * resultQueue, the latter only while outstandingResult is set. connect must run first, because
 * sender and btGatt are set only by connect and the service lookup, and sending fails until both
 * exist.
 */
package com.teltemex.android.token;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;
import com.teltemex.net.bluetooth.ParameterNotFoundException;
import com.teltemex.net.bluetooth.SapMessage;
import com.teltemex.net.bluetooth.SapMessageException;
import com.teltemex.net.bluetooth.SapMessageFactory;
import com.teltemex.net.bluetooth.SapMessageResult;
import com.teltemex.net.bluetooth.SapMessageType;
import com.teltemex.net.bluetooth.SapParameter;
import com.teltemex.net.bluetooth.SapParameterException;
import com.teltemex.net.bluetooth.SapParameterFactory;
import com.teltemex.net.bluetooth.SapParameterType;
import com.teltemex.net.bluetooth.SapSpecialParameterType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * provides Bluetooth Low Energy communication specific methods
 */
class BluetoothLeTokenReader extends BluetoothTokenReader {
    private static final String TAG = "Ble Token Reader";

    /**
     * Service holding both SAP characteristics; it is looked up directly on connect, or by
     * scanning discovered services.
     */
    private static final UUID TOKEN_SERVICE = UUID.fromString("77c2daa3-44da-45dc-b476-7495ea5c9842");
    /**
     * Characteristic the token reads requests from; it becomes sender.
     */
    private static final UUID SAP_INPUT_CHARACTERISTIC = UUID.fromString("71E11650-718E-4FB2-B0B8-4E71A78AB88F");
    /**
     * Characteristic whose notifications carry the token's replies and indications.
     */
    private static final UUID SAP_OUTPUT_CHARACTERISTIC = UUID.fromString("18EA75F5-F9A1-41CA-9958-F5959C903C2F");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the token push notifications.
     */
    private static final UUID SAP_OUTPUT_DESCRIPTOR = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Disconnect status that makes the callback wait RECONNECT_DELAY before reconnecting or
     * closing.
     */
    private static final int GATT_ERROR = 0x85;
    /**
     * Messages shorter than this go out in one write; longer ones are split into pieces of this
     * size, e.g. 45 bytes become writes of 20, 20 and 5.
     */
    private static final int OUTGOING_CHUNK_THRESHOLD = 20;
    /**
     * Milliseconds.
     */
    private static final int RECONNECT_DELAY = 2000;
    /**
     * Together with SAP_MINIMAL_PARAMETER_SIZE, a first notification must exceed 4 + 8 = 12 bytes
     * before it is treated as the start of a chained reply.
     */
    private static final int SAP_MESSAGE_HEADER_SIZE = 4;
    private static final int SAP_MESSAGE_TYPE_BYTE = 0;
    private static final int SAP_MINIMAL_PARAMETER_SIZE = 8;


    /**
     * Capacity 1, so at most one reply waits; a second put blocks the callback thread until
     * receiveSAPMessage takes the first.
     */
    private final ArrayBlockingQueue<TokenResponseResult> resultQueue = new ArrayBlockingQueue<>(
            1);
    /**
     * Capacity 1; holds an indication until getStatusQueueMessage takes it.
     */
    private final ArrayBlockingQueue<SapMessage> statusQueue = new ArrayBlockingQueue<>(
            1);
    /**
     * Write handshake: onCharacteristicWrite adds one token per completed write and writeToGatt
     * takes it, so only one characteristic write is in flight at a time.
     */
    private ArrayBlockingQueue<Boolean> sendBlockingQueue;

    private BluetoothGattCharacteristic sender;
    private BluetoothGatt btGatt;
    /**
     * Passed to connectGatt and read again on each disconnect to choose between reconnecting and
     * closing.
     */
    private boolean autoReConnect = false;
    /**
     * True from the start of a send until its result is handed over; the sender sets it, the GATT
     * callback thread clears it.
     */
    private volatile boolean outstandingResult = false;

    /**
     * Private; instances come from create.
     */
    private BluetoothLeTokenReader(final Context context, final BluetoothDevice device) {
        this.context = context;
        bluetoothDevice = device;
        token = new BluetoothToken(this);
        sendBlockingQueue = new ArrayBlockingQueue<>(1);
    }

    /**
     * initializes the BluetoothLeTokenReader
     *
     * @param context
     * @param device  bluetooth device which represents the token
     */
    public static BluetoothLeTokenReader create(final Context context, final BluetoothDevice device) {
        return new BluetoothLeTokenReader(context, device);
    }

    @Override
    public String getFirmwareVersion() throws TokenReaderConnectionException, InternalErrorException {
        return getVersion(SapSpecialParameterType.REQUEST_FIRMWARE_VERSION);
    }

    @Override
    public String getHardwareVersion() throws TokenReaderConnectionException, InternalErrorException {
        return getVersion(SapSpecialParameterType.REQUEST_HARDWARE_VERSION);
    }

    /**
     * Returns 0 if creating the message or the exchange raises a SapMessageException.
     */
    @Override
    public double getBatteryLevel() throws TokenReaderConnectionException, InternalErrorException {
        double batteryLevel = 0;

        try {
            SapParameter sapParameter = SapParameterFactory.createParameter(SapParameterType.SPECIAL_REQUEST, new byte[]{SapSpecialParameterType.REQUEST_BATTERY_LEVEL});
            SapMessage sapMessage = SapMessageFactory.createMessage(SapMessageType.TRANSFER_CARD_READER_STATUS_REQ, sapParameter);
            SapMessage sapResponseMessage = sendMessage(sapMessage);
            // The first byte of the BATTERY_STATE payload is converted by the helper.
            batteryLevel = BluetoothTokenHelper
                    .calculateBatteryLevel(sapResponseMessage.getParameter(SapSpecialParameterType.BATTERY_STATE).getPayload()[0]);
        } catch (SapParameterException e) {
            throw new InternalErrorException("Unable to get batter level.", this);
        } catch (SapMessageException e) {

        }
        return batteryLevel;
    }

    @Override
    public String getSerial() throws TokenReaderConnectionException, InternalErrorException {
        // Stays null if a SapMessageException is raised.
        String serial = null;
        try {
            SapParameter sapParameter = SapParameterFactory.createParameter(SapParameterType.SPECIAL_REQUEST, new byte[]{SapSpecialParameterType.REQUEST_SERIAL_NUMBER});
            SapMessage sapMessage = SapMessageFactory.createMessage(SapMessageType.TRANSFER_CARD_READER_STATUS_REQ, sapParameter);
            SapMessage sapResponseMessage = sendMessage(sapMessage);
            serial = String.valueOf(BluetoothTokenHelper
                    .convertToSerial(sapResponseMessage.getParameter(SapSpecialParameterType.SERIAL_NUMBER).getPayload()));
        } catch (SapParameterException e) {
            throw new InternalErrorException("Unable to get serial number.", this);
        } catch (SapMessageException e) {

        }
        return serial;
    }

    @Override
    public IToken getToken() {
        return token;
    }

    /**
     * Sends DISCONNECT_REQ and waits for the reply, which is discarded.
     */
    @Override
    public void powerOff() throws TokenReaderConnectionException, InternalErrorException {
        try {
            SapMessage sapMessage = SapMessageFactory.createMessage(SapMessageType.DISCONNECT_REQ, null);
            sendMessage(sapMessage);
        } catch (SapMessageException e) {
        }
    }

    /**
     * The GATT link comes up asynchronously; readiness is reported later from onDescriptorWrite,
     * not by this method.
     */
    @Override
    public void connect(boolean autoReConnect) {
        this.autoReConnect = autoReConnect;
        btGatt = bluetoothDevice.connectGatt(context, autoReConnect, gattCallback);
    }

    /**
     * Sends POWER_SIM_OFF_REQ and closes the link only when the result code is OK or
     * CARD_POWERED_OFF; a reply of any other type returns without closing or throwing.
     */
    @Override
    public void disconnect() throws TokenReaderConnectionException {

        SapMessage sapResponseMessage;
        try {
            SapMessage sapMessage = SapMessageFactory.createMessage(SapMessageType.POWER_SIM_OFF_REQ, null);
            sapResponseMessage = sendMessage(sapMessage);
            if (sapResponseMessage.getType() == SapMessageType.POWER_SIM_OFF_RESP) {
                byte result = sapResponseMessage.getParameter(SapParameterType.RESULT_CODE).getPayload()[0];
                if (result == SapMessageResult.OK || result == SapMessageResult.CARD_POWERED_OFF) {
                    closeBluetoothConnection();
                } else {
                    throw new TokenReaderConnectionException("Could not close Bluetooth connection.", this);
                }
            }

        } catch (SapMessageException e) {
            throw new TokenReaderConnectionException("Failure when disconnecting from the token.", this);
        } catch (InternalErrorException e) {
            throw new TokenReaderConnectionException("Failure when disconnecting from the token.", this);
        } catch (ParameterNotFoundException e) {
            throw new TokenReaderConnectionException("Failure when disconnecting from the token.", this);
        }
    }

    /**
     * The first two payload bytes are printed as signed decimals, e.g. {2, 7} gives "2.7"; a
     * payload shorter than 2 bytes gives "".
     */
    private String getVersion(byte specialRequestByte) throws TokenReaderConnectionException, InternalErrorException {
        String version = "";
        SapMessage sapResponseMessage = null;
        try {
            SapParameter sapParameter = SapParameterFactory.createParameter(SapParameterType.SPECIAL_REQUEST, new byte[]{specialRequestByte});
            SapMessage sapMessage = SapMessageFactory.createMessage(SapMessageType.TRANSFER_CARD_READER_STATUS_REQ, sapParameter);
            sapResponseMessage = sendMessage(sapMessage);
        } catch (SapParameterException e) {
        } catch (SapMessageException e) {
        }
        byte[] parameterValue;

        try {
            if (specialRequestByte == SapSpecialParameterType.REQUEST_FIRMWARE_VERSION) {
                parameterValue = sapResponseMessage.getParameter(SapSpecialParameterType.SW_VERSION).getPayload();
            } else {
                parameterValue = sapResponseMessage.getParameter(SapSpecialParameterType.HW_VERSION).getPayload();
            }
        } catch (ParameterNotFoundException e) {
            throw new InternalErrorException("Unable to get version.", this);
        }

        if (parameterValue != null && parameterValue.length >= 2) {
            version = String.valueOf(parameterValue[0]) + "." + String.valueOf(parameterValue[1]);
        }
        return version;
    }

    /**
     * DISCONNECT_IND is dropped; any other indication is queued, blocking the callback thread
     * while an earlier one is still untaken.
     */
    protected void onSAPIndicationReceived(final SapMessage sapMessage) {
        if (sapMessage.getType() != SapMessageType.DISCONNECT_IND) {
            try {
                statusQueue.put(sapMessage);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    protected void onSAPMessageReceived(final TokenResponseResult result) {
        try {
            resultQueue.put(result);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Blocks until publishBuffer delivers a result; an ERROR result rethrows its stored exception,
     * and an interrupt becomes a connection exception.
     */
    private SapMessage receiveSAPMessage() throws TokenReaderConnectionException, InternalErrorException {

        TokenResponseResult result;
        try {
            result = resultQueue.take();
        } catch (InterruptedException e) {
            throw new TokenReaderConnectionException("Connection has been terminated.", this);
        }

        if (result.type == TokenResponseResult.Type.ERROR) {
            if (result.exception instanceof TokenReaderConnectionException) {
                throw (TokenReaderConnectionException) result.exception;
            } else if (result.exception instanceof InternalErrorException) {
                throw (InternalErrorException) result.exception;
            } else {
                throw new IllegalStateException("TokenResponseResult exception type invalid");
            }
        }
        return result.message;
    }

    /**
     * isChainedResult, byteArrayOutputStream and responseLength carry a chained reply across
     * notifications, and publishBuffer resets the first and last.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        private boolean isChainedResult = false;
        private ByteArrayOutputStream byteArrayOutputStream;
        private int responseLength = 0;

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                final int newState) {
            // The write handshake is drained before the characteristics are set up, so a stale
            // token from the previous link cannot release the first write early.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connect.");
                resetBlockingQueues();
                BluetoothGattService btGattService = gatt.getService(TOKEN_SERVICE);
                if (btGattService != null) {
                    getCharacteristics(btGattService);
                } else {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnect.");
                // Fails any request still waiting for a reply with a
                // TokenReaderConnectionException, so the sender does not block forever.
                publishBuffer(false, null);
                // On GATT_ERROR the callback thread first sleeps 2 s; then, as on any other drop,
                // the link is reconnected or closed and the state change reported.
                if (status == GATT_ERROR) {

                    try {
                        Thread.sleep(RECONNECT_DELAY);
                    } catch (InterruptedException e) {
                        //ignore
                    }

                }
                // With autoReConnect the same BluetoothGatt object is reused; otherwise it is
                // closed and the references cleared, so later sends fail with "Connection has been
                // lost."
                if (autoReConnect) {
                    Log.d(TAG, "Reconnect");
                    btGatt.connect();
                } else {
                    Log.d(TAG, "Close");
                    btGatt.close();
                    btGatt = null;
                    sender = null;
                }
                // Reported on every drop, including those followed by a reconnect.
                notifyTokenStateChange(BluetoothLeTokenReader.this, false);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Stops at the first service that has the output characteristic and its descriptor;
            // sender is set from every service tried, so it comes from that service or, if none
            // matches, from the last one.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    if (gattService != null) {
                        if (getCharacteristics(gattService)) {
                            return;
                        }
                    }
                }
            }
        }

        // Returns true only if both the output characteristic and its descriptor exist; the
        // descriptor write merely starts here, and its completion arrives in onDescriptorWrite.
        private boolean getCharacteristics(final BluetoothGattService gattService) {
            boolean hasOutPutCharacteristics = true;
            sender = gattService.getCharacteristic(SAP_INPUT_CHARACTERISTIC);
            BluetoothGattCharacteristic outputCharacteristic = gattService
                    .getCharacteristic(SAP_OUTPUT_CHARACTERISTIC);

            if (outputCharacteristic != null) {
                btGatt.setCharacteristicNotification(outputCharacteristic, true);
                BluetoothGattDescriptor descriptor = outputCharacteristic
                        .getDescriptor(SAP_OUTPUT_DESCRIPTOR);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    btGatt.writeDescriptor(descriptor);
                } else {
                    hasOutPutCharacteristics = false;
                }
            } else {
                hasOutPutCharacteristics = false;
            }
            return hasOutPutCharacteristics;
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                final BluetoothGattCharacteristic characteristic) {
            // Reassembles replies, e.g. if the helper expects 30 bytes after a first 20-byte
            // chunk, later chunks of 20 and 10 bring responseLength to 0 and the joined buffer is
            // published.
            if (characteristic.getUuid().equals(SAP_OUTPUT_CHARACTERISTIC)) {
                byte[] characteristicData = characteristic.getValue();
                if (characteristicData.length > 0) {
                    if (isChainedResult && characteristicData.length > 0) {
                        try {
                            byteArrayOutputStream.write(characteristicData);
                        } catch (IOException e) {
                            //ignore
                        }

                        //When the expected length is 0 it means we have reached the end of the message.
                        responseLength -= characteristicData.length;
                        if (responseLength <= 0) {
                            publishBuffer(true, byteArrayOutputStream.toByteArray());
                        }
                    } else {
                        // A notification that does not continue a chain is classified by its first
                        // byte, the SAP message type.
                        byte sapMessageType = characteristicData[SAP_MESSAGE_TYPE_BYTE];
                        boolean isChainedSapMessage = false;
                        // message types whose responses may span several notifications
                        if (sapMessageType == SapMessageType.TRANSFER_APDU_RESP
                                || sapMessageType == SapMessageType.TRANSFER_ATR_RESP
                                || sapMessageType == SapMessageType.CONNECT_RESP) {
                            isChainedSapMessage = true;
                        }
                        // A chain starts only for these types and only when the first piece
                        // exceeds 12 bytes; anything else is published as a complete message at
                        // once.
                        if (isChainedSapMessage && characteristicData.length > SAP_MESSAGE_HEADER_SIZE + SAP_MINIMAL_PARAMETER_SIZE) {

                            byteArrayOutputStream = new ByteArrayOutputStream();
                            responseLength = BluetoothTokenHelper.getExpectedResponseLength(characteristicData);
                            isChainedResult = true;
                            try {
                                byteArrayOutputStream.write(characteristicData);
                            } catch (IOException e) {
                                //ignore
                            }
                        } else {
                            publishBuffer(true, characteristicData);
                        }
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt,
                final BluetoothGattDescriptor descriptor, final int status) {
            // The token counts as ready only once the notification descriptor write succeeds.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getUuid().equals(SAP_OUTPUT_DESCRIPTOR)) {
                    notifyTokenStateChange(BluetoothLeTokenReader.this, true);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                final BluetoothGattCharacteristic characteristic, final int status) {
            // Runs on every write completion, whatever the status, and releases the write waiting
            // in writeToGatt.
            sendBlockingQueue.add(true);
        }

        // Always clears the chain state first, so the next notification is read as a new message.
        private void publishBuffer(final boolean success, final byte[] data) {
            TokenResponseResult result = new TokenResponseResult();
            isChainedResult = false;
            responseLength = 0;
            if (success) {
                try {
                    result.message = SapMessageFactory.convert(data);
                    result.type = TokenResponseResult.Type.SUCCESS;
                } catch (SapMessageException e) {
                    result.type = TokenResponseResult.Type.ERROR;
                    result.message = null;
                    result.exception = new InternalErrorException("Invalid Token response",
                            BluetoothLeTokenReader.this);
                }

            } else {
                result.type = TokenResponseResult.Type.ERROR;
                result.exception = new TokenReaderConnectionException(
                        "The Connection has been terminated", BluetoothLeTokenReader.this);
            }

            // Indications bypass the request path; other results are delivered only while a send
            // is waiting, and unsolicited replies are dropped.
            if (result.message != null && SapMessageFactory.isIndication(result.message)) {
                onSAPIndicationReceived(result.message);
            } else {
                if (outstandingResult == true) {
                    // Cleared before the put so each send receives at most one result.
                    outstandingResult = false;
                    onSAPMessageReceived(result);
                }
            }

        }

        // Removes at most one leftover write token, which is all the capacity-1 queue can hold.
        private void resetBlockingQueues() {
            if (sendBlockingQueue != null && !sendBlockingQueue.isEmpty()) {
                try {
                    sendBlockingQueue.take();
                } catch (InterruptedException e) {
                    //ignore
                }
            }
        }

    };

    /**
     * Blocks until an indication other than DISCONNECT_IND arrives.
     */
    @Override
    final SapMessage getStatusQueueMessage() throws InterruptedException {
        return statusQueue.take();
    }

    /**
     * Write then wait; resultQueue and outstandingResult are shared by all callers, so replies are
     * matched only by order.
     */
    @Override
    final SapMessage sendMessage(final SapMessage sapMessage)
            throws TokenReaderConnectionException, InternalErrorException {
        sendSapMessage(sapMessage);
        return receiveSAPMessage();
    }

    private final void sendSapMessage(final SapMessage sapMessage) throws
            TokenReaderConnectionException, InternalErrorException {

        // Checked outside the lock; both references are cleared on the callback thread when a link
        // closes without reconnecting.
        if (sender == null || btGatt == null) {
            throw new TokenReaderConnectionException("Connection has been lost.", this);
        }

        // The lock keeps the pieces of two messages from interleaving, and outstandingResult is
        // set before the first write so a fast reply is not dropped.
        synchronized (this) {
            byte[] rawSapMessage = sapMessage.getBytes();
            int rawSapMessageLength = rawSapMessage.length;
            outstandingResult = true;
            if (rawSapMessageLength < OUTGOING_CHUNK_THRESHOLD) {
                writeToGatt(rawSapMessage);
            } else {
                ByteArrayInputStream tempInputStream = new ByteArrayInputStream(rawSapMessage);
                int read = 0;
                byte[] chunk = new byte[OUTGOING_CHUNK_THRESHOLD];

                // Each read fills up to 20 bytes of chunk, and only the first read bytes are
                // copied out for the write.
                while (tempInputStream.available() > 0) {
                    try {
                        read = tempInputStream.read(chunk);
                    } catch (IOException e) {
                        // ignore
                    }

                    if (read <= OUTGOING_CHUNK_THRESHOLD) {
                        ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
                        tempOutputStream.write(chunk, 0, read);
                        writeToGatt(tempOutputStream.toByteArray());
                    }
                }

                // When the length is a multiple of 20 the last piece is full, so an empty write
                // marks the end, e.g. 40 bytes become 20, 20 and then an empty write, while 41
                // bytes become 20, 20 and 1 with no empty write.
                if (read == OUTGOING_CHUNK_THRESHOLD) {
                    Log.d(TAG, "send termination byte");
                    writeToGatt(new byte[]{});
                }
            }

        }
    }

    /**
     * Blocks until onCharacteristicWrite reports completion; on an interrupt it logs and returns
     * without waiting.
     */
    private synchronized void writeToGatt(byte[] message) throws TokenReaderConnectionException {
        sender.setValue(message);
        if (!btGatt.writeCharacteristic(sender)) {
            Log.w(TAG, "Message could not be send.");
            // no reply will come for this request
            outstandingResult = false;
            throw new TokenReaderConnectionException("Unable to send command to Token.", this);
        }
        try {
            sendBlockingQueue.take();
        } catch (InterruptedException e) {
            Log.d(TAG,"Send Blocking Queue Malfunction");
        }
    }

    /**
     * Only starts the disconnect; the callback then closes or reconnects according to
     * autoReConnect.
     */
    private void closeBluetoothConnection() {
        if (btGatt != null) {
            btGatt.disconnect();
        }
    }

}
