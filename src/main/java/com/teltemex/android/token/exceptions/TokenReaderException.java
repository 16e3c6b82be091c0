package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * The TokenReaderException Class.
 * Generic Token Reader exception.
 */
public class TokenReaderException extends Exception {

    /**
     * Common base for the token reader exceptions; InvalidAPDUException does not extend it. Keep
     * the value fixed for serialized compatibility.
     */
    private static final long serialVersionUID = 2496779715956339439L;

    /**
     * Set only by the two reader-taking constructors and null otherwise, so callers of getReader()
     * must handle null.
     */
    private ITokenReader tokenReader = null;

    /**
     * Instantiates a new token reader exception.
     */
    public TokenReaderException() {

    }

    /**
     * Instantiates a new token reader exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public TokenReaderException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new token reader exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    TokenReaderException( String detailMessage , ITokenReader tokenReader ) {
        // Package-private: code outside this package reaches it only through the public subclass
        // constructors.
        super( detailMessage );
        this.tokenReader = tokenReader;
    }

    /**
     * Instantiates a new token reader exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public TokenReaderException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new token reader exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     * @param tokenReader
     *            the token reader
     */
    public TokenReaderException( String detailMessage , Throwable throwable , ITokenReader tokenReader ) {
        super( detailMessage , throwable );
        this.tokenReader = tokenReader;
    }

    /**
     * Instantiates a new token reader exception.
     * 
     * @param throwable
     *            the throwable
     */
    public TokenReaderException( Throwable throwable ) {
        // The detail message becomes throwable.toString(), or null when throwable is null.
        super( throwable );
    }

    /**
     * Gets the reader.
     * 
     * @return The token reader.
     */
    public ITokenReader getReader() {
        return this.tokenReader;
    }
}
