package com.syrinex.crypto.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * The requested service is not known or not available.
 * */
public class ServiceNotAvailableException extends PelravexException {

    public ServiceNotAvailableException(String message) {
        super(message);
    }
}
