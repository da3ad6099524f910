package com.syrinex.crypto.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * The requested service is not known or not available.
 * */
public class ServiceNotAvailableException extends PelravexException {

    public ServiceNotAvailableException() {
        super();
    }

    public ServiceNotAvailableException(String message) {
        super(message);
    }

    public ServiceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceNotAvailableException(Throwable cause) {
        super(cause);
    }
}
