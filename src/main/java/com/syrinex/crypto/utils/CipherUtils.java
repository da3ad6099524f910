package com.syrinex.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.io.IOUtils;

/**
 * Cifrado sim&eacute;trico de datos con una contrase&ntilde;a (PBE de BouncyCastle). Los datos
 * cifrados empiezan por la sal aleatoria con la que se deriv&oacute; la clave.
 */
public class CipherUtils {

    private static final String ALGORITHM = "PBEWithSHAAnd3-KeyTripleDES-CBC";

    private static final int SALT_LENGTH = 8;

    private static final int ITERATIONS = 1024;

    /**
     * Cifra los datos de la entrada y los escribe en la salida.
     *
     * @return <code>true</code> si se cifraron, <code>false</code> si fall&oacute; el cifrado.
     * @throws IOException Error de entrada salida.
     */
    public static boolean encrypt(String password, InputStream in, OutputStream out) throws IOException {
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        byte[] data = IOUtils.toByteArray(in);
        try {
            byte[] ciphered = buildCipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(data);
            out.write(salt);
            out.write(ciphered);
            return true;
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    /**
     * Descifra los datos de la entrada y los escribe en la salida.
     *
     * @return <code>true</code> si se descifraron, <code>false</code> si no (contrase&ntilde;a
     *         incorrecta o datos que no se cifraron as&iacute;); entonces no se escribe nada.
     * @throws IOException Error de entrada salida.
     */
    public static boolean decrypt(String password, InputStream in, OutputStream out) throws IOException {
        byte[] data = IOUtils.toByteArray(in);
        if (data.length < SALT_LENGTH) {
            return false;
        }
        byte[] salt = new byte[SALT_LENGTH];
        System.arraycopy(data, 0, salt, 0, SALT_LENGTH);
        try {
            out.write(buildCipher(Cipher.DECRYPT_MODE, password, salt).doFinal(data, SALT_LENGTH,
                    data.length - SALT_LENGTH));
            return true;
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    private static Cipher buildCipher(int mode, String password, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM, "BC");
        Cipher cipher = Cipher.getInstance(ALGORITHM, "BC");
        cipher.init(mode, keyFactory.generateSecret(new PBEKeySpec(password.toCharArray())),
                new PBEParameterSpec(salt, ITERATIONS));
        return cipher;
    }

}
