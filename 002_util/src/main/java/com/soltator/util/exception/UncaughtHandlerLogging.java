package com.soltator.util.exception;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class UncaughtHandlerLogging implements UncaughtExceptionHandler {

	public static class Factory implements UncaughtHandlerFactory {

		private final Map<Thread,Throwable> record;
		
		/**
		 * @param optionalUncaughtExceptionsRecord If non-null, then exceptions are added and can be retrieved later 
		 */
		public Factory(Map<Thread,Throwable> optionalUncaughtExceptionsRecord) {
			this.record = optionalUncaughtExceptionsRecord;
		}
		
		public Factory(boolean rememberUncaughtExceptions) {
			// One map is shared by every handler this factory installs, so the record collects
			// exceptions from all those threads.
			this(rememberUncaughtExceptions ? new ConcurrentHashMap<Thread,Throwable>() : null);
		}

		public Map<Thread,Throwable> getUncaughtExceptionsRecord() {
			return record;
		}
		
		@Override
		public void applyUncaughtExceptionHandler(Thread t) {
			// If no handler was set on the thread, this returns the thread's ThreadGroup. The new
			// handler chains to whatever was there before.
			UncaughtExceptionHandler chain = t.getUncaughtExceptionHandler();
			t.setUncaughtExceptionHandler(new UncaughtHandlerLogging(record, chain));
		}
	}
	

	/**
	 * Set to be non-null if remembering uncaught exceptions, else null.
	 */
	private final Map<Thread,Throwable> uncaughtExceptionsRecord;
	
	/**
	 * Optional uncaught thread handler, for chaining
	 */
	private final UncaughtExceptionHandler chainedHandler;
	
	/**
	 * @param uncaughtExceptionsRecord If non-null, then exceptions are added and can be retrieved later 
	 */
	public UncaughtHandlerLogging(Map<Thread,Throwable> uncaughtExceptionsRecord, /* @Nullable */ UncaughtExceptionHandler optionalChainedHandler) {
		this.uncaughtExceptionsRecord = uncaughtExceptionsRecord;
		this.chainedHandler = optionalChainedHandler;
	}
	
	public UncaughtHandlerLogging(boolean rememberExceptions, UncaughtExceptionHandler parent) {
		this(rememberExceptions ? new ConcurrentHashMap<Thread,Throwable>() : null, parent);
	}

	/**
	 * If a local record of uncaught exceptions is being saved, returns access to that map.
	 * 
	 * @return Map of threads which died as a result of an uncaught exception, to the exception itself 
	 */
	@Nullable("iff rememberExceptions is false")	
	public Map<Thread,Throwable> getUncaughtExceptions(){
		if (uncaughtExceptionsRecord==null) {
			return null; //can't fetch record of exceptions
		} else {
			return Collections.synchronizedMap(uncaughtExceptionsRecord); 
		}
	}
	
	@Override
	public void uncaughtException(Thread t, @NonNull Throwable e) {
		if (uncaughtExceptionsRecord != null) {
			synchronized(uncaughtExceptionsRecord) {
				// Keyed by thread, so a later exception for the same thread replaces the earlier
				// one.
				uncaughtExceptionsRecord.put(t, e);
			}
		}
		String msg;
		Throwable loggedError = e;
		if (e instanceof UserFriendlyMessage) {
			msg = e.getMessage() + " (unhandled in thread '" + t.getName() + "')";
			// Only the message is logged. The stack trace is deliberately omitted for
			// UserFriendlyMessage exceptions.
			loggedError = null; //we already get the user friendly message; do not need stack trace.
		} else {
			msg = "Uncaught exception in " + t.getName() + ": " + e;
		}
		Loggers.ERRORS_UNCAUGHT.log(logLevel, msg, loggedError);
		// The handler never delegates to a ThreadGroup unless a default handler exists. Without
		// one, the group would only print the trace to stderr, duplicating the log entry.
		if (chainedHandler != null && (
				//a ThreadGroup with no default handler to delegate to is not chained to
				!(chainedHandler instanceof ThreadGroup) ||
				Thread.getDefaultUncaughtExceptionHandler() != null)) {
			
			chainedHandler.uncaughtException(t, e);
		}
	}
	
	/**
	 * Defaults to SEVERE and applies to every uncaught exception this handler logs.
	 */
	Level logLevel = Level.SEVERE;
	public Level getLogLevel() {
		return logLevel;
	}
	
	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
}
