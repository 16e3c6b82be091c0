package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.BluetoothTokenReader;
import com.teltemex.android.token.ITokenReader;

/**
 * The TokenReaderConnectionException Class.
 * Signals that the connection to the token reader could not be established or was lost during operation.
 */
public class TokenReaderConnectionException extends TokenReaderException {

    /**
     * Extends TokenReaderException directly, not SecureElementException. Keep this value fixed so
     * serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2050045659613166933L;

    /**
     * Instantiates a new token reader connection exception.
     */
    public TokenReaderConnectionException() {
        super();
    }

    /**
     * Instantiates a new token reader connection exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public TokenReaderConnectionException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new token reader connection exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public TokenReaderConnectionException( String detailMessage , ITokenReader tokenReader ) {
        super( detailMessage , tokenReader );
    }

    /**
     * Instantiates a new token reader connection exception.
     * 
     * @param throwable
     *            the throwable
     */
    public TokenReaderConnectionException( Throwable throwable ) {
        // The message is the cause's toString().
        super( throwable );
    }

    /**
     * Instantiates a new token reader connection exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public TokenReaderConnectionException( String detailMessage , BluetoothTokenReader tokenReader ) {
        // Resolves to the base (String, ITokenReader) constructor, so the Bluetooth reader is
        // stored like any other reader and returned by getReader() typed as ITokenReader.
        super( detailMessage , tokenReader );
    }

}
