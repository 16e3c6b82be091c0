package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * The SecureElementPoweredOffException Class.
 */
public class SecureElementPoweredOffException extends SecureElementException {

    /**
     * Handlers for SecureElementException and TokenReaderException catch this as well. Changing
     * this value makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = -7321477324710928375L;

    /**
     * Instantiates a new secure element powered off exception.
     */
    public SecureElementPoweredOffException() {
        super();
    }

    /**
     * Instantiates a new secure element powered off exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public SecureElementPoweredOffException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new secure element powered off exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public SecureElementPoweredOffException( String detailMessage , ITokenReader tokenReader ) {
        // Each constructor forwards unchanged up the chain; only the reader-taking ones set what
        // getReader() returns.
        super( detailMessage , tokenReader );
    }

    /**
     * Instantiates a new secure element powered off exception.
     * 
     * @param throwable
     *            the throwable
     */
    public SecureElementPoweredOffException( Throwable throwable ) {
        // The message defaults to the cause's toString().
        super( throwable );
    }

    /**
     * Instantiates a new secure element powered off exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public SecureElementPoweredOffException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new secure element powered off exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     * @param tokenReader
     *            the token reader
     */
    public SecureElementPoweredOffException( String detailMessage , Throwable throwable , ITokenReader tokenReader ) {
        // Message, cause and reader are all kept; getCause() and getReader() return the last two.
        super( detailMessage , throwable , tokenReader );
    }

}
