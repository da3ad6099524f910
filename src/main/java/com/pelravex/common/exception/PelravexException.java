package com.pelravex.common.exception;

/**
 * Stands for a checked exception in Pelravex package general exception
 * hierarchy.
 * */
public class PelravexException extends Exception {

    /**
     * Checked, so callers must catch or declare it; catching it also catches SevereException.
     */
    public PelravexException() {
        super();
    }

    public PelravexException(String message) {
        super(message);
    }

    public PelravexException(String message, Throwable cause) {
        super(message, cause);
    }

    public PelravexException(Throwable cause) {
        super(cause);
    }
}
