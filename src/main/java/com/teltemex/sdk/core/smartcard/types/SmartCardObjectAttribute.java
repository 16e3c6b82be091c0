package com.teltemex.sdk.core.smartcard.types;

/**
 * This class defines all functions needed for a SmartCardObjectAttribute.<br>
 */
public class SmartCardObjectAttribute<T>
{
	/**
	 * Both fields are set only in the constructor and have no setters. A null type or value is
	 * stored and returned as given.
	 */
	private SmartCardAttributeTypes.SmartCardAttributeType _type = null;
	private T                      _value;

	// ==================================================================================================================================================================
	// Constructors
	// ==================================================================================================================================================================
	/**
	 * Constructor
	 * 
	 * @param type attribute type
	 * @param value value of attribute
	 */
	public SmartCardObjectAttribute(SmartCardAttributeTypes.SmartCardAttributeType type, T value)
	{
		// Nothing ties T to the attribute type, so a consumer must check that the value's class
		// suits the type it reads.
		_type = type;
		_value = value;
	}

	// ==================================================================================================================================================================
	// Methods
	// ==================================================================================================================================================================
	/**
	 * This function returns the value of the object attribute.<br>
	 * 
	 * @return value
	 */
	public T getValue()
	{
		return _value;
	}

	/**
	 * This function returns the type of the object attribute.<br>
	 * 
	 * @return attribute type
	 */
	public SmartCardAttributeTypes.SmartCardAttributeType getAttributeType()
	{
		return _type;
	}
}
