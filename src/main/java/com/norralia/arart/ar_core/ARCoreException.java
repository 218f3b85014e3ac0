package com.norralia.arart.ar_core;

/**
 * A failed step of the AR session; the message says which.
 */
public class ARCoreException extends Exception {
    public ARCoreException(String message) {
        super(message);
    }

    public String getString() {
        return getMessage();
    }
}
