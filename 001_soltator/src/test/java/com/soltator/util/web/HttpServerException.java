package com.soltator.util.web;

/**
 * Has the name of 003_util's exception for server errors, which AssertUtils matches by name.
 */
public class HttpServerException extends RuntimeException {
	public HttpServerException(String message) {
		super(message);
	}
}
