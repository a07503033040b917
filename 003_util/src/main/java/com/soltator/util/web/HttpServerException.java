package com.soltator.util.web;

/**
 * Thrown when the server answers with an error (5xx) status. The message keeps the server's
 * message, so a remote exception type named in it can be matched, followed by the status code.
 */
public class HttpServerException extends RuntimeException {

    private static final long serialVersionUID = 4620457129003683425L;

    public HttpServerException(String message, Throwable cause, int statusCode) {
        super(message+" (status code "+statusCode+")", cause);
    }
}
