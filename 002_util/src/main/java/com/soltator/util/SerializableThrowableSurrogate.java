/*
 * Makes a throwable chain serializable by replacing each non-serializable throwable with a
 * surrogate that keeps its class name, message and stack trace, plus a converted cause. A map of
 * visited throwables ends the recursion on cyclic cause chains and reuses one surrogate for each
 * original.
 */
package com.soltator.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A surrogate for an exception that is non-Serializable
 */
public class SerializableThrowableSurrogate extends Throwable {
	private static final long serialVersionUID = -8325281594853974462L;
	
	private final String classString;
	
	public static Throwable makeSerializable(Throwable exception) {
		return makeSerializable(exception, new HashMap());
	}
	
	private static Throwable makeSerializable(Throwable exception, Map<Throwable, Throwable> visited) {
		if (visited.containsKey(exception)) {
			return visited.get(exception);
		}
		if (SerializationUtils.isSerializable(exception)) {
			return exception;
		}
		
		SerializableThrowableSurrogate result = new SerializableThrowableSurrogate(exception.getClass().getName(), exception.getMessage());
		visited.put(exception, result);
		
		result.setStackTrace(exception.getStackTrace());
		result.initCause(makeSerializable(exception.getCause(), visited));

		return result;
	}
	
	private SerializableThrowableSurrogate(String classString, String message) {
		super(message);
		this.classString = classString;
	}

	@Override
	public String toString() {
		// A class X with message m prints as "X: [could not be serialised]; m", and without the ";
		// m" part when the message is null.
		return  classString+": "+"[could not be serialised]"+(getMessage()==null ? "" : ("; "+getMessage()));
	}
}
