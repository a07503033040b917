package com.soltator.util.web;

/**
 * Thrown when a URL is malformed or not of a supported form.
 */
public class InvalidUrlException extends RuntimeException {

    private static final long serialVersionUID = -3528961706125634870L;

    public InvalidUrlException(String message) {
        super(message);
    }
}
