package com.syrinex.crypto.certificate.status.data;

/**
 * A certificate revocation list.
 */
public interface CRLCertificateChain extends CertificateStatusCertificateChain {
}
