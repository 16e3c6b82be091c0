/*
 * Presents the objects stored on a smartcard as a JCE key store. Each object's ID is its alias,
 * and one alias can hold several objects: certificates plus a public, private or secret key.
 * engineLoad logs in and fetches the objects: private objects with a password, public objects
 * without one. It caches them in a list that a one-permit semaphore guards, and registers this
 * store for key-generation callbacks, which append new keys to that list. Queries scan the cached
 * list; writes change the card first and then mirror the change in the list. Until a load
 * succeeds, and after a card removal, the list is null, so queries return empty, false or null and
 * writes fail.
 */
package com.teltemex.jce.crypto.impls;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.smartcard.Smartcard;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidAttributeIdentifierException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidCertificateException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidSmartCardObjectException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardAttributeTypes;
import com.teltemex.sdk.core.smartcard.types.SmartCardCertificate;
import com.teltemex.sdk.core.smartcard.types.SmartCardDummyCertificate;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardObject;
import com.teltemex.sdk.core.smartcard.types.SmartCardObjectAttribute;
import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;

/**
 * KeyStore Implementation.
 * implements the intelligent handling of smartcard Entries
 */
public class KeyStoreImpl extends BaseImpl implements CryptoKeyStore, Smartcard.SmartCardKeyGenerationObserver{

	/**
	 * true if load was already called, false otherwise
	 */
	private boolean _wasLoadCalled = false;
	/**
	 * password passed to load, null if loaded without password or after card removal/insertion
	 */
	private char[] _password = null;
	/**
	 * list of smartcard objects
	 */
	private List<SmartCardObject> _smartCardObjects = null;
	/**
	 * guards access to the list of smartcard objects
	 */
	private Semaphore _semaphore = null;
	
//**********************************************************************************************************************************
//*		public methods																											   *
//**********************************************************************************************************************************
	
	/**
	 * the only constructor of this class
	 * @param reader the smartcardreader which will be used
	 * @throws NullPointerException on passing Null parameter
	 * @throws SmartCardNotInsertedException on no smartCard existing in smartCardReader
	 */
	public KeyStoreImpl(Reader reader) throws NullPointerException, SmartCardNotInsertedException {
		
		super(reader);
		// One permit makes reads and replacements of the cached list reference exclusive between
		// card-event callbacks and key store callers.
		_semaphore = new Semaphore(1);
	}
	
	@Override
	public void onCardRemoval() {
		
		// The card is gone, so the login password and the cached objects are dropped;
		// getSmartCardObjects then throws, and every query reports an empty store until the next
		// load or insertion.
		super.onCardRemoval();
		_password = null;
		setSmartCardObjects(null);
	}

	@Override
	public void onCardInsertion(Smartcard smartCard) {
		
		super.onCardInsertion(smartCard);
		// The cache is rebuilt only if a load succeeded earlier; otherwise the store stays empty
		// until engineLoad is called.
		if (_wasLoadCalled) {
			
			try {
				
				// The new card is read only through its public objects, so engineGetCertificate
				// cannot self-sign until engineLoad is called again with a password.
				_password = null;
				smartCard.getSmartCardPersistentMemoryFunctions().loadPublic();
				List<SmartCardObject> smartCardObjects = super.getSmartcard().getSmartCardPersistentMemoryFunctions().findPublicObjects(null);
				setSmartCardObjects(smartCardObjects);
				// If any step fails, the exception is swallowed and the cache keeps its previous
				// value, which is null after a removal.
				super.getSmartcard().getSmartCardCryptoFunctions().registerSmartCardKeyGenerationObserver(this);  
			} catch (SmartCardNotInsertedException | SmartCardErrorException | InvalidSmartCardObjectException e) { }
		}
	}

//**********************************************************************************************************************************

	@Override
	public Enumeration<String> engineAliases() {
		
		// Several objects can share one ID, so each ID is added once: a certificate, public key
		// and private key all under "A" give the single alias "A".
		Vector<String> result = new Vector<String>();
		
		if (isEnabled()) {
			
			try {
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				for (SmartCardObject o : smartCardObjects) {
					
					String alias = o.getID();
					if (!result.contains(alias)) { result.add(alias); }
				}			
			} catch (SmartCardNotInsertedException e) { }
		}
		return result.elements();
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		
		boolean retVal = false;
		
		if (isEnabled()) {
			
			try {
				// Any object type under the alias counts, and the match is exact, as compareTo
				// returns 0 only for equal strings.
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				for (SmartCardObject o : smartCardObjects) {
					
					if (o.getID().compareTo(alias) == 0) {

						retVal = true;
						break;
					}
				}			
			} catch (SmartCardNotInsertedException e) {}
		}
		return retVal;
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		
		// isEnabled guards every write, and the no-card message is used whenever it is false.
		if (!isEnabled()) {
			
			throw new KeyStoreException("no smartcard or different smartcard is inserted");
		}
		
		// Matches are collected and removed after the loop, because removing inside the for-each
		// would disturb its iterator. A PINException leaves that object on the card and in the
		// list, and reaches the caller.
		Vector<SmartCardObject> toRemove = new Vector<SmartCardObject>();
		
		try {
			List<SmartCardObject> smartCardObjects = getSmartCardObjects();
			// Objects of every type with the alias are deleted from the card: certificates as well
			// as keys.
			for (SmartCardObject o : smartCardObjects) {
				
				if (o.getID().compareTo(alias) == 0) {
					
					try {
						
						super.getSmartcard().getSmartCardPersistentMemoryFunctions().deleteObject(o);
						toRemove.add(o);						
					} catch (SmartCardNotInsertedException e) {
						
						throw new KeyStoreException("smartcard was removed during transaction - objects could still be present");
					} catch (PINException e) {
						
						throw new KeyStoreException(e.getMessage());
					} catch (SmartCardErrorException s) {
						
						throw new KeyStoreException(s.getMessage());
					}
				}
			}		
			// The list is fetched again here, but getSmartCardObjects returns the same shared
			// list, so the removals land in the cache that every other method reads.
			for (SmartCardObject o : toRemove) { getSmartCardObjects().remove(o);	}
		} catch (SmartCardNotInsertedException e) {
			
			throw new KeyStoreException("currently there is no smartcard inserted");
		}
			
	}

	@Override
	public SmartCardCertificate  engineGetCertificate(String alias) {
		
		// Key entries and certificate entries are resolved differently: key entries prefer a
		// certificate that matches the entry's public key, and certificate entries take the first
		// certificate with the alias.
		SmartCardCertificate retVal = null;
		try {
			if (isEnabled()) {
				
				if (engineIsKeyEntry(alias)) {
					
					// For a secret key entry or an imported private key there is no public key: the
					// first certificate stored under the alias is given, else the method returns null
					// from the check below.
					SmartCardPublicKey publicKey = getPublicKey(alias);
					List<SmartCardObject> smartCardObjects = getSmartCardObjects();
					// try getting certificate which fits the publicKey found
					for (SmartCardObject o : smartCardObjects) { 
						
						if ((o instanceof SmartCardCertificate) && (o.getID().compareTo(alias) == 0)) {
							
							SmartCardCertificate cert = (SmartCardCertificate) o;
							
							// The matching certificate is linked to the public key, which is what
							// later moves it to the front in engineGetCertificateChain.
							if (publicKey == null || cert.isCertOfPublicKey(publicKey)) {
								
								cert.setPublicKey(publicKey);
								retVal = cert;
								break;
							}
						}	
					}
					
					// if no certificate found create a DummyCert, which fakes to be a certificate
					if (retVal == null) {
						
						try {
							
							// With neither a certificate nor a public key there is nothing to
							// wrap, so the method returns null.
							if (publicKey == null) { assert (false); return retVal; }
							// The placeholder is built fresh on every call and is never added to
							// the cached list or written to the card.
							retVal = new SmartCardDummyCertificate(publicKey);
						} catch (NullPointerException e) { return null; }
						
						// if password set and the private key is there, create a self-signed certificate
						if (_password != null && getPrivateKey(alias) != null) {
							
							SmartCardPrivateKey privateKey = getPrivateKey(alias);
							// getKeySigner throws SmartCardNotInsertedException when no card is
							// present; the outer catch turns that into a null result.
							KeySigner keySigner = getKeySigner();
							byte[] encodedCert = keySigner.getSelfSignedCert(publicKey, privateKey, _password);
							((SmartCardDummyCertificate) retVal).setEncodedCertificate(encodedCert);
						} else {
							
							// otherwise fill DummyCertificate with dummy certificate bytes
							byte[] dummy = getKeySigner().getDummyCert(publicKey);
							((SmartCardDummyCertificate) retVal).setEncodedCertificate(dummy);
						}
					}									
				} else {
					
					// This branch covers aliases that hold only certificates: the first
					// certificate in list order is returned.
					List<SmartCardObject> smartCardObjects = getSmartCardObjects();
					for (SmartCardObject o : smartCardObjects) { 
						
						if (o instanceof SmartCardCertificate) {
							
							if (o.getID().compareTo(alias) == 0) {
								
								retVal = (SmartCardCertificate) o;
								break;
							}
						}	
					}
				}					
			}
		} catch (SmartCardNotInsertedException e) {
			
			return null;
		}
		return retVal;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		
		String retVal = null;
		
		if (isEnabled()) {
			
			try {
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				for (SmartCardObject o : smartCardObjects) { 
					
					if (o instanceof SmartCardCertificate) {
						
						// Matching relies on the certificate's equals, and the ID of the first
						// equal certificate is returned; null if none is equal or no card is
						// loaded.
						if ( o.equals(cert) ) {
							
							retVal = o.getID();
							break;
						}
					}	
				}			
			} catch (SmartCardNotInsertedException e) { }
		}
		return retVal;
	}

	@Override
	public SmartCardCertificate[] engineGetCertificateChain(String alias) {
		
		SmartCardCertificate[] retVal = null;
		
		if (isEnabled()) {
			
			Vector<SmartCardCertificate> certificates = new Vector<SmartCardCertificate>();			
			try {
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				// Every certificate under the alias is gathered in list order; a missing cache
				// leaves the vector empty, and the method returns null.
				for (SmartCardObject o : smartCardObjects) {
					
					if (o instanceof SmartCardCertificate) {
						
						if (o.getID().compareTo(alias) == 0) {
							
							certificates.add((SmartCardCertificate) o);
						}
					}
				}				
			} catch (SmartCardNotInsertedException e) { }
			
			// The first certificate that already has a public key set, for instance by
			// engineGetCertificate, is moved to the front as the entry's own certificate. The
			// break directly after the change ends the for-each before its iterator runs again.
			// Example: [c1, c2 with key] becomes [c2, c1].
			for (SmartCardCertificate c : certificates) {
				
				if (c.getPublicKey() != null) {
					
					certificates.remove(c);
					certificates.insertElementAt(c, 0);
					break;					
				} 
			}
			
			// An alias without certificates gives null rather than an empty array.
			if (certificates.size() > 0) {
				
				retVal = new SmartCardCertificate[certificates.size()];
				retVal = certificates.toArray(retVal);							
			}
		}
		return retVal;
	}

	/**
	 * Creation dates are not read from the card; every alias yields null.
	 */
	@Override
	public Date engineGetCreationDate(String alias) {

		//TODO: what should we do?
		return null;
	}

	/**
	 * The password argument is never read: access to private objects depends only on the PIN given
	 * to engineLoad.
	 */
	@Override
	public SmartCardKey engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		
		SmartCardKey retVal = null;
		
		if (!isEnabled()) {
			
			throw new NoSuchAlgorithmException("no smartcard or different smartcard is inserted");
		}
		try {
			if (engineIsKeyEntry(alias)) {
							
				SmartCardPrivateKey privateKey = null;
				SmartCardPublicKey publicKey = null;
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				// A private or secret key under the alias ends the scan at its first occurrence,
				// while a public key is only remembered, so a later private key still wins.
				// Example: [public A, private A] gives the private key.
				for (SmartCardObject o : smartCardObjects) {
					
					if (o instanceof SmartCardPrivateKey) {
						
						if (o.getID().compareTo(alias) == 0) {						
							
							privateKey = (SmartCardPrivateKey) o;
							break;
						}
					} else if (o instanceof SmartCardPublicKey) {
						
						if (o.getID().compareTo(alias) == 0) {						
							
							publicKey = (SmartCardPublicKey) o;
						}
					} else  if (o instanceof SmartCardSecretKey) {
						
						if (o.getID().compareTo(alias) == 0) {						
							
							retVal = (SmartCardSecretKey) o;
							break;
						}
					}
				}						
				
				// The priority is secret or private key first, then the last public key with the
				// alias; a non-key entry gives null.
				if (retVal == null) {
					retVal = privateKey;
					if (privateKey == null) {
						retVal = publicKey;
					}
				}
			}
		} catch (SmartCardNotInsertedException e) {
			
			// The no-card case is mapped to NoSuchAlgorithmException because that is one of the
			// exceptions the method declares.
			throw new NoSuchAlgorithmException("currently there is no smartcard inserted");
		}						
		return retVal;
	}


	@Override
	public boolean engineIsCertificateEntry(String alias) {
		
		// The result is true only when exactly one certificate and no private or secret key carry
		// the alias; public keys are ignored.
		boolean retVal = false;
		
		if (isEnabled()) {
			
			retVal = true;
			int counter = 0;
			try {
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				for (SmartCardObject o : smartCardObjects) {
					
					if (o instanceof SmartCardCertificate) {
						if (o.getID().compareTo(alias) == 0) {
							// A second certificate means a chain, so the alias is treated as a key
							// entry. Example: two certificates under "A" gives false here and true
							// in engineIsKeyEntry.
							if (++counter > 1) { retVal = false; break; }							
						}						
					} else if (o instanceof SmartCardPrivateKey | o instanceof SmartCardSecretKey) {
						
						if (o.getID().compareTo(alias) == 0) { retVal = false; break; }
					}
				}							
				// An alias with no certificate at all is not a certificate entry.
				if (retVal && counter == 0) { retVal = false; }
			} catch (SmartCardNotInsertedException e) {}
		} 		
		return retVal;
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		
		boolean retVal = false;
		try {
			if (isEnabled()) {
				// Any key type under the alias, or at least two certificates, makes a key entry;
				// an unknown alias gives false here and in engineIsCertificateEntry.
				int counter = 0;
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				for (SmartCardObject o : smartCardObjects) {
					
					if (o instanceof SmartCardCertificate) {
						if (o.getID().compareTo(alias) == 0) {
							if (++counter > 1) { retVal = true; break; }							
						}						
					} else if (o instanceof SmartCardPrivateKey | o instanceof SmartCardSecretKey) {
						
						if (o.getID().compareTo(alias) == 0) { retVal = true; break; }
					} else if (o instanceof SmartCardPublicKey) {
						
						if (o.getID().compareTo(alias) == 0) { retVal = true; break; }
					}
				}				
			}
		} catch (SmartCardNotInsertedException e) {	}
		
		return retVal;
	}

	@SuppressWarnings("resource")
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		
		if (!isEnabled()) {
			
			throw new IOException("no smartcard or different smartcard is inserted");
		}
		
		try {
			
			List<SmartCardObject> smartCardObjects;
			if (password != null) {
				
				// A non-null password is used as the card PIN before private objects are fetched;
				// a wrong PIN reaches the caller as the IOException below.
				super.getSmartcard().getSmartCardPersistentMemoryFunctions().loadPrivate(password);
				smartCardObjects = super.getSmartcard().getSmartCardPersistentMemoryFunctions().findPrivateObjects(null);
			} else {
	
				super.getSmartcard().getSmartCardPersistentMemoryFunctions().loadPublic();
				smartCardObjects = super.getSmartcard().getSmartCardPersistentMemoryFunctions().findPublicObjects(null);
			}
			// The password and cache are stored only after the card calls succeed, so a failed
			// login leaves the previous state unchanged.
			_password = password;
			setSmartCardObjects(smartCardObjects);
			super.getSmartcard().getSmartCardCryptoFunctions().registerSmartCardKeyGenerationObserver(this);  
			// Set last, so onCardInsertion reloads only after at least one successful load.
			_wasLoadCalled = true;
			
		} catch(SmartCardNotInsertedException e){
			
			throw new IOException("currently no smartcard is inserted");
		} catch (PINException e) {
			
			throw new IOException("invalid password");
		} catch (SmartCardErrorException s) {
			
			throw new IOException(s.getMessage());
		} catch (InvalidSmartCardObjectException e) {
			
			throw new IOException(e.getMessage());
		}		
	}
	


	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		
		if (!isEnabled()) {
			
			throw new KeyStoreException("no smartcard or different smartcard is inserted");
		}
		
		// An existing certificate entry is replaced, but an existing key entry is refused, so key
		// material is never deleted through this call.
		if (engineContainsAlias(alias)) {
			
			if (engineIsKeyEntry(alias)) {
				
				throw new KeyStoreException("this is a KeyEntry and can't be overwritten!");
			}
			engineDeleteEntry(alias);
		}
		
		if (cert instanceof SmartCardCertificate) {
			
			try {
				// Certificates that already belong to the card are cloned before being written
				// again under the new alias.
				Certificate copy = ((SmartCardCertificate) cert).getClone();
				SmartCardCertificate certificate = super.getSmartcard().getSmartCardPersistentMemoryFunctions().createObject(copy, alias);
				// The returned card object is appended to the field directly, without going
				// through the semaphore.
				_smartCardObjects.add(certificate);
				
			} catch (InvalidCertificateException e) { 
			
				throw new KeyStoreException(e.getMessage());
			} catch(SmartCardNotInsertedException e){
				
				throw new KeyStoreException("currently there is no smartcard inserted");
			} catch (PINException e) {
				
				throw new KeyStoreException(e.getMessage());
			} catch (SmartCardErrorException s) {
				
				throw new KeyStoreException(s.getMessage());
			}
		} else {
			
			try {
				SmartCardCertificate certificate = super.getSmartcard().getSmartCardPersistentMemoryFunctions().createObject(cert, alias);
				_smartCardObjects.add(certificate);	
			} catch (SmartCardNotInsertedException e) {
				
				throw new KeyStoreException("currently there is no smartcard inserted");
			} catch (PINException e) {
				
				throw new KeyStoreException(e.getMessage());
			} catch (InvalidCertificateException i) {
				
				throw new KeyStoreException(i.getMessage());
			} catch (SmartCardErrorException s) {
				
				throw new KeyStoreException(s.getMessage());
			} 			
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		
		// Importing raw key bytes is refused in every case; only the message depends on whether
		// the card is present.
		if (isEnabled()) {
			
			throw new KeyStoreException("this function is currently not supported");
		}
		throw new KeyStoreException("no smartcard or different smartcard is inserted");		
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		
		if (!isEnabled()) {
			
			throw new KeyStoreException("no smartcard or different smartcard is inserted");
		}
		boolean rename = false;
		
		// The card PIN is the only protection, so a per-key password is rejected in the else
		// branch below.
		if (password == null) {
			
			// Keys that already live on the card are not copied; their ID is changed to the new
			// alias, and rename makes the chain loop below skip cloning SmartCardCertificate
			// objects.
			if (key instanceof SmartCardPrivateKey) {
				
				rename = true;
				try {
					renamePrivateKeyKeyEntry(alias, (SmartCardPrivateKey) key, chain);
				}  catch(SmartCardNotInsertedException e){
					
					throw new KeyStoreException("currently there is no smartcard inserted");
				} catch (PINException e) {
					
					throw new KeyStoreException(e.getMessage());
				} catch (SmartCardErrorException s) {
					
					throw new KeyStoreException(s.getMessage());
				}
			} else if (key instanceof SmartCardPublicKey) {
				
				rename = true;
				try {
					renamePublicKeyKeyEntry(alias, (SmartCardPublicKey) key, chain);
				} catch(SmartCardNotInsertedException e){
					
					throw new KeyStoreException("currently there is no smartcard inserted");
				} catch (PINException e) {
					
					throw new KeyStoreException(e.getMessage());
				} catch (SmartCardErrorException s) {
					
					throw new KeyStoreException(s.getMessage());
				}
			} else if (key instanceof SmartCardSecretKey) {
				
				rename = true;
				try {
					renameSecretKeyKeyEntry(alias, (SmartCardSecretKey) key);
				}  catch(SmartCardNotInsertedException e){
					
					throw new KeyStoreException("currently there is no smartcard inserted");
				} catch (PINException e) {
					
					throw new KeyStoreException(e.getMessage());
				} catch (SmartCardErrorException s) {
					
					throw new KeyStoreException(s.getMessage());
				}
			} else {		
				
				// A foreign key first clears whatever the alias holds, then is created on the card
				// by type. A key that is neither a SecretKey, PublicKey nor PrivateKey is not
				// created, although the alias has already been cleared.
				engineDeleteEntry(alias);			
				try {
					if (key instanceof SecretKey) {
						
						SmartCardSecretKey secretkey = super.getSmartcard().getSmartCardPersistentMemoryFunctions().createObject((SecretKey) key, alias);
						_smartCardObjects.add(secretkey);
					} else if (key instanceof PublicKey) {
						
						// The card API takes key pairs, so a lone public key is wrapped with a
						// null private half, and only the public half is cached.
						KeyPair kPair = new KeyPair((PublicKey) key, null);
						kPair = super.getSmartcard().getSmartCardPersistentMemoryFunctions().createObject( kPair, alias );
						_smartCardObjects.add((SmartCardObject) kPair.getPublic());						
					} else if (key instanceof PrivateKey) {
						
						// Importing a private key returns a pair, and both halves the card holds are
						// added to the cached list.
						KeyPair kPair = new KeyPair( null, (PrivateKey) key);							
						kPair = super.getSmartcard().getSmartCardPersistentMemoryFunctions().createObject( kPair, alias );
						_smartCardObjects.add((SmartCardObject) kPair.getPrivate());
						if (kPair.getPublic() != null) { _smartCardObjects.add((SmartCardObject) kPair.getPublic()); }
					}
				} catch(SmartCardNotInsertedException e) {

					throw new KeyStoreException("currently there is no smartcard inserted");
				} catch (PINException e) {
					
					throw new KeyStoreException(e.getMessage());
				} catch (InvalidKeyException i) {
					
					throw new KeyStoreException(i.getMessage());
				} catch (SmartCardErrorException s) {
					
					throw new KeyStoreException(s.getMessage());
				}  
			}
		} else { 
			
			throw new KeyStoreException("since we are working on smartcards you can't protect a single key with a second password!"); 
		}
		
		if (chain != null) {
			
			try {				
				// Each chain certificate is stored under the alias in array order.
				for (Certificate c : chain) {
					
					// Placeholder certificates from engineGetCertificate are never written to the
					// card.
					if (c instanceof SmartCardDummyCertificate) {
						
						continue;					
					} else if ((c instanceof SmartCardCertificate) && !rename) {
						
						Certificate copy = ((SmartCardCertificate) c).getClone();
						SmartCardCertificate certificate = super.getSmartcard().getSmartCardPersistentMemoryFunctions().createObject(copy, alias);
						_smartCardObjects.add(certificate);
					} else {
						
						boolean doImport = true;
						
						// A certificate whose encoding is null or fails is skipped silently rather
						// than aborting the import.
						try {
							if (c.getEncoded() == null) { doImport = false; }
						} catch (CertificateEncodingException e) { doImport = false; }
						if (doImport) { 
							
							SmartCardCertificate cert = super.getSmartcard().getSmartCardPersistentMemoryFunctions().createObject(c, alias);
							_smartCardObjects.add(cert);
						} 
					}						
				}
			} catch(SmartCardNotInsertedException e){
				
				throw new KeyStoreException("currently there is no smartcard inserted");
			} catch (PINException e) {
				
				throw new KeyStoreException(e.getMessage());
			} catch (InvalidCertificateException e) {
				
				throw new KeyStoreException(e.getMessage());
			} catch (SmartCardErrorException s) {
				
				throw new KeyStoreException(s.getMessage());
			}
		} 	
	} 

	@Override
	public int engineSize() {
		
		int retVal = 0;
		
		// The count is of distinct IDs, so it always equals the number of aliases that
		// engineAliases returns.
		if (isEnabled()) {
			
			Vector<String> result = new Vector<String>();			
			try {
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				for (SmartCardObject o : smartCardObjects) {
					
					String alias = o.getID();
					if (!result.contains(alias)) { result.add(alias); retVal++; }
				}			
			} catch (SmartCardNotInsertedException e) { }
		} 	
		return retVal;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		
		// Every write already goes straight to the card, so storing to a stream is refused on
		// every call.
		throw new IOException("this is not supported since we are operating on a hardware smartcard and each modification is stored at all!");
	}
	
	@Override
	public void keyGenerated(SmartCardSecretKey key) {
		
		// Called after registration in engineLoad or onCardInsertion, so keys generated on the
		// card show up without a reload.
		_smartCardObjects.add(key);
	}

	@Override
	public void keyPairGenerated(SmartCardPublicKey publicKey, SmartCardPrivateKey privateKey) {
		
		// Both halves of a generated pair are cached under their card IDs.
		_smartCardObjects.add(publicKey);
		_smartCardObjects.add(privateKey);		
	}

//**********************************************************************************************************************************
//*		private methods																											   *
//**********************************************************************************************************************************

	/**
	 * returns a list of smartcard objects
	 * @return a list of smartcard objects
	 * @throws SmartCardNotInsertedException on no smartCard existing in smartCardReader
	 */
	private List<SmartCardObject> getSmartCardObjects() throws SmartCardNotInsertedException {
		
		// This hands back the shared list itself, not a copy; the semaphore only guards reading
		// the reference.
		List<SmartCardObject> retVal = null;
		try {
			_semaphore.acquire();	
			if (_smartCardObjects != null) { retVal = _smartCardObjects; }
			_semaphore.release();
		} catch (InterruptedException e) {}
		
		// A null cache (no load yet, card removed, or an interrupted wait) is reported as no card.
		// Most callers swallow this exception as "no data".
		if (retVal == null) { throw new SmartCardNotInsertedException("currently there is no smartcard inserted"); }
		return retVal;
	}
	
	/**
	 * sets the smartcard objects
	 * @param smartCardObjects 	the smartcard objects to store internally
	 */
	private void setSmartCardObjects(List<SmartCardObject> smartCardObjects) {
		
		// If the wait is interrupted, the assignment is skipped and the old list stays in place.
		try {
			_semaphore.acquire();	
			_smartCardObjects = smartCardObjects;
			_semaphore.release();
		} catch (InterruptedException e) {} 
	}
	
	/**
	 * returns a SmartCardPublicKey on passed alias
	 * @param alias the alias of SmartCardPublicKey which will be fetched
	 * @return a SmartCardPublicKey on passed alias
	 */
	private SmartCardPublicKey getPublicKey(String alias) {
		
		// The first public key under the alias is returned; null when there is none or no card is
		// present.
		SmartCardPublicKey retVal = null;
		try {
			if (isEnabled()) {
			
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				for (SmartCardObject o : smartCardObjects) { 
					
					if ((o instanceof SmartCardPublicKey) && (o.getID().compareTo(alias) == 0)) {
						
						retVal = (SmartCardPublicKey) o;
						break;
					}				
				}
			}			
		}catch (SmartCardNotInsertedException e) {}
		return retVal;
	}
	
	/**
	 * returns a SmartCardPrivateKey on passed alias
	 * @param alias the alias of SmartCardPrivateKey which will be fetched
	 * @return a SmartCardPrivateKey on passed alias
	 */
	private SmartCardPrivateKey getPrivateKey(String alias) {
		
		// The first private key under the alias is returned; null when there is none or no card is
		// present.
		SmartCardPrivateKey retVal = null;
		try {
			if (isEnabled()) {
			
				List<SmartCardObject> smartCardObjects = getSmartCardObjects();
				for (SmartCardObject o : smartCardObjects) { 
					
					if (o instanceof SmartCardPrivateKey) {
						
						if (o.getID().compareTo(alias) == 0) {

							retVal = (SmartCardPrivateKey) o;
							break;							
						}						
					}
				}
			}			
		}catch (SmartCardNotInsertedException e) {}
		return retVal;
	}
	
	/**
	 * deletes the Certificates on passed alias
	 * @param alias the passed alias
	 * @throws SmartCardNotInsertedException on no smartCard existing in smartCardReader
	 * @throws PINException on password wrong
	 * @throws SmartCardErrorException on smartCard errors
	 */
	private void deleteCerts(String alias) throws SmartCardNotInsertedException, PINException, SmartCardErrorException {
		
		// A card removal on one certificate is only noted, so deletion of the remaining
		// certificates is still attempted. The deleted ones leave the cache before the exception
		// is rethrown. A PINException or SmartCardErrorException propagates at once and skips
		// removeAll.
		boolean errorOccured = false;
		Vector<SmartCardCertificate> certs = new Vector<SmartCardCertificate>();
		List<SmartCardObject> smartCardObjects = getSmartCardObjects();
		for (SmartCardObject o : smartCardObjects) { 
		
			if (o instanceof SmartCardCertificate) {
			
				if (o.getID().compareTo(alias) == 0) {
					
					try {
						
						super.getSmartcard().getSmartCardPersistentMemoryFunctions().deleteObject(o);
						certs.add((SmartCardCertificate) o);
						
					} catch (SmartCardNotInsertedException e) {
						
						errorOccured = true;
					}
				}									
			}					
		}	
		smartCardObjects.removeAll(certs);
		if (errorOccured) throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
	}

	/**
	 * rename of PrivateKey-Entry
	 * @param alias the new alias
	 * @param key the new PrivateKey
	 * @param chain the certificate chain attached to passed key
	 * @throws SmartCardNotInsertedException on no smartCard existing in smartCardReader
	 * @throws KeyStoreException on several errors
	 * @throws PINException on password wrong
	 * @throws SmartCardErrorException on smartCard errors
	 */
	private void renamePrivateKeyKeyEntry(String alias, SmartCardPrivateKey key, Certificate[] chain) throws KeyStoreException, SmartCardNotInsertedException, PINException, SmartCardErrorException {

		String oldAlias = key.getID();
		// Example: moving a key from "A" to "B" clears "B", sets the private key's ID to "B" on
		// the card, does the same for the public key still found under "A", and finally deletes
		// every cached object whose ID still equals "A".
		if (oldAlias.compareTo(alias) != 0) {
			
			engineDeleteEntry(alias);
			SmartCardObjectAttribute<String> idAttribute = new SmartCardObjectAttribute<String>(SmartCardAttributeTypes.ID, alias);
			try {
				
				super.getSmartcard().getSmartCardPersistentMemoryFunctions().modifyObject(key, idAttribute);
			} catch(SmartCardNotInsertedException e){
				
				throw new KeyStoreException("currently there is no smartcard inserted");
			} catch (InvalidAttributeIdentifierException e) { throw new KeyStoreException("the alias can't be changed on this smartcard"); }
			
			// The public key still carries the old ID here, because only the private key has been
			// modified so far.
			SmartCardPublicKey publicKey = getPublicKey(oldAlias);
			if (publicKey != null) {
				
				try {
					
					super.getSmartcard().getSmartCardPersistentMemoryFunctions().modifyObject(publicKey, idAttribute);
				} catch(SmartCardNotInsertedException e){
					
					throw new KeyStoreException("currently there is no smartcard inserted");
				} catch (InvalidAttributeIdentifierException e) { throw new KeyStoreException("the alias can't be changed on this smartcard"); }
				
				// Chain certificates that belong to the old alias and match the renamed public key
				// are relinked to it, so engineGetCertificate and engineGetCertificateChain still
				// pair them after the move.
				if (chain != null) {
					
					for (Certificate c : chain) {
				
						if (c instanceof SmartCardDummyCertificate) {
							SmartCardDummyCertificate dummyCert = (SmartCardDummyCertificate) c;
							if ((dummyCert.getPublicKey().getID().compareTo(oldAlias) == 0) && dummyCert.isCertOfPublicKey(publicKey)) { dummyCert.getPublicKey().setModified(publicKey); }
						} else if (c instanceof SmartCardCertificate) {
						
							SmartCardCertificate cCert = (SmartCardCertificate) c;
							if (cCert.getID().compareTo(oldAlias) == 0 && cCert.isCertOfPublicKey(publicKey)) { cCert.setPublicKey(publicKey); }
						}
					}
				}
			}
			
			engineDeleteEntry(oldAlias);			
		} else {
			
			// With an unchanged alias only the old certificates are removed, so the chain imported
			// afterwards replaces them.
			deleteCerts(oldAlias);
		}		
	}
	
	/**
	 * rename of PublicKey-Entry
	 * @param alias the new alias
	 * @param key the new PublicKey
	 * @param chain the certificate chain attached to passed key
	 * @throws SmartCardNotInsertedException on no smartCard existing in smartCardReader
	 * @throws KeyStoreException on several errors
	 * @throws PINException on password wrong
	 * @throws SmartCardErrorException on smartCard errors
	 */
	private void renamePublicKeyKeyEntry(String alias, SmartCardPublicKey key, Certificate[] chain) throws KeyStoreException, SmartCardNotInsertedException, PINException, SmartCardErrorException {

		String oldAlias = key.getID();
		// A public key whose private half is cached under the same alias must be moved through
		// that private key instead, and a public key entry without a chain is refused.
		if (getPrivateKey(oldAlias) != null) { throw new KeyStoreException("you are trying to import an existing keypair without the private key - we do not support this! use the private key instead"); }
		if (chain == null) { throw new KeyStoreException("you are trying to import an existing public key with no certchain - use setCertEntry instead!"); }	
		
		if (oldAlias.compareTo(alias) != 0) {
			
			engineDeleteEntry(alias);
			SmartCardObjectAttribute<String> idAttribute = new SmartCardObjectAttribute<String>(SmartCardAttributeTypes.ID, alias);
			try {				
				// Only the public key's ID changes; unlike the private key path, the chain is not
				// relinked here.
				super.getSmartcard().getSmartCardPersistentMemoryFunctions().modifyObject(key, idAttribute);
			} catch(SmartCardNotInsertedException e){
				
				throw new KeyStoreException("currently there is no smartcard inserted");
			} catch (InvalidAttributeIdentifierException e) { throw new KeyStoreException("the alias can't be changed on this smartcard"); }			
			engineDeleteEntry(oldAlias);			
		} else {
			
			deleteCerts(oldAlias);
		}		
	}
	
	/**
	 * rename of SecretKey-Entry
	 * @param alias the new alias
	 * @param key the new SecretKey
	 * @throws SmartCardNotInsertedException on no smartCard existing in smartCardReader
	 * @throws KeyStoreException on several errors
	 * @throws PINException on password wrong
	 * @throws SmartCardErrorException on smartCard errors
	 */	
	private void renameSecretKeyKeyEntry(String alias, SmartCardSecretKey key) throws KeyStoreException, SmartCardNotInsertedException, PINException, SmartCardErrorException {
		
		// Secret keys have no certificates, so only the ID is moved: the target alias is cleared
		// first, and the old alias afterwards.
		String oldAlias = key.getID();
		if (oldAlias.compareTo(alias) != 0) {
			
			engineDeleteEntry(alias);
			SmartCardObjectAttribute<String> idAttribute = new SmartCardObjectAttribute<String>(SmartCardAttributeTypes.ID, alias);
			try {
				super.getSmartcard().getSmartCardPersistentMemoryFunctions().modifyObject(key, idAttribute);					
			} catch(SmartCardNotInsertedException e){
				
				throw new KeyStoreException("currently there is no smartcard inserted");
			} catch (InvalidAttributeIdentifierException e) { throw new KeyStoreException("the alias can't be changed on this smartcard"); }
			
			engineDeleteEntry(oldAlias);			
		} else {			
			deleteCerts(oldAlias);
		}
		
	}

	@Override
	public KeySigner getKeySigner() throws SmartCardNotInsertedException {

		// A new signer is built on each call over the current card's crypto functions; when no
		// card is present this reaches callers as SmartCardNotInsertedException, as declared.
		return new KeySigner(getSmartcard().getSmartCardCryptoFunctions()); 
	}
}
