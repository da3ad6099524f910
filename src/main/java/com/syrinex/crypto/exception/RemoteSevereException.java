package com.syrinex.crypto.exception;

/**
 * A remote server answered with an error.
 * */
public class RemoteSevereException extends CommunicationException {

    public RemoteSevereException(String message) {
        super(message);
    }
}
