package com.soltator.monterey;

import com.soltator.util.Loggers;
import com.soltator.util.condition.Condition;
import com.soltator.util.exception.UncaughtHandlerLogging;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.proc.ThreadStack;
import com.soltator.util.wait.ConditionalWaits;
import com.soltator.util.wait.TimedAssertions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;

public abstract class CloudsoftThreadMonitoringTestFixture extends Assert {
	
	private static final Logger LOG = Loggers.getLoggerForClass();
	
	protected static final TimedAssertions waitUtils = new TimedAssertions(25, null, true);

	/**
	 * The thread patterns that will be ignored. 
	 * Specific regex expressions that match the thread names
	 */
	private static final Collection<String> IGNORED_THREADS_PATTERNS = Arrays.asList(new String[] {
			".*resource-usage-logger",
			".*resource-usage-dumper",
			".*Attach Listener.*",
			".*SunPKCS11.*"
	});
	
	@Before
	public void initThreadFactory() {
		// Causes all threads to come from my own thread-factory.
		CloudsoftThreadFactory.setInstance(new CloudsoftThreadFactory(ThreadStack.getSimpleClassName(getClass())+"-", true, new UncaughtHandlerLogging.Factory(true)));
	}
	
	@After
	public void resetThreadFactory() throws Exception {
		// Taken before clearing the instance so its thread and uncaught-exception records can
		// still be checked.
		final CloudsoftThreadFactory tf = CloudsoftThreadFactory.getInstance();
		CloudsoftThreadFactory.setInstance(null);
		
		assertNotNull("remembering thread factory should have been used", tf.getActiveThreads());
		
		// immediately fail if there have been uncaught exceptions
		checkUncaughtThreads(tf);
		
		if (containsNoLiveUnignoredThread(tf.getActiveThreads())) {
			return; 
		}
		
		Loggers.THREADS.info("threads active in "+tf+" after test teardown ("+tf.getActiveThreads()+"), will wait");
		boolean noneAlive = new ConditionalWaits(50).waitFor(10*1000, new Condition() {
			public Boolean evaluate() {
				return containsNoLiveUnignoredThread(tf.getActiveThreads());
			}
		});
		if (noneAlive) {
			// Checked again because threads may have thrown while finishing during the wait.
			checkUncaughtThreads(tf);
			return;
		} else {
			Collection<Thread> activeThreads = tf.getActiveThreads();
			StringBuilder msg = new StringBuilder();
			msg.append("threads still active in "+tf+" after test teardown and delay ("+activeThreads+"), failing: ");
			for (Thread t : activeThreads) {
				msg.append("\n\t"+t.getName()+":"+Arrays.toString(t.getStackTrace()));
			}
			
			Loggers.THREADS.warning(msg.toString());
			fail("threads still active in "+tf+" after post-test delay ("+activeThreads+")");
		}
	}

	protected void checkUncaughtThreads(CloudsoftThreadFactory tf) {
		// Fails the test if threads created by the factory had uncaught exceptions.
        Map<Thread, Throwable> r = ((UncaughtHandlerLogging.Factory)tf.getUncaughtHandlerFactory()).getUncaughtExceptionsRecord();
        if (!r.isEmpty()) {
            // Only the first exception is logged with its stack; the failure message lists all of
            // them.
            LOG.log(Level.WARNING, "Uncaught exceptions during test, failing ("+r.size()+" total, showing 1): "+r.values().iterator().next(), r.values().iterator().next());
			fail("uncaught exceptions during this test ("+ ((UncaughtHandlerLogging.Factory)tf.getUncaughtHandlerFactory()).getUncaughtExceptionsRecord()+")");
        }
	}

	/*
	 * If the collection of threads contains no live and unignored threads
	 * then returns true, otherwise false.
	 * The dead threads are removed from the collection
	 */
	private boolean containsNoLiveUnignoredThread(Collection<Thread> tl) {
		// Dead threads are removed by the first check before the ignored-name check runs, so only
		// live threads must match a pattern.
		return containsNoLiveThread(tl) || containsOnlyIgnoredThread(tl);
	}
	
	/*
	 * If the collection of threads contains no threads that are alive
	 * then returns true, otherwise false. The dead threads are removed from the collection.
	 */
	private boolean containsNoLiveThread(Collection<Thread> tl) {
		for (Iterator<Thread> iter = tl.iterator(); iter.hasNext(); ) {
			Thread t = iter.next();
			if (!t.isAlive()) {
				iter.remove();
			}
		}
		return tl.isEmpty();
	}
	
	/*
	 * If the collection of threads is only the ignored threads then returns true,
	 * if the collection of threads contains any unignored threads then returns false
	 */
	private boolean containsOnlyIgnoredThread(Collection<Thread> tl) {
		for (Iterator<Thread> iter = tl.iterator(); iter.hasNext(); ) {
			Thread t = iter.next();
			boolean foundMatch = false;
			for (String pattern : IGNORED_THREADS_PATTERNS) {
				// String.matches needs the whole name to match, which is why each pattern starts
				// with ".*".
				if (t.getName().matches(pattern)) {
					foundMatch = true;
				}
			}
			if (!foundMatch) {
				return false;
			}
		}
		return true;
	}
}
