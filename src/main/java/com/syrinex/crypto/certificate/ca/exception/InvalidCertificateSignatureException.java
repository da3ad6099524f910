package com.syrinex.crypto.certificate.ca.exception;

import java.security.cert.X509Certificate;

/**
 * A certificate of a chain is not validly signed by its parent, or is not valid at this time.
 * */
public class InvalidCertificateSignatureException extends ChainValidityException {

    public InvalidCertificateSignatureException(X509Certificate child, X509Certificate parent,
                    Throwable cause) {
        super("Invalid certificate " + child.getSubjectX500Principal().getName() + " issued by "
                        + parent.getSubjectX500Principal().getName(), cause);
    }
}
