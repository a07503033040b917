/*
 * Declares Functor, a source of a value that is computed on each evaluate call, plus several
 * helpers. These are a message-carrying variant, a one-argument variant, base classes that store a
 * fixed message, and Identity, which always returns the value it was built with.
 */
package com.soltator.util.condition;

import com.soltator.util.exception.UserFriendlyMessage;

public interface Functor<T> {
	public interface FunctorWithMessage<T> extends Functor<T>, UserFriendlyMessage {}
	
	public interface ParametrisedFunctor<P, T> {
		public T evaluate(P param);
	}
	
	public abstract static class AbstractUserFriendlyMessage implements UserFriendlyMessage {
		private String message;
		
		public AbstractUserFriendlyMessage(String message) {
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}
	}
	
	public abstract static class AbstractParametrisedFunctor<P, T> 
			extends 
				AbstractUserFriendlyMessage 
			implements
				ParametrisedFunctor<P, T> {

		public AbstractParametrisedFunctor(String message) {
			super(message);
		}
		
	}
	
	/**
	 * Implicitly static as a member of an interface. Its message is the value's string form, which
	 * is "null" for null.
	 */
	public class Identity<T> implements FunctorWithMessage<T> {
		private final T value;

		public Identity(T value) {
			this.value = value;
		}

		public T evaluate() {
			return value;
		}
		
		public String getMessage() {
			return "" + value;
		}
	}
	
	public T evaluate();
}
