package com.teltemex.android.token.exceptions;

/**
 * The Class InvalidAPDUException.
 * The InvalidAPDUException is thrown when a invalid APDU was given to a token reader
 */
public class InvalidAPDUException extends Exception {

    /**
     * Extends Exception directly, not TokenReaderException, so handlers for reader errors do not
     * catch it.
     */
    private static final long serialVersionUID = -6554968684994872940L;
    /**
     * Null unless built with the (String, byte[]) constructor, so getParameter() may return null.
     */
    private byte[] apdu = null;

    /**
     * Instantiates a new invalid apdu exception.
     */
    public InvalidAPDUException() {
        super();
    }

    /**
     * Instantiates a new invalid apdu exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public InvalidAPDUException( String detailMessage ) {
        super( detailMessage );
    }

    /**
     * Instantiates a new invalid apdu exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public InvalidAPDUException( String detailMessage , Throwable throwable ) {
        super( detailMessage , throwable );
    }

    /**
     * Instantiates a new invalid apdu exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param apdu
     *            the apdu
     */
    public InvalidAPDUException( String detailMessage , byte[] apdu ) {
        super( detailMessage );
        // The array reference is kept as given, not copied, so later changes by the caller show
        // through getParameter().
        this.apdu = apdu;
    }

    /**
     * Instantiates a new invalid apdu exception.
     * 
     * @param throwable
     *            the throwable
     */
    public InvalidAPDUException( Throwable throwable ) {
        super( throwable );
    }

    /**
     * Gets the parameter.
     * 
     * @return The apdu of type byte[].
     */
    public byte[] getParameter() {
        return apdu;
    }
}
