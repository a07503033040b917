package com.soltator.util.exception;

import com.soltator.util.Loggers;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Handles the conversion of checked {@link Exception}, unchecked
 * {@link RuntimeException} and {@link Error}.
 * 
 */
public class ExceptionUtils {

	private static final Logger LOG = Loggers.getLoggerForClass();

	/**
	 * If this is already a RuntimeException or Error, then rethrow it as that
	 * type. Otherwise wrap it in an appropriate type.
	 */
	public static RuntimeException throwRuntime(Throwable t) {
		// Declared to return RuntimeException only so callers can write "throw throwRuntime(t);"
		// and satisfy the compiler. Every branch of the two-argument form throws, so it never
		// actually returns.
		return throwRuntime(null, t);
	}

	/**
	 * Throws a RuntimeException with the given message.
	 */
	public static RuntimeException throwRuntime(String msg) {
		return throwRuntime(msg, null);
	}

	/**
	 * If this is already a RuntimeException or Error, then rethrow it as that
	 * type. Otherwise wrap it in an appropriate type with the given message
	 * (if null, assume no message).
	 */
	public static RuntimeException throwRuntime(String msg, Throwable t) {
		// RuntimeException is tested first, so its subclasses such as RuntimeInterruptedException
		// are rethrown unchanged and msg is dropped.
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		} else if (t instanceof Error) {
			throw (Error) t;

		} else if (t instanceof TimeoutException) {
			throw new RuntimeTimeoutException(msg, (TimeoutException) t);

		} else if (t instanceof InterruptedException) {
			//Since RuntimeInterruptedException extends RuntimeException, there is no ambiguity regarding the order of if/else if.
			throw new RuntimeInterruptedException(msg, (InterruptedException) t);

		} else {
			// Reached when t is null, which is the path throwRuntime(msg) takes. The result is a
			// plain RuntimeException with only the message.
			if (t == null) {
				throw new RuntimeException(msg);
			} else {
				// Covers every other checked exception and any direct Throwable subclass.
				throw new RuntimeWrappedException(msg, t);
			}
		}
	}

	/**
	 * If this is already a Exception or Error, then rethrow it as that type.
	 * Otherwise wrap it in a RuntimeException.
	 */
	public static Exception throwExceptionOrError(Throwable t)
			throws Exception, Error {
		return throwExceptionOrError(null, t);
	}

	/**
	 * If this is already a Exception or Error, then rethrow it as that type.
	 * Otherwise wrap it in a RuntimeException (with the given message).
	 */
	public static Exception throwExceptionOrError(String msg, Throwable t)
			throws Exception, Error {
		// Exception includes RuntimeException, so unchecked exceptions are rethrown as they are.
		if (t instanceof Exception) {
			throw (Exception) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		/*
		 * neither an Exception nor an Error (e.g. a direct Throwable subclass,
		 * or null), so wrap it in a runtime exception
		 */
		throw new RuntimeWrappedException(msg, t);
	}

	/**
	 * If there is 1 Throwable, does the same as toRuntime() for a single
	 * Throwable.
	 * 
	 * If there are several Throwables, will return a plain wrapping exception
	 * (unless the list contains an InterruptedException or a
	 * RuntimeInterruptedException, in which case a RuntimeInterruptedException
	 * will be returned.)
	 */
	public static RuntimeException toRuntime(List<? extends Throwable> ts) {
		return toRuntime(null, ts);
	}

	/**
	 * If there is 1 Throwable, does the same as toRuntime() for a single
	 * Throwable, but with the given msg.
	 * 
	 * If there are several Throwables, will return a plain wrapping exception
	 * (unless the list contains an InterruptedException or a
	 * RuntimeInterruptedException, in which case a RuntimeInterruptedException
	 * will be returned.)
	 */
	public static RuntimeException toRuntime(final String msg,
			final List<? extends Throwable> ts) {
		// ts must not be null. An empty list yields a wrapper with the message and no cause.
		if (ts.isEmpty()) {
			return new RuntimeWrappedException(msg);
		} else if (ts.size() == 1) {
			return toRuntime(msg, ts.get(0));

		} else {
			// The first interrupt found in list order wins and the other throwables are discarded.
			// For example, [IOException, InterruptedException] yields a
			// RuntimeInterruptedException for the second element.
			for (Iterator<? extends Throwable> iter = ts.iterator(); iter.hasNext();) {
				Throwable t = iter.next();
				if (t instanceof InterruptedException) {
					return new RuntimeInterruptedException(msg, (InterruptedException) t);
				} else if (t instanceof RuntimeInterruptedException) {
					// The existing instance is returned as is, so msg is not applied.
					return (RuntimeInterruptedException) t;
				}
			}

			// No interrupt was found, so the whole list is wrapped together.
			return new RuntimeWrappedException(msg, ts);
		}
	}

	/**
	 * 
	 * Wraps a Throwable in an appropriate runtime exception. Specifically:
	 * <ul>
	 * <li>If already a runtime exception, will be returned unmodified
	 * <li>An InterruptedException is wrapped in a RuntimeInterruptedException
	 * <li>A TimeoutException is wrapped in a RuntimeTimeoutException
	 * <li>Anything else is wrapped in a RuntimeWrappedException
	 * </ul>
	 */
	public static RuntimeException toRuntime(final String msg, final Throwable t) {
		// A null t falls through to RuntimeWrappedException(msg, null).
		if (t instanceof RuntimeException) {
			return (RuntimeException)t;
		} else if (t instanceof InterruptedException) {
			return new RuntimeInterruptedException(msg, (InterruptedException) t);
		} else if (t instanceof TimeoutException) {
			return new RuntimeTimeoutException(msg, (TimeoutException) t);
		} else {
			return new RuntimeWrappedException(msg, t);
		}
	}
	/**
	 * Always wraps, even when t is already a RuntimeException, unlike throwRuntime.
	 */
	public static RuntimeException throwWrappedRuntime(String msg, Throwable t) {
		throw new RuntimeWrappedException(msg, t);
	}

	/**
	 * Unwraps the throwable if required - e.g. for a
	 * {@link RuntimeWrappedException}.
	 * 
	 * @return the innermost cause of nested {@link RuntimeWrappedException},
	 *         {@link InvocationTargetException} and {@link ExecutionException}
	 *         wrappers, or t otherwise.
	 */
	public static Throwable unwrapThrowable(Throwable t) {
		return unwrapThrowable(t, new HashSet<Throwable>());
	}

	/**
	 * layers holds every throwable already visited on this chain. Recursion stops if a cause loops
	 * back instead of recursing forever. A wrapper whose cause is null unwraps to null.
	 */
	private static Throwable unwrapThrowable(Throwable t, Set<Throwable> layers) {
		if (layers.contains(t)) {
			LOG.log(Level.SEVERE, "Throwable has circular cause", t);
			return t;
		}
		layers.add(t);
		// Example: ExecutionException(InvocationTargetException(IOException)) unwraps to the
		// IOException.
		if (t instanceof RuntimeWrappedException) {
			return unwrapThrowable(((RuntimeWrappedException) t).getCause(),
					layers);
		} else if (t instanceof InvocationTargetException) {
			return unwrapThrowable(((InvocationTargetException) t).getCause(),
					layers);
		} else if (t instanceof ExecutionException) {
			return unwrapThrowable(((ExecutionException) t).getCause(), layers);
		} else {
			return t;
		}
	}
}
