package com.syrinex.crypto.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * The data read do not have the expected format.
 * */
public class BadFormatException extends PelravexException {

    public BadFormatException(String message) {
        super(message);
    }

    public BadFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public BadFormatException(Throwable cause) {
        super(cause);
    }
}
