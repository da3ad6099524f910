/*
 * Carries a message, a cause or both on to PelravexException. OCSPServerImpl throws it when a
 * responder cannot be reached or answers unsuccessfully, and RemoteSevereException extends it.
 */
package com.syrinex.crypto.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * A remote server could not be reached.
 * */
public class CommunicationException extends PelravexException {

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommunicationException(Throwable cause) {
        super(cause);
    }
}
