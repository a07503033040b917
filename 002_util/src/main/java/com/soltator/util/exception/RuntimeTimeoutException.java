/*
 * Carries a TimeoutException through unchecked code, keeping it as cause beside a message.
 */
package com.soltator.util.exception;

import java.util.concurrent.TimeoutException;

/**
 * Unchecked form of {@link TimeoutException}.
 */
public class RuntimeTimeoutException extends RuntimeException {

	public RuntimeTimeoutException(String msg, TimeoutException cause) {
		super(msg, cause);
	}
}
