/*
 * Runtime exception raised when a command reports failure through a non-zero exit code, keeping
 * the command text and code for callers to inspect.
 */
package com.soltator.util.api;

public class RemoteExecutionFailure extends RuntimeException {

	private static final long serialVersionUID = 5463365347165312543L;

	private final String remoteCommand;
	private final int exitCode;
	
	public RemoteExecutionFailure(String remoteCommand, int exitCode) {
		// Both values also go into the message, so logging the exception alone shows which command
		// failed and how.
		super("Command '" + remoteCommand + "' indicated failure with exit code " + exitCode);
		this.remoteCommand = remoteCommand;
		this.exitCode = exitCode;
	}

	public String getRemoteCommand() {
		return remoteCommand;
	}

	public int getExitCode() {
		return exitCode;
	}
}
