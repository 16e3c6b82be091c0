package com.teltemex.sdk.core.smartcard.interfaces.exceptions;

/**
 * InvalidKeySize - thrown if wrong keysize is used.
 */
public class InvalidKeySizeException extends Exception
{

}
