package com.soltator.util.exception;

/**
 * A failure whose cause is understood and reported in its message.
 */
public class KnownRuntimeException extends RuntimeException {

	public KnownRuntimeException(String msg) {
		super(msg);
	}
}
