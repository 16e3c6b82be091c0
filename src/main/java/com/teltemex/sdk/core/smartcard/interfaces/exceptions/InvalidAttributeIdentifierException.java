package com.teltemex.sdk.core.smartcard.interfaces.exceptions;

/**
 * InvalidAttributeIdentifier - thrown if {@link SmartCardObjectAttribute#getAttributeType()} does not hold a usable value.
 */
public class InvalidAttributeIdentifierException extends Exception
{

}
