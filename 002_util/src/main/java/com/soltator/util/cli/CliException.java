package com.soltator.util.cli;

/**
 * Invalid command line arguments.
 */
public class CliException extends RuntimeException {

	public CliException(String msg) {
		super(msg);
	}
}
