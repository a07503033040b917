package com.soltator.util.exception;

/**
 * Installs an uncaught exception handler on new threads.
 */
public interface UncaughtHandlerFactory {
	public void applyUncaughtExceptionHandler(Thread t);
}
