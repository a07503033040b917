package com.soltator.util.web;

/**
 * Thrown when the host of a URL cannot be resolved or connected to.
 */
public class UrlUnreachableException extends RuntimeException {

    private static final long serialVersionUID = 7301248455391367202L;

    public UrlUnreachableException(Throwable cause) {
        super(cause);
    }
}
