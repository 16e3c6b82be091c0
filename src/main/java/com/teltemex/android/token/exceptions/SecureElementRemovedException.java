package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * The SecureElementRemovedException Class.
 */
public class SecureElementRemovedException extends SecureElementException {

    /**
     * Part of the SecureElementException family; a catch on that type covers it. Keep the value
     * unchanged for serialization compatibility.
     */
    private static final long serialVersionUID = -7908612882350426257L;

    /**
     * Instantiates a new secure element removed exception.
     */
    public SecureElementRemovedException() {
        super();
    }

    /**
     * Instantiates a new secure element removed exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public SecureElementRemovedException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new secure element removed exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public SecureElementRemovedException( String detailMessage , ITokenReader tokenReader ) {
        // The reader is stored by TokenReaderException and read back with getReader(); other forms
        // leave it null.
        super( detailMessage , tokenReader );
    }

    /**
     * Instantiates a new secure element removed exception.
     * 
     * @param throwable
     *            the throwable
     */
    public SecureElementRemovedException( Throwable throwable ) {
        // Without an explicit message, the cause's toString() is used, or null if the cause is
        // null.
        super( throwable );
    }

    /**
     * Instantiates a new secure element removed exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public SecureElementRemovedException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new secure element removed exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     * @param tokenReader
     *            the token reader
     */
    public SecureElementRemovedException( String detailMessage , Throwable throwable , ITokenReader tokenReader ) {
        super( detailMessage , throwable , tokenReader );
    }

}
