package com.syrinex.crypto.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * The user is not authorized to use a remote service.
 * */
public class AuthorizationException extends PelravexException {

    public AuthorizationException(String message) {
        super(message);
    }
}
