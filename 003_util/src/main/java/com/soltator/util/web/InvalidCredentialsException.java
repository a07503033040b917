package com.soltator.util.web;

/**
 * Thrown when the server rejects the supplied credentials (HTTP 401).
 */
public class InvalidCredentialsException extends RuntimeException {

    private static final long serialVersionUID = -1867335014592773510L;

    public InvalidCredentialsException(Throwable cause) {
        super(cause);
    }
}
