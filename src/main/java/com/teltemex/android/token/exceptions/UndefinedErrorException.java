package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * The UndefinedErrorException Class.
 */
public class UndefinedErrorException extends TokenReaderException {

    /**
     * Unlike the sibling exceptions this uses 1L; keep it unchanged so serialized instances stay
     * readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new undefined error exception.
     */
    public UndefinedErrorException() {
        super();
    }

    /**
     * Instantiates a new undefined error exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public UndefinedErrorException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new undefined error exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public UndefinedErrorException( String detailMessage , ITokenReader tokenReader ) {
        // Only the reader-taking constructors record the reader; getReader() returns null after
        // the others.
        super( detailMessage , tokenReader );
    }

    /**
     * Instantiates a new undefined error exception.
     * 
     * @param throwable
     *            the throwable
     */
    public UndefinedErrorException( Throwable throwable ) {
        // With only a cause, the message is the cause's toString(), or null for a null cause.
        super( throwable );
    }

    /**
     * Instantiates a new undefined error exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public UndefinedErrorException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new undefined error exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     * @param tokenReader
     *            the token reader
     */
    public UndefinedErrorException( String detailMessage , Throwable throwable , ITokenReader tokenReader ) {
        // All three values are kept, and getCause() and getReader() return them.
        super( detailMessage , throwable , tokenReader );
    }

}
