package com.teltemex.sdk.core.smartcard.interfaces.exceptions;

/**
 * Mobile Smartcard InvalidCertificateException - if a certificate is not valid
 */
public class InvalidCertificateException extends Exception
{

}
