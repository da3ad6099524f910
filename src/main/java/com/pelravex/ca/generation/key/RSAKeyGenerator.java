/*
 * Creates RSA key pairs through the BouncyCastle provider, turning checked security failures into
 * unchecked errors.
 */
package com.pelravex.ca.generation.key;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Generador de pares de claves RSA del proveedor BouncyCastle.
 */
public class RSAKeyGenerator implements KeysGenerator {

    public KeyPair createKeyPair(int keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
            generator.initialize(keySize);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException ex) {
            // A missing RSA algorithm or BC provider surfaces as an IllegalStateException carrying
            // the original exception as its cause.
            IllegalStateException illEx = new IllegalStateException();
            illEx.initCause(ex);
            throw illEx;
        }
    }

}
