package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * The Class NotSupportedException.
 */
public class NotSupportedException extends TokenReaderException {

    /**
     * A TokenReaderException subtype whose serialized form depends on this value, so keep it
     * unchanged.
     */
    private static final long serialVersionUID = -2793424824671922602L;

    /**
     * Instantiates a new not supported exception.
     */
    public NotSupportedException() {
        super();
    }

    /**
     * Instantiates a new not supported exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public NotSupportedException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new not supported exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public NotSupportedException( String detailMessage , ITokenReader tokenReader ) {
        // Stores the reader on the base class; no other constructor here does, so getReader() is
        // null for them.
        super( detailMessage , tokenReader );
    }

    /**
     * Instantiates a new not supported exception.
     * 
     * @param throwable
     *            the throwable
     */
    public NotSupportedException( Throwable throwable ) {
        // The message is derived from the cause's toString().
        super( throwable );
    }

    /**
     * Instantiates a new not supported exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public NotSupportedException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new not supported exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     * @param tokenReader
     *            the token reader
     */
    public NotSupportedException( String detailMessage , Throwable throwable , ITokenReader tokenReader ) {
        // Sets message, cause and reader together; the cause is then available through getCause().
        super( detailMessage , throwable , tokenReader );
    }

}
