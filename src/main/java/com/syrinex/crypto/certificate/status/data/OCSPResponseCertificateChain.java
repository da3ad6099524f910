package com.syrinex.crypto.certificate.status.data;

/**
 * A basic OCSP response; getEncoded() gives the encoded BasicOCSPResponse.
 */
public interface OCSPResponseCertificateChain extends CertificateStatusCertificateChain {
}
