package com.syrinex.crypto.cipher.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * The key given is not one of the recipients of the enveloped data.
 * */
public class RecipientNotFoundException extends PelravexException {

    public RecipientNotFoundException() {
        super();
    }
}
