package com.syrinex.crypto.exception;

/**
 * A remote server answered with an error.
 * */
public class RemoteSevereException extends CommunicationException {

    public RemoteSevereException() {
        super();
    }

    public RemoteSevereException(String message) {
        super(message);
    }

    public RemoteSevereException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteSevereException(Throwable cause) {
        super(cause);
    }
}
