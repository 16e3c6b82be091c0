package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * The Class DataNotAvailableException.
 */
public class DataNotAvailableException extends TokenReaderException {

    /**
     * This class extends TokenReaderException, so catching the base type also catches it. Keep the
     * value unchanged or instances serialized before can no longer be read.
     */
    private static final long serialVersionUID = 798716018187696148L;

    /**
     * Instantiates a new data not available exception.
     */
    public DataNotAvailableException() {
        super();
    }

    /**
     * Instantiates a new data not available exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public DataNotAvailableException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new data not available exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public DataNotAvailableException( String detailMessage , ITokenReader tokenReader ) {
        // Only the constructors that take a reader store one; with the others getReader() returns
        // null.
        super( detailMessage , tokenReader );
    }

    /**
     * Instantiates a new data not available exception.
     * 
     * @param throwable
     *            the throwable
     */
    public DataNotAvailableException( Throwable throwable ) {
        // The detail message becomes the cause's toString(), or null for a null cause.
        super( throwable );
    }

    /**
     * Instantiates a new data not available exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public DataNotAvailableException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new data not available exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     * @param tokenReader
     *            the token reader
     */
    public DataNotAvailableException( String detailMessage , Throwable throwable , ITokenReader tokenReader ) {
        super( detailMessage , throwable , tokenReader );
    }

}
