package com.teltemex.android.token;

import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;

public interface ITokenReader {

    void connect(boolean autoReConnect);

    void disconnect() throws TokenReaderConnectionException;

    /**
     * Retrieves the firmware version of the token
     *
     * @return firmware version
     * @throws TokenReaderConnectionException thrown if no connection could be established
     * @throws InternalErrorException         an internal error occurred (e.g. IOException, ...
     */
    String getFirmwareVersion() throws TokenReaderConnectionException, InternalErrorException;

    /**
     * Retrieves the hardware version of the token
     *
     * @return hardware version
     * @throws TokenReaderConnectionException thrown if no connection could be established
     * @throws InternalErrorException         an internal error occurred (e.g. IOException, ...
     */
    String getHardwareVersion() throws TokenReaderConnectionException, InternalErrorException;

    /**
     * Returns the values form token reader.
     * The value is calculated as follow: BATTERY_LEVEL_THRESHOLD_MIN < volt_measurement < BATTERY_LEVEL_THRESHOLD_MAX
     *
     * @return double value between 0 und 1
     * @throws TokenReaderConnectionException thrown if no connection could be established
     * @throws InternalErrorException         an internal error occurred (e.g. IOException, ...
     */
    double getBatteryLevel() throws TokenReaderConnectionException, InternalErrorException;

    /**
     * BluetoothTokenReader returns the decimal form of a 4-byte little-endian value, "0" for other
     * lengths, and null when the message fails.
     */
    String getSerial() throws TokenReaderConnectionException, InternalErrorException;

    /**
     * Notifies the token reader to power off.
     *
     * @throws TokenReaderConnectionException thrown if no connection could be established
     * @throws InternalErrorException         an internal error occurred (e.g. IOException, ...
     */
    void powerOff() throws TokenReaderConnectionException, InternalErrorException;

    String getName();

    /**
     * In BluetoothTokenReader the listener list is static, so registration applies to all readers,
     * and null or duplicate listeners are ignored.
     */
    void registerTokenReaderStateChangeListener(final ITokenReaderStateChangeListener listener);
    void unregisterTokenReaderStateChangeListener(final ITokenReaderStateChangeListener listener);

    public IToken getToken();
}
