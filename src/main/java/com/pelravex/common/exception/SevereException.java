package com.pelravex.common.exception;

/**
 * Stands for a severe checked exception in Pelravex package general exception
 * hierarchy.
 * */
public class SevereException extends PelravexException {

    /**
     * Subclass of PelravexException; put its catch block before an PelravexException catch to handle
     * it separately.
     */
    public SevereException() {
        super();
    }

    public SevereException(String message) {
        super(message);
    }

    public SevereException(Throwable cause) {
        super(cause);
    }

    public SevereException(String message, Throwable cause) {
        super(message, cause);
    }
}
