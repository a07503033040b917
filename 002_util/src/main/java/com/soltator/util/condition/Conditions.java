/*
 * Combines Functor values into boolean Condition objects that also describe themselves, so a
 * failed check can report why. Factory methods build comparison, equality, emptiness and
 * thread-liveness checks and compose them with NOT, ALL and ANY. Nothing is evaluated until
 * evaluate is called on the result, and each call re-reads the underlying functors. Messages are
 * built recursively through toString, which prefers a term's getMessage.
 */
package com.soltator.util.condition;

import com.soltator.util.exception.UserFriendlyMessage;

import java.util.Collection;

public class Conditions {

	public interface ConditionWithMessage extends Condition, UserFriendlyMessage {}
	
	public static abstract class AbstractCondition implements ConditionWithMessage {
		private String message;
		
		public AbstractCondition(String message) {
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}
	}

	/**
	 * Wraps another condition to give it a caller-supplied failure text, while passing evaluation
	 * straight through to the target.
	 */
	private static class Described implements ConditionWithMessage {
	    public Described(String failureMessage, boolean includeTargetMessage, Condition target) {
	        this.failureMessage = failureMessage;
	        this.includeTargetMessage = includeTargetMessage;
	        this.target = target;
	    }
	    String failureMessage;
	    boolean includeTargetMessage;
	    Condition target;
        public Boolean evaluate() {
            return target.evaluate();
        }
        public String getMessage() {
            // With includeTargetMessage set, a failure text "timed out" and a target whose message
            // is "(x =?= 3)" give "timed out ((x =?= 3))". Without it, the result is only "timed
            // out".
            return failureMessage + (includeTargetMessage ? (" (" + Conditions.toString(target) + ")") : "");
        }
        public String toString() {
            return "Described["+getMessage()+"]";
        }
	}
	
	private static class Equals<T> implements ConditionWithMessage {
		private final Functor<T> arg1, arg2;

		private Equals(Functor<T> arg1, Functor<T> arg2) {
			this.arg1 = arg1;
			this.arg2 = arg2;
		}

		public Boolean evaluate() {
			T v1 = arg1.evaluate();
			T v2 = arg2.evaluate();
			// Two nulls count as equal, and one null against a value counts as unequal, so equals
			// is only called on a non-null v1.
			if (v1 == null) {
				if (v2 == null)
					return true;
				return false;
			} else if (v2 == null) {
				return false;
			}
			return v1.equals(v2);
		}

		public String getMessage() {
			return "(" + Conditions.toString(arg1) + " =?= " + Conditions.toString(arg2) + ")";
		}
	}

	private static class GreaterThan<T extends Comparable<T>> implements ConditionWithMessage {
		private final Functor<T> arg1, arg2;
		private boolean allowEquality;

		private GreaterThan(Functor<T> arg1, Functor<T> arg2, boolean allowEquality) {
			this.arg1 = arg1;
			this.arg2 = arg2;
			this.allowEquality = allowEquality;
		}

		public Boolean evaluate() {
			// Both functors are evaluated once per call. With allowEquality, 3 against 3 gives
			// compareTo 0 and so true; without it, the result is false.
			int result = arg1.evaluate().compareTo(arg2.evaluate());
			return result > 0 || (result == 0 && allowEquality);
		}

		public String getMessage() {
			return "(" + Conditions.toString(arg1) + " >" + (allowEquality ? "=" : "") + " " + Conditions.toString(arg2) + ")";
		}
	}

	/**
	 * Any null or plain object falls back to string concatenation, so a null term prints as
	 * "null".
	 */
	public static String toString(Object term) {
		if (term instanceof UserFriendlyMessage)
			return ((UserFriendlyMessage) term).getMessage();
		return "" + term;
	}

	public static Condition DESCRIBED(String failureMessage, boolean includeTargetMessage, Condition target) {
	    return new Described(failureMessage, includeTargetMessage, target);
	}
	
	public static <T> Condition EQUALS(Functor<T> arg1, Functor<T> arg2) {
		return new Equals<T>(arg1, arg2);
	}

	public static <T> Condition EQUALS(Functor<T> arg1, final T arg2) {
		return new Equals<T>(arg1, new Functor.Identity<T>(arg2));
	}

	public static <T> Condition EQUALS(final T arg1, Functor<T> arg2) {
		return new Equals<T>(new Functor.Identity<T>(arg1), arg2);
	}

	public static Condition NOT(final Condition c) {
		return new ConditionWithMessage() {
			public Boolean evaluate() {
				return !c.evaluate();
			}

			public String getMessage() {
				return "NOT(" + Conditions.toString(c) + ")";
			}
		};
	}

	public static Condition ALL(final Condition... c) {
		return new ConditionWithMessage() {
			public Boolean evaluate() {
				// Stops at the first false child, so later children are not evaluated. With no
				// children the result is true.
				for (Condition ci : c) {
					if (!ci.evaluate())
						return false;
				}
				return true;
			}

			@Override
			public String getMessage() {
				String s = "";
				for (Condition ci : c) {
					s += (s.length() > 0 ? "," : "") + Conditions.toString(ci);
				}
				return "ALL(" + s + ")";
			}
		};
	}

	public static Condition ANY(final Condition... c) {
		return new ConditionWithMessage() {
			public Boolean evaluate() {
				// Stops at the first true child. With no children nothing matches and the result
				// is false.
				for (Condition ci : c) {
					if (ci.evaluate())
						return true;
				}
				return false;
			}

			@Override
			public String getMessage() {
				String s = "";
				for (Condition ci : c) {
					s += (s.length() > 0 ? "," : "") + Conditions.toString(ci);
				}
				return "ANY(" + s + ")";
			}
		};
	}

	public static <T extends Comparable<T>> Condition GREATER_THAN(final Functor<T> arg1, T arg2) {
		return new GreaterThan<T>(arg1, new Functor.Identity<T>(arg2), false);
	}

	public static <T extends Comparable<T>> Condition LESS_THAN(final Functor<T> arg1, T arg2) {
		// Swaps the operands: arg1 < arg2 is tested as arg2 > arg1, which is also why the message
		// shows the constant first.
		return new GreaterThan<T>(new Functor.Identity<T>(arg2), arg1, false);
	}

	public static <T extends Comparable<T>> Condition GREATER_THAN_OR_EQUALS(final Functor<T> arg1, T arg2) {
		return new GreaterThan<T>(arg1, new Functor.Identity<T>(arg2), true);
	}

	public static <T extends Comparable<T>> Condition LESS_THAN_OR_EQUALS(final Functor<T> arg1, T arg2) {
		return new GreaterThan<T>(new Functor.Identity<T>(arg2), arg1, true);
	}

	public static <T extends Comparable<T>> Condition BETWEEN(Functor<T> arg, T lower, T upper, boolean inclusive) {
		// Both bounds share the inclusive flag. For bounds 1 and 5 and a value of 5, the exclusive
		// form fails the upper test (5 > 5) while the inclusive form passes. The arg functor is
		// evaluated once per bound.
		return ALL(new GreaterThan<T>(arg, new Functor.Identity<T>(lower), inclusive), new GreaterThan<T>(new Functor.Identity<T>(upper), arg, inclusive));
	}

	public static <T> ConditionWithMessage IS_EMPTY(final Functor<? extends Collection<? extends T>> arg) {
		return new ConditionWithMessage() {
			public Boolean evaluate() {
				Collection<?> v1 = arg.evaluate();
				// a null collection does not count as empty
				if (v1 != null && v1.isEmpty())
					return true;
				return false;
			}

			public String getMessage() {
				return "(" + Conditions.toString(arg) + " =?= [])";
			}
		};
	}

	public static Condition THREAD_DEATH(final Thread t) {
		return new ConditionWithMessage() {
			public Boolean evaluate() {
				// True once the thread has terminated, and also if it was never started, since
				// isAlive is false in both states.
				return t.isAlive() ? false : true;
			}
			public String getMessage() {
				return "Thread " + t + " should be dead (in state " + t.getState() + ")";
			}
		}; 
	}
	
}
