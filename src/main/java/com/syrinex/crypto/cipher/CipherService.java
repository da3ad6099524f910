package com.syrinex.crypto.cipher;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.cipher.exception.RecipientNotFoundException;
import com.syrinex.crypto.exception.BadFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.UnrecoverableKeyException;

/**
 * Servicio de cifrado de datos para uno o varios destinatarios.
 */
public interface CipherService {

    /**
     * Cifra datos para los destinatarios indicados.
     *
     * @param dataToCipher El flujo de entrada con los datos a cifrar.
     * @param name         El nombre de los datos (opcional).
     * @param recipients   Las cadenas de certificados de los destinatarios.
     * @param dataCiphered El flujo de salida para los datos cifrados.
     * @throws IOException Error de entrada salida.
     */
    public void encrypt(InputStream dataToCipher, String name, CertificateChain[] recipients,
            OutputStream dataCiphered) throws IOException;

    /**
     * Descifra datos con la clave privada de un destinatario.
     *
     * @return El nombre con el que se marcaron los datos, o <code>null</code>.
     */
    public String decrypt(InputStream dataCiphered, PrivateKeyCertificateChain recipient, char[] password,
            OutputStream originalData) throws IOException, BadFormatException, UnrecoverableKeyException,
            RecipientNotFoundException;

}
