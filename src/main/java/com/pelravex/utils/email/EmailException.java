package com.pelravex.utils.email;

import com.pelravex.common.exception.PelravexException;

/**
 * A mail could not be built or sent. The code names the kind of failure, the message tells the
 * detail.
 * */
public class EmailException extends PelravexException {

    public EmailException(String code, String message) {
        super(code + ": " + message);
    }
}
