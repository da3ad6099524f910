package com.syrinex.crypto.certificate.data;

import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

/**
 * An X509 Certificate Chain - Hides the complexity of crypto, specially the BC certs.
 */
public interface PrivateKeyCertificateChain extends CertificateChain {
    /**
     * Retrieves the alias of the certificate.
     * 
     * @return the alias
     */
    public String getAlias ();
    
    /**
     * Exports this certificate to PKCS12 syntax.
     * 
 	 * @param out outputStream The stream where will be written certificate.
 	 * @param password Password used to export pfx of certificate.
	 * @throws UnrecoverableKeyException
     */
    public void exportToPKCS12 (OutputStream out, String password) throws  UnrecoverableKeyException;
    
    /**
     * Changes pkcs12 password that protects the private key.
     *
	 * @param oldPassword char[] The old password.
	 * @param newPassword char[] The new password.
	 * @throws UnrecoverableKeyException If the old password is wrong.
     */
    public void changePassword (char[] oldPassword, char[] newPassword) throws UnrecoverableKeyException;
    
    /**
     * Provides the private key for the main certificate. This operation ought to be done
     * in protected environment.
     * 
     * @param password
     * @return the private key
     * @throws UnrecoverableKeyException
     */
    public PrivateKey getPrivateKey (String password) throws UnrecoverableKeyException;
    
    /**
     * Provides the private key for the main certificate. This operation ought to be done
     * in protected environment.
     * 
     * @param password
     * @return the private key
     * @throws UnrecoverableKeyException
     */
    public PrivateKey getPrivateKey (char[] password) throws UnrecoverableKeyException;
}
