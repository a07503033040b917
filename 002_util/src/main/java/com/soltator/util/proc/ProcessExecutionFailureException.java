/*
 * Unchecked exception reporting that a command ended with a failing exit code, keeping the command
 * text and code both as public fields and in its message.
 */
package com.soltator.util.proc;

public class ProcessExecutionFailureException extends RuntimeException {

    private static final long serialVersionUID = 267225004970302411L;

    public final String command;
    public final int exitCode;

    public ProcessExecutionFailureException(String command, int exitCode) {
        super("Command '"+command+"' indicated failure with exit code "+exitCode);
        this.command = command;
        this.exitCode = exitCode;
    }

    public String getCommand() {
        return command;
    }
    
    public int getExitCode() {
        return exitCode;
    }
}
