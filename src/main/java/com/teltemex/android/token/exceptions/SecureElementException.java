package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * The SecureElementException Class.
 */
public class SecureElementException extends TokenReaderException {

    /**
     * Base for SecureElementNotAccessibleException, SecureElementPoweredOffException and
     * SecureElementRemovedException; catching this type covers all three. Keep the value fixed for
     * serialized compatibility.
     */
    private static final long serialVersionUID = 4160753774482206460L;

    /**
     * Instantiates a new secure element exception.
     */
    public SecureElementException() {
        super();
    }

    /**
     * Instantiates a new secure element exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public SecureElementException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new secure element exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public SecureElementException( String detailMessage , ITokenReader tokenReader ) {
        // Forwards to the package-private base constructor, which records the reader for
        // getReader().
        super( detailMessage , tokenReader );
    }

    /**
     * Instantiates a new secure element exception.
     * 
     * @param throwable
     *            the throwable
     */
    public SecureElementException( Throwable throwable ) {
        // Without a message argument, the message is the cause's toString(), or null for a null
        // cause.
        super( throwable );
    }

    /**
     * Instantiates a new secure element exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public SecureElementException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new secure element exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     * @param tokenReader
     *            the token reader
     */
    public SecureElementException( String detailMessage , Throwable throwable , ITokenReader tokenReader ) {
        super( detailMessage , throwable , tokenReader );
    }

}
