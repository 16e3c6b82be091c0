package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * The SecureElementNotAccessibleException Class.
 */
public class SecureElementNotAccessibleException extends SecureElementException {

    /**
     * Subclass of SecureElementException, so handlers for that type or for TokenReaderException
     * also catch it. The value must stay fixed to keep earlier serialized instances readable.
     */
    private static final long serialVersionUID = -5093799931622850707L;

    /**
     * Instantiates a new secure element not accessible exception.
     */
    public SecureElementNotAccessibleException() {
        super();
    }

    /**
     * Instantiates a new secure element not accessible exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public SecureElementNotAccessibleException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new secure element not accessible exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public SecureElementNotAccessibleException( String detailMessage , ITokenReader tokenReader ) {
        // Passes through SecureElementException to TokenReaderException, which is the only place
        // the reader is stored.
        super( detailMessage , tokenReader );
    }

    /**
     * Instantiates a new secure element not accessible exception.
     * 
     * @param throwable
     *            the throwable
     */
    public SecureElementNotAccessibleException( Throwable throwable ) {
        // The message comes from the cause's toString(); it is null when the cause is null.
        super( throwable );
    }

    /**
     * Instantiates a new secure element not accessible exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public SecureElementNotAccessibleException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new secure element not accessible exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     * @param tokenReader
     *            the token reader
     */
    public SecureElementNotAccessibleException( String detailMessage , Throwable throwable , ITokenReader tokenReader ) {
        super( detailMessage , throwable , tokenReader );
    }

}
