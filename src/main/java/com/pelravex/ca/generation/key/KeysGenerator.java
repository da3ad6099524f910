package com.pelravex.ca.generation.key;

import java.security.KeyPair;

/**
 * Generador de pares de claves para las peticiones de certificado.
 */
public interface KeysGenerator {

    /**
     * Crea un par de claves nuevo.
     *
     * @param keySize Tama&ntilde;o de la clave en bits.
     * @return El par de claves.
     */
    public KeyPair createKeyPair(int keySize);

}
