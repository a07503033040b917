package com.soltator.util.exception;

import java.util.List;

/**
 * Unchecked wrapper for a checked throwable (or several).
 */
public class RuntimeWrappedException extends RuntimeException {

	public RuntimeWrappedException(String msg) {
		super(msg);
	}

	public RuntimeWrappedException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/** the first throwable is the cause; all of them are listed in the message */
	public RuntimeWrappedException(String msg, List<? extends Throwable> causes) {
		super((msg != null ? msg + ": " : "") + causes, causes.get(0));
	}
}
