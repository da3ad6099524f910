/*
 * Adds to a certificate chain the private key behind it, held under an alias in a provider's store
 * and unlocked by a password, with export, password change and availability checks.
 */
package com.syrinex.crypto.certificate.data;

import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

public interface PrivateKeyCertificateChain extends CertificateChain {

    String getAlias();

    void exportToPKCS12(OutputStream out, String outPassword) throws UnrecoverableKeyException;

    void changePassword(char[] oldPassword, char[] newPassword) throws UnrecoverableKeyException;

    PrivateKey getPrivateKey(String password) throws UnrecoverableKeyException;
    
    /**
     * PrivateKeyCertificateChainImpl's String form converts the password to characters and calls
     * this one.
     */
    public PrivateKey getPrivateKey(char[] password) throws UnrecoverableKeyException;

    boolean isAvailable();
    
    String getProvider();

    /**
     * @return true if the private key is held within a software store.
     */
    boolean isInternal();

}
