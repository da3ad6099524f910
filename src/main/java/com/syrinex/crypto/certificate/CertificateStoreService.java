/*
 * Declares the user's certificate store: listing, adding and removing private-key certificate
 * chains, changing a chain's key password, reaching the enrollment service, and reporting whether
 * the store can be used.
 */
package com.syrinex.crypto.certificate;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;

import java.security.UnrecoverableKeyException;

public interface CertificateStoreService {

    public final static String NAME = "CertificateStoreService";

    // Complex methods
    public PrivateKeyCertificateChain[] getPrivateKeyCertificateChains();

    public void removePrivateKeyCertificateChain(PrivateKeyCertificateChain pcc);

    public void addPrivateKeyCertificateChain(PrivateKeyCertificateChain pkHolder, char[] password)
                    throws UnrecoverableKeyException;

    /**
     * Takes the passwords as strings, unlike PrivateKeyCertificateChain.changePassword, which
     * takes character arrays.
     */
    void changePassword(PrivateKeyCertificateChain certChain, String oldPassword,
                    String newPassword) throws UnrecoverableKeyException;

    // Related services and state
    public CertificateStoreEnrollmentService getEnrollmentService();

    public boolean isAvailable();

}
