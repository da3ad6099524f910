package com.syrinex.crypto.certificate.ca.server;

import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.exception.InvalidCertificateSignatureException;
import com.syrinex.crypto.certificate.ca.exception.RootNotKnownException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * CA store backed by the keystore resource "ca.ks" next to this class. Without that resource the
 * store is empty: no roots are returned and no chain is accepted.
 */
public class CACertificateStoreServerImpl extends CACertificateStoreServer {

    KeyStore keyStore = null;
    
    private static CACertificateStoreService instance = null;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static CACertificateStoreService getCACertificateStoreService() {
        if (instance == null) {
            instance = new CACertificateStoreServerImpl();
        }
        return instance;
    }
    
    public CACertificateStoreServerImpl() {
        super();

        try {
            // Load root certificates
            InputStream is = this.getClass().getResourceAsStream("ca.ks");
            if (is != null) {
                // UBER is a BouncyCastle keystore type, so the "BC" provider must be registered;
                // otherwise the constructor throws IllegalStateException.
                keyStore = KeyStore.getInstance("UBER", "BC");
                keyStore.load(is, ("x5o" + getKeyStorePasswordPart()).toCharArray());
            }
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }

    }

    private String getKeyStorePasswordPart() {
        return "tj98";
    }

    @Override
    protected CertificateChain[] doGetRoots() throws KeyStoreException {
        CertificateChain[] result;
        if (keyStore == null) {
            result = new CertificateChain[0];
        } else {
            // One slot per alias; each root certificate is returned as a chain of length one.
            result = new CertificateChain[keyStore.size()];
            Enumeration aliasesEnum = keyStore.aliases();
            int i = 0;
            while (aliasesEnum.hasMoreElements()) {
                X509Certificate[] rootChain = new X509Certificate[1];
                rootChain[0] =
                                (X509Certificate) keyStore
                                                .getCertificate((String) aliasesEnum.nextElement());
                CertificateChain currentCertChain = new CertificateChainImpl(rootChain);
                result[i] = currentCertChain;
                i++;
            }
        }
        return result;
    }

    /**
     * Checks that the chain is valid under this store: the last certificate of the chain must be
     * known in this store, and each certificate's signature must verify with the public key of the
     * certificate that follows it in the chain (the root is verified with its own key). Every
     * certificate must be within its validity period, and every intermediate issuer must be a CA
     * certificate allowed to sign certificates at its position in the chain.
     * 
     * @param chain
     * @throws ChainValidityException
     * @throws KeyStoreException
     */
    @Override
    protected void doCheckChainValidity(CertificateChain chain) throws ChainValidityException,
                    KeyStoreException {
        // Expects a non-empty chain ordered leaf first, root last; an empty array fails on the
        // index below.
        X509Certificate[] x509Chain = chain.getMainCertificateChain();
        
        // 1. Check that the root is known ... 
        // ... this is no more than checking that the last element in the chain is knwon in keystore
        X509Certificate root = x509Chain[x509Chain.length - 1];
        String alias;
        // The root is matched by the certificate itself, not by its name; a null alias means it is
        // not in the store, and without a store no root is known.
        alias = keyStore == null ? null : keyStore.getCertificateAlias(root);
        if (alias == null) {
            throw new RootNotKnownException(root);
        }
        
        // 2. Check that the signatures are right.
        int i = x509Chain.length -1;
        // Starting with the root as its own parent makes it verify against its own key, so it must
        // be self-signed.
        X509Certificate parent = x509Chain[i];
        while (i >= 0) {
            X509Certificate child = x509Chain[i];
            try {
                child.verify(parent.getPublicKey());
                child.checkValidity();
                // Issuer constraints are checked only for intermediates. With three certificates
                // (leaf 0, intermediate 1, root 2) only i = 0 qualifies and certificate 1 is
                // checked; with two, none is.
                if (i < x509Chain.length - 2) {
                    checkIssuer(parent, i + 1);
                }
            } catch (Exception ex) {
                // Expiry and issuer-constraint failures are also reported here, naming both
                // certificates.
                throw new InvalidCertificateSignatureException(child, parent, ex);
            }
            
            parent = child;
            i--;
        }

    }

    private void checkIssuer(X509Certificate issuer, int issuerIndex) throws CertificateException {
        // -1 means not a CA; otherwise the number of CA certificates allowed below this one,
        // Integer.MAX_VALUE for no limit.
        int pathLen = issuer.getBasicConstraints();
        if (pathLen < 0) {
            throw new CertificateException("Issuer certificate is not a CA certificate");
        }
        // issuerIndex - 1 counts the intermediates below the issuer: an issuer at index 2 has one
        // (index 1) and needs a path length of at least 1.
        if (issuerIndex - 1 > pathLen) {
            throw new CertificateException("Issuer certificate path length constraint exceeded");
        }
        boolean[] keyUsage = issuer.getKeyUsage();
        // Bit 5 is keyCertSign. No key usage extension (null) means no restriction.
        if (keyUsage != null && (keyUsage.length < 6 || !keyUsage[5])) {
            throw new CertificateException("Issuer certificate is not allowed to sign certificates");
        }
    }
    
    
}
