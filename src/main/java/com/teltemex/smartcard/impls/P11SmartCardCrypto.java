package com.teltemex.smartcard.impls;

import com.teltemex.sdk.core.exceptions.NotSupportedException;
import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.CallbackManager;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.core.smartcard.Smartcard;
import com.teltemex.sdk.core.smartcard.interfaces.SmartCardCryptoFunctions;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidKeySizeException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.PINCachingNotAllowedException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.core.types.UserType;
import com.teltemex.smartcard.P11SessionManager;
import com.teltemex.smartcard.types.P11Algorithm;
import com.teltemex.smartcard.types.P11Key;
import com.teltemex.smartcard.types.P11PrivateKey;
import com.teltemex.smartcard.types.P11PublicKey;
import com.teltemex.smartcard.types.P11SecretKey;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.UnsupportedAttributeException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidParameterException;
import java.util.UUID;

/**
 * @class P11SmartCardCrypto
 * 
 * 	@brief Implementation of the SmartCardCryptoFunctions interface.
 * 			
 */
public class P11SmartCardCrypto implements SmartCardCryptoFunctions 
{
	/** Observer for key generation notifications. */
	private Smartcard.SmartCardKeyGenerationObserver _keyGenerationObserver = null;
	
	/** Flag should a PIN code be cached. */
	private boolean _allowPINCaching = false;
	
	/** Flag is there currently a active login. */
	private boolean _loginActive = false;
	
	/** Name of the Smart Card module. */
	private String _moduleName = null;
	
	/** Name of the Smart Card reader the card is inserted into. */
	private String _readerName = null;
	
	/** Cached PIN code. */
	private char[] _cachedPIN = null;
	
	/** Password request subject. */
	private static final String SUBJECT_USER_PIN = "Please enter your user PIN";
	
	/** 
	 * Constructor.
	 * @param allowPINCaching
	 * 		True iff a PIN should be cached to prevent to ask the user multiple times for PIN entries.
	 * 
	 * @param moduleName
	 * 		Name of the Smart Card module.
	 * 
	 * @param readerName
	 * 		Name of the Smart Card reader the Smart Card is inserted into.
	 */
	public P11SmartCardCrypto(boolean allowPINCaching, String moduleName, String readerName)
	{
		// Each instance starts with no login and no cached PIN; a PIN is kept only after
		// setCachedPIN.
		_allowPINCaching = allowPINCaching;
		_loginActive = false;
		_moduleName = moduleName;
		_readerName = readerName;
	}
	
	/**
	 * Returns the 16 raw bytes of a UUID object.
	 * @param aUUID
	 * 		UUID object.
	 * 
	 * @return
	 * 		Byte representation of the UUID.
	 */
	private static byte[] getOctetStringFromUUID(UUID aUUID)
	{
		byte[] retVal = new byte[16];
		
		// UUID.toString gives 36 chars. Dropping the 4 hyphens leaves 32 lowercase hex digits,
		// read in pairs into 16 bytes.
		char[] data = aUUID.toString().replace("-", "").toCharArray();
		for (int i = 0; i < data.length; i +=2)
		{
			retVal[i/2] = getByteFromOctet(data[i], data[i+1]);
		}
		
		return retVal;
	}
	
	/**
	 * Returns the byte representation of a HEX octet.
	 * @param upChar
	 * 		Upper hex char.
	 * 
	 * @param lowChar
	 * 		Lower hex char.
	 * 
	 * @return
	 * 		Byte value of octet.
	 */
	private static byte getByteFromOctet(char upChar, char lowChar)
	{
		byte retVal;
		
		byte upVal = getByteFromHexChar(upChar);
		// For example, '9','c' gives 9<<4 = 144, then 144 | 12 = 156, stored as byte -100.
		upVal <<= 4;
		
		byte lowVal = getByteFromHexChar(lowChar);
		retVal = (byte)(upVal | lowVal);
		
		return retVal;
	}
	
	/**
	 * Returns the byte value of a hex char.
	 * @param aHexChar
	 * 		Hex char.
	 * 
	 * @return
	 * 		Byte value of hex char, 255 (-1) if char is invalid.
	 */
	private static byte getByteFromHexChar(char aHexChar)
	{
		// Valid digits give 0 to 15, and both letter cases are accepted.
		byte retVal = -1;
		
		if((aHexChar <= '9') & (aHexChar >= '0'))
		{
			retVal = (byte)(aHexChar - '0');			
		}
		else
		if((aHexChar <= 'f') & (aHexChar >= 'a'))
		{
			retVal = (byte)(aHexChar - 'a' + 10);
		}
		else
		if((aHexChar <= 'F') & (aHexChar >= 'A'))
		{
			retVal = (byte)(aHexChar - 'A' + 10);						
		}
				
		return retVal; 		
	}
	
	/**
	 * Returns the P11 template for a SecretKey object.
	 * @param algorithm
	 * 		P11Algorithm object.
	 * 
	 * @param keySizeBits
	 * 		Size of the key to be generated.
	 * 
	 * @return
	 * 		P11 template object.
	 * 
	 * @throws InvalidKeySizeException
	 * 		If the key size doesn't match the particular algorithm.
	 */
	private SecretKey getSecretKeyTemplate(P11Algorithm algorithm, int keySizeBits) throws InvalidKeySizeException
	{
		SecretKey retVal = null;
		
		// The size is checked first, so a bad size throws before any template is built.
		if(!algorithm.isKeySizeValid(keySizeBits))
		{
			throw new InvalidKeySizeException();
		}
		
		// Only DES and 3DES key generation get a template; any other ID returns null.
		switch((int)algorithm.getAlgorithmID())
		{
			// CKM_DES_KEY_GEN
			case 288:
			{	
				retVal = new DESSecretKey();
			}
			break;
			
			// CKM_DES3_KEY_GEN
			case 305:
			{
				retVal = new DES3SecretKey();
			}
			break;
		}
		
		if(retVal!=null)
		{
			try
			{
				// initialize the template values.
				retVal.putAttribute(Attribute.TOKEN, true);
				retVal.putAttribute(Attribute.PRIVATE, true);
				retVal.putAttribute(Attribute.WRAP_WITH_TRUSTED, true);				
				retVal.putAttribute(Attribute.TRUSTED, true);
				retVal.putAttribute(Attribute.ENCRYPT, true);
				retVal.putAttribute(Attribute.DECRYPT, true);				
				retVal.putAttribute(Attribute.WRAP, true);
				retVal.putAttribute(Attribute.UNWRAP, true);				
				retVal.putAttribute(Attribute.EXTRACTABLE, true);				
				retVal.putAttribute(Attribute.NEVER_EXTRACTABLE, false);				
				retVal.putAttribute(Attribute.ALWAYS_SENSITIVE, false);

				// put ID and label infos.				
				UUID randomID = UUID.randomUUID();
				retVal.putAttribute(Attribute.ID, getOctetStringFromUUID(randomID));
				retVal.putAttribute(Attribute.LABEL, randomID.toString().toCharArray());
			}
			catch(UnsupportedAttributeException uaEx)
			{
				retVal = null;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Returns the P11 template for a KeyPair object.
	 * @param algorithm
	 * 		P11Algorithm object.
	 * 
	 * @param keySizeBits
	 * 		Size of the key to be generated.
	 * 
	 * @return
	 * 		P11 template object.
	 * 
	 * @throws InvalidKeySizeException
	 * 		If the key size doesn't match the particular algorithm.
	 * @throws InvalidParameterException 
	 * 		If the parameters for the Key can't be found.
	 */
	private KeyPair getKeyPairTemplate(P11Algorithm algorithm, int keySizeBits) throws InvalidKeySizeException, InvalidParameterException
	{
		KeyPair retVal = null;
		if(!algorithm.isKeySizeValid(keySizeBits))
		{
			throw new InvalidKeySizeException();
		}
		
		// -- Create the template pair for key generation.
		PublicKey templatePubKey = null;
		PrivateKey templatePriKey = null;
		
		switch((int)algorithm.getAlgorithmID())
		{
			// CKM_RSA_PKCS_KEY_PAIR_GEN
			case 0:
			{
				// -- Generate RSA template.
				templatePubKey = new RSAPublicKey();
				templatePriKey = new RSAPrivateKey();				
				
				try
				{
					// set key size.
					templatePubKey.putAttribute(Attribute.MODULUS_BITS, (long)keySizeBits);
				}
				catch(UnsupportedAttributeException uaEx)
				{
					templatePriKey = null;
					templatePubKey = null;
				}
			}
			break;
			
			// CKM_EC_KEY_PAIR_GEN
			case 4160:
			{			
				// -- Generate EC template.
				templatePubKey = new ECDSAPublicKey();
				templatePriKey = new ECDSAPrivateKey();

				try
				{					
					// get the brainpool curve OID for the key size.
					byte[] curveOID = P11Algorithm.getBrainpoolCurveOID(keySizeBits);
					if(curveOID!=null)
					{					
						templatePubKey.putAttribute(Attribute.EC_PARAMS, curveOID);					
					}	
					else
					{
						throw new InvalidParameterException("no brainpool curve which supports " +
							String.valueOf(keySizeBits) + " bits could be found");
					}
				}
				catch(UnsupportedAttributeException uaEx)
				{
					templatePriKey = null;
					templatePubKey = null;
				}			
			}
			break;
		}
		
		// Both templates are null for an unknown algorithm ID or an unsupported attribute, and the
		// method then returns null.
		if(templatePubKey!=null && templatePriKey!=null)
		{
			try
			{
				// put further template elements
				// create a new random UUID to have unqiue IDs and a label which
				// describe the key.
				UUID randomID = UUID.randomUUID();
				templatePubKey.putAttribute(Attribute.ID, getOctetStringFromUUID(randomID));
				templatePubKey.putAttribute(Attribute.LABEL, randomID.toString().toCharArray());
				templatePriKey.putAttribute(Attribute.ID, getOctetStringFromUUID(randomID));
				templatePriKey.putAttribute(Attribute.LABEL, randomID.toString().toCharArray());
				
				templatePubKey.putAttribute(Attribute.TOKEN, true);
				templatePubKey.putAttribute(Attribute.PRIVATE, false);
				templatePubKey.putAttribute(Attribute.ENCRYPT, true);
				templatePubKey.putAttribute(Attribute.VERIFY, true);
				templatePubKey.putAttribute(Attribute.WRAP, true);
				templatePubKey.putAttribute(Attribute.TRUSTED, true);
				
				templatePriKey.putAttribute(Attribute.TOKEN, true);
				templatePriKey.putAttribute(Attribute.SENSITIVE, true);
				templatePriKey.putAttribute(Attribute.PRIVATE, true);					
				templatePriKey.putAttribute(Attribute.DECRYPT, true);
				templatePriKey.putAttribute(Attribute.SIGN, true);
				templatePriKey.putAttribute(Attribute.UNWRAP, true);
				templatePriKey.putAttribute(Attribute.EXTRACTABLE, true);				
				templatePriKey.putAttribute(Attribute.NEVER_EXTRACTABLE, false);
				templatePriKey.putAttribute(Attribute.WRAP_WITH_TRUSTED, true);
				templatePriKey.putAttribute(Attribute.ALWAYS_SENSITIVE, false);

				// create pair.
				retVal = new KeyPair(templatePubKey, templatePriKey);
			}
			catch(UnsupportedAttributeException uaEx)
			{			
			}
		}
		return retVal;
	}
	
	/**
	 * Returns the cached PIN code or prompts the user for it.
	 * @param subject
	 * 		Subject of the prompt.
	 * 
	 * @return
	 * 		PIN code.
	 */
	private char[] getPIN(String subject)
	{
		char[] retVal;
		// A cached PIN is reused when caching is allowed or a login made through setCachedPIN is
		// active. Otherwise the user is prompted on every call. The cached array itself is
		// returned, not a copy.
		if((_allowPINCaching || _loginActive) && (_cachedPIN!=null))
		{			
			retVal = _cachedPIN;
		}
		else
		{
			// prompt user for password.
			retVal = CallbackManager.getInstance().getPassword(new ReaderModuleDescription(_moduleName, _readerName), subject);
		}	
		
		return retVal;
	}
	
	/**
	 * Returns a Wrapping/Unwrapping Mechanism for a particular algorithm.
	 * @param algorithm
	 * 		Algorithm of the key.
	 * 
	 * @return
	 * 		Mechanism object for use in Wrap/Unwrap.
	 */
	private Mechanism getWrappingUnwrappingMechanism(P11Algorithm algorithm)
	{
		Mechanism retVal = null;
		
		// Returns null for any code not handled below, and for mode or padding strings that match
		// no branch.
		switch((int)algorithm.getMechanism().getMechanismCode())
		{
			// RSA mechanisms are the same for wrap/unwrap and encryption.
			// CKM_RSA_PKCS, CKM_RSA_X_509, CKM_RSA_PKCS_OAEP
			case 1:
			case 3:
			case 9:
			{
				// return default mechanism.
				retVal = algorithm.getMechanism();
			}
			break;
			// CKM_DES_ECB
			case 289:
			{			
				// For DES and 3DES the mechanism code only names the key family. These two
				// properties pick the concrete mechanism.
				String cipherMode = algorithm.getProperty("ChosenCipherMode");
				String padding = algorithm.getProperty("ChosenPadding");
				
				if(padding.compareTo("NoPadding") == 0)
				{
					if(cipherMode.compareTo("ECB")==0)
					{
						// CKM_DES_ECB
						retVal = Mechanism.get(289L);
					}
					else if(cipherMode.compareTo("CBC")==0)
					{
						// CKM_DES_CBC
						retVal = Mechanism.get(290L);
					}
				}
				else if(padding.compareTo("PKCS5Padding") == 0)
				{
					// With PKCS5Padding only CBC gives a mechanism; ECB or any other mode leaves
					// null.
					if((cipherMode.compareTo("ECB")!=0) && (cipherMode.compareTo("CBC")==0))
					{
						// CKM_DES_CBC_PAD
						retVal = Mechanism.get(293L);
					}
				}				
			}
			break;			
			// CKM_DES3_ECB
			case 306:
			{
				String cipherMode = algorithm.getProperty("ChosenCipherMode");
				String padding = algorithm.getProperty("ChosenPadding");
				
				if(padding.compareTo("NoPadding") == 0)
				{
					if(cipherMode.compareTo("ECB")==0)
					{
						// CKM_DES3_ECB
						retVal = Mechanism.get(306L);
					}
					else if(cipherMode.compareTo("CBC")==0)
					{
						// CKM_DES3_CBC
						retVal = Mechanism.get(307L);
					}
				}
				else if(padding.compareTo("PKCS5Padding") == 0)
				{
					if((cipherMode.compareTo("ECB")!=0) && (cipherMode.compareTo("CBC")==0))
					{
						// CKM_DES3_CBC_PAD
						retVal = Mechanism.get(310L);
					}
				}
			}
			break;
		}
		
		return retVal;
	}
	
	@Override
	public byte[] generateRandom(int bytes) throws SmartCardNotInsertedException, SmartCardErrorException {
		
		byte[] retVal = null;
		try 
		{
			// Random generation and seeding need no PIN, so a public session is used. The finally
			// block releases it on every exit.
			retVal = P11SessionManager.getInstance().openPublicSession(_moduleName, _readerName).generateRandom(bytes);
		} 
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		}
		catch(TokenException tEx)
		{
			// pass through.
			throw new SmartCardErrorException(tEx.getMessage());
		}
		finally 
		{
			// close public session.
			P11SessionManager.getInstance().closePublicSession(_moduleName, _readerName);
		}
		
		return retVal;
	}

	@Override
	public void seedRandom(byte[] seed) throws NotSupportedException,
			SmartCardNotInsertedException, SmartCardErrorException {
		
		try 
		{
			P11SessionManager.getInstance().openPublicSession(_moduleName, _readerName).seedRandom(seed);
		} 
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		}
		catch(TokenException tEx)
		{
			if(tEx instanceof PKCS11Exception)
			{
				// check if if it is a not supported exception
				PKCS11Exception pkcs11Ex = (PKCS11Exception)tEx;
				switch((int)pkcs11Ex.getErrorCode())
				{
					// CKR_FUNCTION_NOT_SUPPORTED
					case 84:
					{
						throw new NotSupportedException(tEx.getMessage());	
					}
					
					default:
					{
						// pass through.
						throw new SmartCardErrorException(tEx.getMessage());						
					}
				}
			}
			else
			{
				// pass through.
				throw new SmartCardErrorException(tEx.getMessage());
			}
		}	
		finally 
		{
			// close public session.
			P11SessionManager.getInstance().closePublicSession(_moduleName, _readerName);
		}
	}

	@Override
	public SmartCardSecretKey generateKey(Algorithm algorithm, long keySizeBits)
			throws SmartCardNotInsertedException, SmartCardErrorException, InvalidKeySizeException, PINException 
	{				
		SmartCardSecretKey retVal = null;				

		// The template, and with it the key size check, comes before the PIN prompt. An invalid
		// size therefore throws without asking the user or opening a session.
		SecretKey template = getSecretKeyTemplate((P11Algorithm)algorithm, (int)keySizeBits);			
				
		try 
		{			
			char[] PIN = getPIN(SUBJECT_USER_PIN);
			
			Session session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName, _readerName, PIN);								
			
			SecretKey secretKey = (SecretKey) session.generateKey(((P11Algorithm)algorithm).getMechanism(), template);
			retVal = new P11SecretKey(secretKey, (int)keySizeBits);					
			
			// inform listener.
			if(_keyGenerationObserver!=null)
			{
				// The observer hears only of keys that were generated; any exception above skips
				// it.
				_keyGenerationObserver.keyGenerated(retVal);
			}
		}
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		} 
		catch (TokenException e) 
		{
			// pass-through.
			throw new SmartCardErrorException(e.getMessage());		
		}
		finally
		{
			// close private session.
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);			
		}
		
		return retVal;
	}

	@Override
	public java.security.KeyPair generateKeyPair(Algorithm algorithm, long keySizeBits)
			throws SmartCardNotInsertedException, SmartCardErrorException, InvalidKeySizeException, PINException 
	{
		java.security.KeyPair retVal = null;
		
		// As in generateKey, an invalid size throws here before any PIN prompt or session.
		KeyPair template = getKeyPairTemplate((P11Algorithm)algorithm, (int)keySizeBits);
		
		// -- generate the key pair.		
		try
		{								
			char[] PIN = getPIN(SUBJECT_USER_PIN);
			
			Session session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName, _readerName, PIN);				
			KeyPair keyPair = session.generateKeyPair(((P11Algorithm)algorithm).getMechanism(), template.getPublicKey(), template.getPrivateKey());			
						
			P11PrivateKey privateKey = new P11PrivateKey(keyPair.getPrivateKey(), (int)keySizeBits);
			P11PublicKey publicKey = new P11PublicKey(keyPair.getPublicKey(), (int)keySizeBits);			
			retVal = new java.security.KeyPair(publicKey, privateKey);
			
			// inform listener.
			if(_keyGenerationObserver!=null)
			{
				_keyGenerationObserver.keyPairGenerated(publicKey, privateKey);				
			}
		}
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		} 
		catch (TokenException e) 
		{
			// pass-through.
			throw new SmartCardErrorException(e.getMessage());		
		}
		finally
		{
			// close private session.
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);			
		}
		
		return retVal;
	}

	@Override
	public byte[] encrypt(Algorithm algorithm, SmartCardKey key, byte[] data)
			throws SmartCardNotInsertedException, SmartCardErrorException, PINException 
	{
		byte[] retVal = null;		
		
		try
		{	
			char[] PIN = getPIN(SUBJECT_USER_PIN);
				
			Session session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName, _readerName, PIN);
			// The casts mean an algorithm or key from another implementation throws
			// ClassCastException.
			session.encryptInit(((P11Algorithm)algorithm).getMechanism(),((P11Key)key).getP11Key());			
			// Init and the single-part call run in the same session. closePrivateSession in
			// finally runs on every exit path.
			retVal = session.encrypt(data);			
		}
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		} 
		catch (TokenException e) 
		{
			// pass-through.
			throw new SmartCardErrorException(e.getMessage());		
		}		
		finally
		{
			// close private session.
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);			
		}
		
		return retVal;
	}

	@Override
	public byte[] decrypt(Algorithm algorithm, SmartCardKey key,
			byte[] encryptedData) throws SmartCardNotInsertedException,
			SmartCardErrorException, PINException 
	{
		byte[] retVal = null;
		
		try
		{	
			char[] PIN = getPIN(SUBJECT_USER_PIN);
				
			Session session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName, _readerName, PIN);
			session.decryptInit(((P11Algorithm)algorithm).getMechanism(),((P11Key)key).getP11Key());			
			retVal = session.decrypt(encryptedData);			
		}
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		} 
		catch (TokenException e) 
		{
			// pass-through.
			throw new SmartCardErrorException(e.getMessage());		
		}
		finally
		{
			// close private session.
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);			
		}
		
		return retVal;
	}

	@Override
	public byte[] sign(Algorithm algorithm, SmartCardKey key, byte[] data)
			throws SmartCardNotInsertedException, SmartCardErrorException, PINException 
	{
		byte[] retVal = null;
		
		try
		{	
			char[] PIN = getPIN(SUBJECT_USER_PIN);
				
			Session session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName, _readerName, PIN);							
			session.signInit(((P11Algorithm)algorithm).getMechanism(),((P11Key)key).getP11Key());			
			retVal = session.sign(data);			
		}
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		} 
		catch (TokenException e) 
		{
			// pass-through.
			throw new SmartCardErrorException(e.getMessage());		
		}
		finally
		{
			// close private session.
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);			
		}
		
		return retVal;
	}

	@Override
	public boolean verify(Algorithm algorithm, SmartCardKey key, byte[] data,
			byte[] signature) throws SmartCardNotInsertedException,
			SmartCardErrorException 
	{
		boolean retVal = false;
		
		try
		{							
			Session session = P11SessionManager.getInstance().openPublicSession(_moduleName, _readerName);								
			session.verifyInit(((P11Algorithm)algorithm).getMechanism(),((P11Key)key).getP11Key());			
			try
			{
				// Any token error from verify itself, such as a bad signature, is reported as
				// false. Failures while opening the session or in verifyInit still throw
				// SmartCardErrorException.
				session.verify(data, signature);
				retVal = true;
			}
			catch(TokenException tEx)
			{
				retVal = false;
			}			
		}
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		} 
		catch (TokenException e) 
		{
			// pass-through.
			throw new SmartCardErrorException(e.getMessage());		
		}
		finally
		{
			// close public session.
			P11SessionManager.getInstance().closePublicSession(_moduleName, _readerName);			
		}
		
		return retVal;
	}

	/**
	 * Always returns false, whatever the key and algorithm.
	 */
	@Override
	public boolean checkKeySupportsAlgorithm(Algorithm aAlgo, SmartCardKey aKey) throws SmartCardNotInsertedException, SmartCardErrorException {
		// just a dummy.
		return false;
	}
	
	@Override
	public byte[] hash(Algorithm algorithm, byte[] data)
			throws SmartCardNotInsertedException, SmartCardErrorException 
	{
		byte[] retVal = null;
		try
		{							
			// Hashing uses no key, so it needs no PIN and only a public session.
			Session session = P11SessionManager.getInstance().openPublicSession(_moduleName, _readerName);								
			session.digestInit(((P11Algorithm)algorithm).getMechanism());			
			retVal = session.digest(data);					
		}
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		} 
		catch (TokenException e) 
		{
			// pass-through.
			throw new SmartCardErrorException(e.getMessage());		
		}
		finally
		{
			// close public session.
			P11SessionManager.getInstance().closePublicSession(_moduleName, _readerName);			
		}
		
		return retVal;
	}

	
	@Override
	public byte[] wrapKey(Algorithm aAlgo, SmartCardKey aWrapKey,
			SmartCardKey aKeyToWrap) throws SmartCardNotInsertedException, SmartCardErrorException, PINException {
		byte[] retVal = null;
		try
		{								
			char[] PIN = getPIN(SUBJECT_USER_PIN);
			
			Session session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName, _readerName, PIN);								
			// The mechanism comes from getWrappingUnwrappingMechanism, so DES and 3DES wrap with
			// the mode and padding set in the algorithm's properties.
			retVal = session.wrapKey(getWrappingUnwrappingMechanism((P11Algorithm)aAlgo), ((P11Key)aWrapKey).getP11Key(), ((P11Key)aKeyToWrap).getP11Key());					
		}
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		} 
		catch (TokenException e) 
		{
			// pass-through.
			throw new SmartCardErrorException(e.getMessage());		
		}
		finally
		{
			// close private session.
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);			
		}
		
		return retVal;
	}

	@Override
	public SmartCardKey unwrapKey(Algorithm aAlgo, SmartCardKey aWrapKey,
			byte[] aEncryptedKey, Class<? extends SmartCardKey> aNeededKeyType) throws SmartCardNotInsertedException, SmartCardErrorException, PINException {
		
		SmartCardKey retVal = null;
				
		Key template = null;		
		// The requested type is tested as a supertype, so a request for SmartCardKey itself also
		// matches here and gets a private key template. The private check must stay first for that
		// to hold. Any other type leaves the template null.
		if(aNeededKeyType.isAssignableFrom(SmartCardPrivateKey.class))
		{
			template = new PrivateKey();
		}
		else if(aNeededKeyType.isAssignableFrom(SmartCardSecretKey.class))
		{
			template = new SecretKey();
		}
		
		try
		{						
			char[] PIN = getPIN(SUBJECT_USER_PIN);
			
			Session session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName, _readerName, PIN);	
			
			Key key = session.unwrapKey(getWrappingUnwrappingMechanism((P11Algorithm)aAlgo), ((P11Key)aWrapKey).getP11Key(), aEncryptedKey, template);
							
			// The wrapper follows the object the token returned, not the requested type. If that
			// object is neither a private nor a secret key, null is returned.
			if(key instanceof PrivateKey)
			{
				retVal = new P11PrivateKey((PrivateKey)key);
			}
			else if(key instanceof SecretKey)
			{
				retVal = new P11SecretKey((SecretKey)key);
			}
			
		}
		catch (SmartCardNotInsertedException e) 
		{
			// pass-through.
			throw e;
		} 
		catch (TokenException e) 
		{
			// pass-through.
			throw new SmartCardErrorException(e.getMessage());		
		}
		finally
		{
			// close private session.
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);			
		}
		
		return retVal;
	}
	
	/**
	 * Removal leaves the cached PIN and the login flag as they are.
	 */
	@Override
	public void onSmartCardRemovedEvent() 
	{
		// ignore.
	}

	@Override
	public boolean isPINCached() throws SmartCardNotInsertedException {
		// Reports false while caching is off, even when a login has stored a PIN that getPIN keeps
		// using.
		return (_allowPINCaching && (_cachedPIN!=null));
	}

	@Override
	public void setCachedPIN(char[] pin, boolean loginLogout) throws SmartCardNotInsertedException,
			PINException, PINCachingNotAllowedException 
	{	
		// With caching off and no login or logout requested, this call changes nothing and throws
		// nothing.
		if(_allowPINCaching || loginLogout)
		{			
			if(pin!=null)
			{	
				// check PIN.
				try
				{
					// open a private session to check the PIN.
					P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName, _readerName, pin);

					// The PIN is stored only after openPrivateSession returned, so a PIN the token
					// rejects throws out of here and leaves the previous cache in place. The
					// caller's array is kept by reference, so wiping it afterwards also wipes the
					// cache.
					_cachedPIN = pin;				
					
					if(loginLogout)
					{
						// set flag.
						_loginActive = true;
					}
				}								
				finally
				{
					// close private session.
					P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);	
				}
			}
			else
			{
				// erase cached PIN.
				_cachedPIN = null;				
				// A null PIN drops the login flag only on logout. A plain clear leaves the flag
				// set, and getPIN then prompts anyway because the cache is null.
				if(loginLogout)
				{
					// clear login flag.
					_loginActive = false;
				}
			}			
		}
	}

	/**
	 * Holds one observer. Registering replaces the previous one, and null stops notifications.
	 */
	@Override
	public void registerSmartCardKeyGenerationObserver(Smartcard.SmartCardKeyGenerationObserver observer) 
	{
		_keyGenerationObserver = observer;
	}
}
