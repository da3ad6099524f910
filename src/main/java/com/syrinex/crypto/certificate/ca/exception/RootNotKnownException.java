package com.syrinex.crypto.certificate.ca.exception;

import java.security.cert.X509Certificate;

/**
 * The root of a chain is not one of the CA store's roots.
 * */
public class RootNotKnownException extends ChainValidityException {

    public RootNotKnownException(X509Certificate root) {
        super("Root not known: " + root.getSubjectX500Principal().getName());
    }
}
