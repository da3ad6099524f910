package com.syrinex.crypto.certificate.ca.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * A certificate chain is not valid for the CA store.
 * */
public class ChainValidityException extends PelravexException {

    public ChainValidityException(String message) {
        super(message);
    }

    public ChainValidityException(String message, Throwable cause) {
        super(message, cause);
    }
}
