package com.soltator.util.exception;

/**
 * Has a message fit to show as it is, e.g. in place of a stack trace or a toString.
 */
public interface UserFriendlyMessage {
	public String getMessage();
}
