package com.syrinex.crypto.certificate.status.data;

import com.syrinex.crypto.certificate.data.CertificateChain;

/**
 * A signed certificate status source (OCSP response or CRL); the chain is that of its signer.
 */
public interface CertificateStatusCertificateChain extends CertificateChain {

    /**
     * Gives the status of the main certificate of a chain.
     * 
     * @param certChain The chain whose main certificate is looked up.
     * @return The status, or null when this source does not hold that certificate.
     */
    public CertificateStatus getStatus(CertificateChain certChain);

    /**
     * Checks the signature of this status source with the key of its signer.
     * 
     * @return true if the signature is right.
     */
    public boolean verify();
}
