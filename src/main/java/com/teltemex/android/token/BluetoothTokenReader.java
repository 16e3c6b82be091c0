package com.teltemex.android.token;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;
import com.teltemex.net.bluetooth.ParameterNotFoundException;
import com.teltemex.net.bluetooth.SapMessage;
import com.teltemex.net.bluetooth.SapMessageException;
import com.teltemex.net.bluetooth.SapMessageFactory;
import com.teltemex.net.bluetooth.SapMessageType;
import com.teltemex.net.bluetooth.SapParameter;
import com.teltemex.net.bluetooth.SapParameterException;
import com.teltemex.net.bluetooth.SapParameterFactory;
import com.teltemex.net.bluetooth.SapParameterType;
import com.teltemex.net.bluetooth.SapSpecialParameterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for Bluetooth Token Readers
 *
 */
public abstract class BluetoothTokenReader implements ITokenReader {
    /**
     * Static, so a listener registered through one reader is notified for every reader instance.
     */
    private static List<ITokenReaderStateChangeListener> stateChangeListeners = Collections.synchronizedList(new ArrayList<ITokenReaderStateChangeListener>(1));
    protected Context context;
    protected BluetoothDevice bluetoothDevice;
    protected IToken token;

    /**
     * Registers a state change listener shared by all token readers
     *
     * @param listener TokenReaderStateChangeListener
     */
    @Override
    public void registerTokenReaderStateChangeListener(ITokenReaderStateChangeListener listener) {
        // Null and already registered listeners are ignored.
        if (listener != null && !stateChangeListeners.contains(listener)) {
            stateChangeListeners.add(listener);
        }
    }

    @Override
    public void unregisterTokenReaderStateChangeListener(ITokenReaderStateChangeListener listener) {
        if (listener != null && stateChangeListeners.contains(listener)) {
            stateChangeListeners.remove(listener);
        }
    }

    /**
     * Notifies the listeners of a connection change meaning that the token reader has been connected or disconnected.
     *
     * @param tokenReader TokenReader that has been changed
     * @param isConnected true if connected, otherwise token reader has been disconnected
     */
    void notifyTokenStateChange(final ITokenReader tokenReader, final boolean isConnected) {
        if (stateChangeListeners != null && !stateChangeListeners.isEmpty()) {
            // notify change listeners, of a copy, as a listener may register or unregister meanwhile
            final Iterator<ITokenReaderStateChangeListener> iterator = new ArrayList<ITokenReaderStateChangeListener>(stateChangeListeners).iterator();
            while (iterator.hasNext()) {
                ITokenReaderStateChangeListener listener = iterator.next();
                try {
                    if (isConnected) {
                        listener.onConnected(this);
                    } else {
                        listener.onDisconnected(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Retrieves the firmware version of the token
     *
     * @return firmware version
     * @throws TokenReaderConnectionException thrown if no connection could be established
     * @throws InternalErrorException         an internal error occurred (e.g. IOException, ...
     */
    @Override
    public String getFirmwareVersion() throws TokenReaderConnectionException, InternalErrorException {
        return getVersion(SapSpecialParameterType.REQUEST_FIRMWARE_VERSION);
    }

    /**
     * Retrieves the hardware version of the token
     *
     * @return hardware version
     * @throws TokenReaderConnectionException thrown if no connection could be established
     * @throws InternalErrorException         an internal error occurred (e.g. IOException, ...
     */
    @Override
    public String getHardwareVersion() throws TokenReaderConnectionException, InternalErrorException {
        return getVersion(SapSpecialParameterType.REQUEST_HARDWARE_VERSION);
    }

    /**
     * Returns the values form token reader.
     * The value is calculated as follow: BATTERY_LEVEL_THRESHOLD_MIN < volt_measurement < BATTERY_LEVEL_THRESHOLD_MAX
     *
     * @return double value between 0 und 1, or 0 when the request could not be created
     * @throws TokenReaderConnectionException thrown if no connection could be established
     * @throws InternalErrorException         an internal error occurred (e.g. IOException, ...
     */
    @Override
    public double getBatteryLevel() throws TokenReaderConnectionException, InternalErrorException {
        // Sends a 0x0f request with selector 0x04 and converts the first byte of parameter 0x0c. A
        // SapMessageException leaves the result at 0.0.
        double level = 0.0;

        try {
            final SapParameter param = SapParameterFactory.createParameter(SapParameterType.SPECIAL_REQUEST, new byte[]{SapSpecialParameterType.REQUEST_BATTERY_LEVEL});
            final SapMessage msg = SapMessageFactory.createMessage(SapMessageType.TRANSFER_CARD_READER_STATUS_REQ, param);
            final SapMessage responseMsg = this.sendMessage(msg);
            byte batlvl = responseMsg.getParameter(SapSpecialParameterType.BATTERY_STATE).getPayload()[0];
            level = BluetoothTokenHelper.calculateBatteryLevel(batlvl);
        } catch (final SapParameterException e) {
            throw new InternalErrorException("Unable to get batter level.", this);
        } catch (final SapMessageException e) {
        }

        return level;
    }

    @Override
    public String getSerial() throws TokenReaderConnectionException, InternalErrorException {
        // Sends a 0x0f request with selector 0x05. The reply's parameter 0x0d becomes a decimal
        // string, which is "0" unless the payload has 4 bytes. A SapMessageException returns null.
        String serial = null;

        try {
            final SapParameter param = SapParameterFactory.createParameter(SapParameterType.SPECIAL_REQUEST, new byte[]{SapSpecialParameterType.REQUEST_SERIAL_NUMBER});
            final SapMessage msg = SapMessageFactory.createMessage(SapMessageType.TRANSFER_CARD_READER_STATUS_REQ, param);
            final SapMessage responseMsg = this.sendMessage(msg);
            serial = String.valueOf(BluetoothTokenHelper.convertToSerial(responseMsg.getParameter(SapSpecialParameterType.SERIAL_NUMBER).getPayload()));
        } catch (final SapParameterException e) {
            throw new InternalErrorException("Unable to get serial number.", this);
        } catch (final SapMessageException e) {
        }

        return serial;
    }

    /**
     * Notifies the token reader to power off.
     *
     * @throws TokenReaderConnectionException thrown if no connection could be established
     * @throws InternalErrorException         an internal error occurred (e.g. IOException, ...
     */
    @Override
    public void powerOff() throws TokenReaderConnectionException, InternalErrorException {
        try {
            final SapMessage msg = SapMessageFactory.createMessage(SapMessageType.DISCONNECT_REQ, null);
            this.sendMessage(msg);
        } catch (SapMessageException e) {
        }
    }

    /**
     * Returns the Bluetooth device name
     */
    @Override
    public String getName() {
        // bluetoothDevice must be set by the subclass before this is called.
        return bluetoothDevice.getName();
    }

    /**
     * Sends the version id itself as the 0x0f selector. The firmware id 0x01 reads parameter 0x0a
     * and any other id reads 0x0b.
     */
    private String getVersion(final byte versionId)
            throws TokenReaderConnectionException, InternalErrorException {
        String version = "";

        SapMessage responseMsg = null;

        try {
            final SapParameter param = SapParameterFactory.createParameter(SapParameterType.SPECIAL_REQUEST, new byte[]{versionId});
            final SapMessage msg = SapMessageFactory.createMessage(SapMessageType.TRANSFER_CARD_READER_STATUS_REQ, param);
            responseMsg = this.sendMessage(msg);
        } catch (SapParameterException e) {
        } catch (SapMessageException e) {
        }

        byte[] value;

        try {
            if (versionId == SapSpecialParameterType.REQUEST_FIRMWARE_VERSION) {
                value = responseMsg.getParameter(SapSpecialParameterType.SW_VERSION).getPayload();
            } else {
                value = responseMsg.getParameter(SapSpecialParameterType.HW_VERSION).getPayload();
            }
        } catch (ParameterNotFoundException e) {
            throw new InternalErrorException("Unable to get version.", this);
        }

        if (value != null && value.length >= 2) {
            // Bytes print as signed decimals, so {2, 15} gives "2.15" and 0xFF would print as -1.
            // A payload shorter than two bytes leaves the empty string.
            version = String.valueOf(value[0]) + "." + String.valueOf(value[1]);
        }

        return version;
    }

    @Override
    public abstract void connect(boolean autoReConnect);
    @Override
    public abstract void disconnect() throws TokenReaderConnectionException;

    /**
     * BluetoothToken reaches these two methods through a cast. getStatusQueueMessage may block,
     * which is why it throws InterruptedException.
     */
    abstract SapMessage sendMessage(SapMessage sapMsg) throws TokenReaderConnectionException, InternalErrorException;
    abstract SapMessage getStatusQueueMessage() throws InterruptedException;
}
