/*
 * Represents one private-key entry of a keystore, found by alias: the constructor copies the
 * entry's certificate chain into the inherited chain array, and the private key is read from the
 * keystore only when a caller passes its password. Export, unlocking and availability checks all
 * use the same keystore and alias, while password changes are handed to the certificate store
 * server along with this object. Wrong passwords are slowed down by a delay that grows across
 * calls on the same object.
 */
package com.syrinex.crypto.certificate.data.impl;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;

import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class PrivateKeyCertificateChainImpl extends CertificateChainImpl implements
                                PrivateKeyCertificateChain {

    String alias;
    KeyStore keyStore;
    CertificateStoreServerImpl certStore;
    /**
     * Counts failed unlocks since the last success; starting at 1 makes the first wrong password
     * sleep 1000 * 1 * 1 = 1000 ms, the second 4000 ms and the third 9000 ms, while a success
     * resets it to 0.
     */
    private int failedAttempts = 1;

    /**
     * The keystore does not need the passwod to be opened but then it will need it to unlock a private key
     * 
     * @param keyStore
     * @param alias
     * @param certStore
     */
    public PrivateKeyCertificateChainImpl(KeyStore keyStore, String alias,
                    CertificateStoreServerImpl certStore) {

        // No chain is passed up; loadCertificateChain fills the inherited array, which is why
        // alias and keyStore are assigned before it runs.
        super(null);

        try {
            this.alias = alias;
            this.keyStore = keyStore;
            this.certStore = certStore;
            loadCertificateChain();

        } catch (Exception ex) {
            // Failures are thrown, so no object exists without a certificate chain.
            throw buildIllegalStateException(ex);
        }

    }

    public String getAlias() {
        return alias;
    }

    protected void loadCertificateChain() throws KeyStoreException {
        // KeyStore returns null here when the alias has no chain, so the length read fails and the
        // constructor turns that into an IllegalStateException.
        Certificate[] certChain = keyStore.getCertificateChain(alias);
        certificateChain = new X509Certificate[certChain.length];
        for (int i = 0; i < certChain.length; i++) {
            // Each entry is cast, so a certificate that is not X.509 makes loading fail.
            certificateChain[i] = (X509Certificate) certChain[i];
        }
    }

    public void exportToPKCS12(OutputStream out, String password) throws UnrecoverableKeyException {
        // The key is unlocked first, so a wrong password throws UnrecoverableKeyException before
        // anything is written to out.
        PrivateKey privKey = getPrivateKey(password);
        try {
            KeyStore store = KeyStore.getInstance("PKCS12", "BC");
            // Loading with null creates an empty PKCS#12 store in memory; without the "BC"
            // provider registered, getInstance fails and the error becomes an
            // IllegalStateException.
            store.load(null, null);

            // Use the subject common name of the main certificate as alias.
            X509Certificate mainCert = this.getMainCertificate();
            String commonName = CertificateUtil.getSubjectCommonName(mainCert);

            // The entry gets a null key password; the password given to store protects the whole
            // file.
            store.setKeyEntry(commonName, privKey, null, getMainCertificateChain());
            store.store(out, password.toCharArray());
            // The caller's stream is closed here once the store is written.
            out.close();
        } catch (Exception ex) {
            throw this.buildIllegalStateException(ex);
        }
    }

    public void changePassword(char[] oldPassword, char[] newPassword)
                    throws UnrecoverableKeyException {
        certStore.doChangePassword(this, oldPassword, newPassword);
    }

    public PrivateKey getPrivateKey(String password) throws UnrecoverableKeyException {
        return getPrivateKey(password.toCharArray());
    }

    public PrivateKey getPrivateKey(char[] password) throws UnrecoverableKeyException {
        PrivateKey result = null;
        try {
            result = (PrivateKey) keyStore.getKey(alias, password);
            // Reached only when getKey did not throw, so the delay counter restarts.
            failedAttempts = 0;
        } catch (Exception ex) {
            if (ex instanceof UnrecoverableKeyException) {
                // Wrong password: delay grows with the number of failed attempts
                try {
                    Thread.sleep(1000 * (failedAttempts * failedAttempts));
                } catch (Exception ex2) {
                }
                failedAttempts++;
                // The counter is raised before rethrowing, so the next wrong password waits
                // longer.
                throw (UnrecoverableKeyException) ex;
            } else {
                // Other failures are only printed; result stays null and is returned, so callers
                // can receive null as well as an exception.
                ex.printStackTrace();
            }
        }
        return result;
    }
    
    public boolean isAvailable() {
        try {
            
            // Both the store and the alias entry must be present; keystore errors become an
            // IllegalStateException rather than false.
            return certStore.isAvailable() && keyStore.containsAlias(alias);
            
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }
    
    public String getProvider() {
        return keyStore.getProvider().getName();
    }

}
