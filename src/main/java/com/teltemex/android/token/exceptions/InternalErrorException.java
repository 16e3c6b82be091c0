package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * The InternalErrorException Class.
 * Signals that an error occured accessing the token reader.
 */
public class InternalErrorException extends TokenReaderException {

    /**
     * Any handler for TokenReaderException also catches this. The value must stay fixed so earlier
     * serialized instances still deserialize.
     */
    private static final long serialVersionUID = -5823718612123044521L;

    /**
     * Instantiates a new internal error exception.
     */
    public InternalErrorException() {
        super();
    }

    /**
     * Instantiates a new internal error exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public InternalErrorException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new internal error exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param tokenReader
     *            the token reader
     */
    public InternalErrorException( String detailMessage , ITokenReader tokenReader ) {
        // The reader passed here is what getReader() later returns; other constructors leave it
        // null.
        super( detailMessage , tokenReader );
    }

    /**
     * Instantiates a new internal error exception.
     * 
     * @param throwable
     *            the throwable
     */
    public InternalErrorException( Throwable throwable ) {
        // With only a cause, the message is taken from the cause's toString() and is null when the
        // cause is null.
        super( throwable );
    }

    /**
     * Instantiates a new internal error exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public InternalErrorException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new internal error exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     * @param tokenReader
     *            the token reader
     */
    public InternalErrorException( String detailMessage , Throwable throwable , ITokenReader tokenReader ) {
        super( detailMessage , throwable , tokenReader );
    }
}
