package com.teltemex.sdk.jce.service;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.service.interfaces.SmartCardProviderSpi;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.Map;

/**
 * SmartCardService
 * 
 * Standard JCA class (Java Cryptography Architecture).
 */
public class SmartCardService extends Provider.Service {

    private SmartCardAuthProvider mProvider = null;
    /**
     * Null when the service was built from a plain algorithm name; handed as-is to
     * setSpiProperties.
     */
    private Algorithm algorithm = null;

    /**
     * Contructor.
     * 
     * @param provider A reference to the Provider
     * @param type The Technology Type (see Java Cryptography Architecture)
     * @param algorithmName The name of the Algorithm that has to be used
     * @param className The Implementation class name
     * @param aliases The Aliases for the Algorithm
     * @param attributes The Properties of the Algorithm
     */
    public SmartCardService(SmartCardAuthProvider provider, String type, String algorithmName, String className, List<String> aliases,
            Map<String, String> attributes) {
        super(provider, type, algorithmName, className, aliases, attributes);
        this.mProvider = provider;
        // No Algorithm object here, so the SPI receives null in setSpiProperties and must cope
        // with it.
        this.algorithm = null;
    }

    /**
     * Contructor.
     * 
     * @param provider A reference to the Provider
     * @param type The Technology Type (see Java Cryptography Architecture)
     * @param algorithm A reference to the Algorithm that has to be used
     * @param className The Implementation class name
     * @param aliases The Aliases for the Algorithm
     * @param attributes The Properties of the Algorithm
     */
    public SmartCardService(SmartCardAuthProvider provider, String type, Algorithm algorithm, String className, List<String> aliases,
            Map<String, String> attributes) {
        // algorithm must not be null; its JCE name becomes the service's algorithm name, the name
        // JCA lookups match.
        super(provider, type, algorithm.getJCEName(), className, aliases, attributes);
        this.mProvider = provider;
        this.algorithm = algorithm;
    }

    /**
     * Every instance the JCA creates is checked and bound to this provider and algorithm before it
     * is returned.
     */
    @Override
    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
        final Object o = super.newInstance(constructorParameter);
        // A class not implementing SmartCardProviderSpi is rejected instead of being returned
        // unconfigured.
        if (!(o instanceof SmartCardProviderSpi)) {
            throw new NoSuchAlgorithmException("service does not implement the interface");
        }
        try {
            SmartCardProviderSpi smartCardProviderSpi = (SmartCardProviderSpi) o;
            smartCardProviderSpi.setSpiProperties(mProvider, this.algorithm);
        } catch (SmartCardNotInsertedException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
        return o;
    }
}
