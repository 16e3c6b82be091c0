package com.teltemex.sdk.core.smartcard.interfaces;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidAttributeIdentifierException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidCertificateException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidSmartCardObjectException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardCertificate;
import com.teltemex.sdk.core.smartcard.types.SmartCardObject;
import com.teltemex.sdk.core.smartcard.types.SmartCardObjectAttribute;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * This class defines all functions needed for accessing persistent memory on the smart card<br>
 */
@SuppressWarnings("JavadocReference")
public interface SmartCardPersistentMemoryFunctions
{

	/**
	 * This function is called when a smart card has been removed by the user.
	 */
	public void onSmartCardRemovedEvent();

	/**
	 * This function requests all public information on the smart card and stores it internally.<br>
	 * Public information can be retrieved without authentication, in other words the PKCS#11/Smartcard PIN does not need to be inserted.
	 * 
	 * @throws SmartCardNotInsertedException if the smart card is not inserted
	 */
	public void loadPublic() throws SmartCardNotInsertedException;

	/**
	 * This function requests all private information and stores it internally.<br>
	 * Private information can only be retrieved with authentication, in other words the PKCS#11/Smartcard PIN needs to be inserted.
	 * 
	 * @param PIN PKCS#11/Smartcard PIN
	 * @throws SmartCardNotInsertedException If the smart card is not inserted
	 */
	public void loadPrivate(char[] PIN) throws SmartCardNotInsertedException, PINException;

	/**
	 * This function deletes a given object from the smart card.
	 * 
	 * @param object Object to be deleted
	 * @throws SmartCardNotInsertedException If smart card is not inserted
	 */
	public void deleteObject(SmartCardObject object) throws SmartCardNotInsertedException, PINException, SmartCardErrorException;

	/**
	 * This function creates the given object on the smart card.<br>
	 * The return value is the actual object on the card.
	 * 
	 * @param object secret key to be created
	 * @param label  Label for the new created object
	 * @return secret key that has been created
	 * @throws SmartCardNotInsertedException If smart card is not inserted
	 */
	public SmartCardSecretKey createObject(SecretKey object, String label) throws SmartCardNotInsertedException, PINException, InvalidKeyException, SmartCardErrorException;

	/**
	 * This function creates the given object on the smart card.<br>
	 * The return value is the actual object on the card.
	 * 
	 * @param object KeyPair to be created
	 * @param label  label for the new created object
	 * @return KeyPair that has been created
	 * @throws SmartCardNotInsertedException If smart card is not inserted
	 */
	public KeyPair createObject(KeyPair object, String label) throws SmartCardNotInsertedException, PINException, InvalidKeyException, SmartCardErrorException;

	/**
	 * This function creates the given object on the smart card.<br>
	 * The return value is the actual object on the card.
	 * 
	 * @param object    Certificate to be created
	 * @param label     Label for the new created object
	 * @return Certificate that has been created
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws InvalidCertificateException   if certificate is not valid
	 */
	public SmartCardCertificate createObject(Certificate object, String label) throws SmartCardNotInsertedException, PINException, InvalidCertificateException, SmartCardErrorException;

	/**
	 * This function searched for all private {@link SmartCardObject}.<br>
	 * 
	 * @param objectClass Class of objects to be found
	 * @return all {@link SmartCardObject}
	 * @throws SmartCardNotInsertedException        if the smart card is not inserted
	 * @throws InvalidSmartCardObjectException      if the given {@link SmartCardObject} is not valid
	 * @throws PINException                         if the PIN is invalid
	 */
	public List<SmartCardObject> findPrivateObjects(Class<? extends SmartCardObject> objectClass) throws SmartCardNotInsertedException, SmartCardErrorException, InvalidSmartCardObjectException, PINException;

	/**
	 * This function searched for all public {@link SmartCardObject}.<br>
	 * 
	 * @param objectClass Class of objects to be found
	 * @return all {@link SmartCardObject}
	 * @throws SmartCardNotInsertedException        if the smart card is not inserted
	 * @throws InvalidSmartCardObjectException      if the given {@link SmartCardObject} is not valid
	 */
	public List<SmartCardObject> findPublicObjects(Class<? extends SmartCardObject> objectClass) throws SmartCardNotInsertedException, SmartCardErrorException, InvalidSmartCardObjectException;

	/**
	 * This function modifies the given {@link SmartCardAttributeTypes.SmartCardAttributeType} in the given {@link SmartCardObject}.<br>
	 * 
	 * @param object             {@link SmartCardObject} to be modified
	 * @param objectAttribute    attribute to be modified
	 * @throws SmartCardNotInsertedException        if the smart card is not inserted
	 * @throws PINException                         if the PIN is invalid
	 * @throws InvalidAttributeIdentifierException  if the attribute id is invalid
	 * @throws SmartCardErrorException              if a smart card error occured
	 */
	public void modifyObject(SmartCardObject object, SmartCardObjectAttribute objectAttribute) throws SmartCardNotInsertedException, PINException, InvalidAttributeIdentifierException, SmartCardErrorException;

}
