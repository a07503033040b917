/*
 * Lets interrupts pass through code that cannot throw checked exceptions, keeping the original as
 * cause.
 */
package com.soltator.util.exception;

/**
 * Unchecked form of {@link InterruptedException}.
 */
public class RuntimeInterruptedException extends RuntimeException {

	public RuntimeInterruptedException(String msg) {
		super(msg);
	}

	public RuntimeInterruptedException(String msg, InterruptedException cause) {
		super(msg, cause);
	}
}
