package com.syrinex.crypto.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * The user is not authorized to use a remote service.
 * */
public class AuthorizationException extends PelravexException {

    public AuthorizationException() {
        super();
    }

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }
}
