package com.teltemex.sdk.core.smartcard.types;

/**
 * This class provides all supported types of attributes
 */
public abstract class SmartCardAttributeTypes
{

	public static final int ID_VALUE    = 0x00;
	/**
	 * Derived from ID_VALUE so the values stay consecutive: ID is 0 and LABEL is 1, and moving
	 * ID_VALUE moves LABEL_VALUE with it.
	 */
	public static final int LABEL_VALUE = (ID_VALUE + 1);

	/**
	 * Shared instances. The type defines no equals, so two instances with the same value are not
	 * equal; compare getValue() instead.
	 */
	public static final SmartCardAttributeType ID    = new SmartCardAttributeType(ID_VALUE);
	public static final SmartCardAttributeType LABEL = new SmartCardAttributeType(LABEL_VALUE);

	public static class SmartCardAttributeType
	{
		/**
		 * Set once in the constructor; there is no setter.
		 */
		private int _value;

		// ==================================================================================================================================================================
		// Constructors
		// ==================================================================================================================================================================
		/**
		 * Constructor
		 * 
		 * @param attributeType Attribute type of object
		 */
		public SmartCardAttributeType(int attributeType)
		{
			_value = attributeType;
		}

		// ==================================================================================================================================================================
		// Methods
		// ==================================================================================================================================================================
		/**
		 * This function returns the value of the attribute.<br>
		 * 
		 * @return value of attribute
		 */
		public int getValue()
		{
			return _value;
		}

	}
}
