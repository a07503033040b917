package com.soltator.util.condition;

/**
 * A functor giving true or false, e.g. to wait for or assert.
 */
public interface Condition extends Functor<Boolean> {
	public interface ParametrisedCondition<T> extends ParametrisedFunctor<T, Boolean> {}
}
