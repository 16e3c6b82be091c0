package com.teltemex.sdk.core.reader.info.types;

import com.teltemex.sdk.core.types.Attempts;
import com.teltemex.sdk.core.types.UserType;

import java.util.Properties;

/**
 * SmartCardInfo returns information about the smart card at hand.
 */
public class SmartCardInfo
{

	/**
	 * The smart cards firmware version.
	 */
	private String _firmware = null;

	/**
	 * The smart cards serial.
	 */
	private String _serial = null;

	/**
	 * The smart cards manufacturerID.
	 */
	private String _manufacturerID = null;

	/**
	 * The smart cards remaining attempts for user logins.
	 */
	private Attempts _remainingAttemptsUser = null;

	/**
	 * The smart cards remaining attempts for admin logins.
	 */
	private Attempts _remainingAttemptsAdmin = null;

	/**
	 * The smart cards free memory.
	 */
	private long _freeMemory;

	/**
	 * States whether the smart card has a random number generator.
	 */
	private boolean _hasRNG = false;

	/**
	 * A list of additional properties.
	 */
	private Properties _additionalInformation;

	/**
	 * Instantiates a new sm card info.
	 *
	 * @param firmware the firmware
	 * @param serial the serial
	 * @param manufacturerID the manufacturer id
	 * @param remainingAttemptsUser the remaining attempts user
	 * @param remainingAttemptsAdmin the remaining attempts admin
	 * @param freeMemory the free memory
	 * @param hasRNG the has rng
	 * @param additionalInformation the additional information
	 */
	public SmartCardInfo(String				firmware,
								 String				serial,
								 String				manufacturerID,
								 Attempts			remainingAttemptsUser,
								 Attempts			remainingAttemptsAdmin,
								 long					freeMemory,
								 boolean				hasRNG,
								 Properties		additionalInformation)
	{
		// All values are stored without checks. Any getter returning an object may therefore
		// return null, including the Attempts getters and getAdditionalInformation.
		_firmware	= firmware;
		_serial					= serial;
		_manufacturerID		= manufacturerID;
		_remainingAttemptsUser			= remainingAttemptsUser;
		_remainingAttemptsAdmin			= remainingAttemptsAdmin;
		_freeMemory			= freeMemory;
		_hasRNG					= hasRNG;
		_additionalInformation	= additionalInformation;
	}

	/**
	 * Returns firmwareversion.
	 *
	 * @return the firmwareversion
	 */
	public String getFirmware()
    {
        return _firmware;
    }

	/**
	 * Returns Serial.
	 *
	 * @return the serial
	 */
	public String getSerial()
    {
        return _serial;
    }

	/**
	 * Returns ManufacturerID.
	 *
	 * @return the manufacturer id
	 */
	public String getManufacturerID()
    {
        return _manufacturerID;
    }

	/**
	 * Returns amount of free memory.
	 *
	 * @return free memory in bytes
	 */
	public long	getFreeMemory()
		{ return _freeMemory; }

	/**
	 * Returns remaining attempts.
	 *
	 * @param userType the user type
	 * @return the remaining attempts
	 */
	public Attempts getRemainingAttempts(UserType userType)
	{ 
		// Stays null for any user type other than admin or user. Callers must handle null even
		// when both attempt values were supplied.
		Attempts retVal = null;
		
		// A null userType throws NullPointerException here, because switching on a null enum
		// reference fails.
		switch (userType)
		{
			case USER_TYPE_ADMIN:
				retVal = _remainingAttemptsAdmin;
				break;
				
			case USER_TYPE_USER:
				retVal = _remainingAttemptsUser;
				break;

			default:
				break;
		}
	
		return retVal;
	}
	
	/**
	 * Does SmartCard have random number generator.
	 *
	 * @return true, if checks for random number generator
	 */
	public boolean getHasRNG()
		{ return _hasRNG; }

	/**
	 * Returns a list of additional properties for this SmartCard
	 *
	 * @return the additional information
	 */
	public Properties getAdditionalInformation()
	{
		return _additionalInformation;
	}
}
