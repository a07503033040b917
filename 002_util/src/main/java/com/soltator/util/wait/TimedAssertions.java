package com.soltator.util.wait;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.condition.Condition;
import com.soltator.util.condition.Conditions;
import com.soltator.util.condition.Functor;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Provides timeout-enabled {@link #assertTrueWithin} calls.
 * <p>
 * Poll-rate: just the default polling-period; no exponential back-off.
 * 
 *
 */
public class TimedAssertions extends ConditionalWaits {	

    private static final Logger LOG = Loggers.getLogger(TimedAssertions.class);
    
    protected final boolean doOptionalWaits;
    protected final FailureHandler failureHandler;

    public static interface FailureHandler {
    	public void fail(String message);
    }
    
    public TimedAssertions() {
    	this(50, null, true);
    }
    
    public TimedAssertions(long pollPeriod) {
    	this(pollPeriod, null, true);
    }
		
    public TimedAssertions(long pollPeriod, FailureHandler failureHandler, boolean doOptionalWaits) {
    	super(pollPeriod);
    	this.doOptionalWaits = doOptionalWaits;
    	// assert false throws only when assertions are enabled. The explicit throw makes the
    	// default handler fail either way.
    	this.failureHandler = (failureHandler == null) ? new FailureHandler() {
			@Override
			public void fail(String message) {
				LOG.warning("failing test due to: "+message);
				assert false : message;
				throw new AssertionError(message);
			}
    	} : failureHandler;
    }
    
    /**
     * Waits on the given object (whose lock must already be held) and fails if it is not
     * notified before millis have elapsed.
     */
    public void assertNotifiedBefore(Object obj, int millis) throws InterruptedException {
    	assertNotifiedBefore("'wait' was not notified in time", obj, millis);
    }
    
    public void assertNotifiedBefore(String failMessage, Object obj, int millis) throws InterruptedException {
    	long start = System.currentTimeMillis();
    	// The caller must hold obj's monitor, or wait throws IllegalMonitorStateException. Only
    	// elapsed time decides the outcome: any return before millis counts as notified.
    	obj.wait(millis);
    	long end = System.currentTimeMillis();
    	if (end-start >= millis) {
    		fail(failMessage);
    	}
	}
    
    /**
     * Every failure goes through the handler. A custom handler that returns without throwing lets
     * the calling assertion carry on.
     */
    protected void fail(String message) {
    	failureHandler.fail(message);
    }
    
    /**
     * Don't use timeout=0, as even if true, might not detect it within the time available - there might be some 
     * overhead creating the data structures, setting up the thread, etc - giving false negatives.
     * 
     * @throws AssertionError if condition not met in timeout
     */
    public void assertTrueWithin(long timeMillis, Condition expected) {
    	try {
	    	// waitFor's timeout rules apply: FOREVER waits indefinitely and DONT_WAIT checks once.
	    	if (!waitFor(timeMillis, expected)) {
	    		fail("Expected within "+TimeUtils.makeTimeString(timeMillis)+": "+Conditions.toString(expected));
	    	}
    	} catch (InterruptedException e) {
    		// The interrupt is rethrown unchecked, so callers need not declare
    		// InterruptedException.
    		throw new RuntimeInterruptedException("Interrupted condition "+Conditions.toString(expected)+": "+e);
    	}
    }

    
    public void assertTrueWithin(final String failureMessage, long timeMillis, Condition expected) {
    	assertTrueWithin(timeMillis, Conditions.DESCRIBED(failureMessage, true, expected));
    }

    /**
     * Checks the condition repeatedly for the given time.
     * @throws AssertionError if ever false
     */
    public void assertContinuallyTrueFor(long timeMillis, Functor<Boolean> expected) {
        // Unlike waitFor, zero and the negative sentinels are rejected here.
        if (timeMillis <= 0) {
            throw new IllegalArgumentException("timeout should be positive");
        }
        long endTime = System.currentTimeMillis() + timeMillis;
        try {
            do {
                if (!expected.evaluate()) {
                	// Elapsed time is timeMillis minus the time left. For example, with 1000 ms
                	// total and 300 ms left, it reports 700 ms.
                	fail("Expected for " + timeMillis + " but failed after " + TimeUtils.makeTimeString(timeMillis - (endTime - System.currentTimeMillis())) + ": " + Conditions.toString(expected));
                }
                long sleepTime = endTime - System.currentTimeMillis();
                if (sleepTime > pollPeriodMillis) {
                	sleepTime = pollPeriodMillis;
                }
                if (sleepTime > 0)
                	Thread.sleep(sleepTime);
            } while (endTime > System.currentTimeMillis());
        } catch (InterruptedException e) {
            throw new RuntimeInterruptedException("Interrupted condition "+Conditions.toString(expected)+": "+e);
        }
    }

    /**
     * Runs the given code in a thread, and asserts that it completes within the given time-frame.
     * Any Exception thrown by the code is rethrown.
     */
    public void assertCompletesWithin(int timeout, final Runnable r) throws Exception {
    	final AtomicReference<Exception> error = new AtomicReference<Exception>();

    	// Only Exceptions are captured for rethrow; an Error thrown by the runnable is not passed
    	// back.
    	Runnable rwrapped = new Runnable() {
			@Override public void run() {
				try {
					r.run();
				} catch(Exception t) {
					error.set(t);
				}
			}};
    	Thread t = CloudsoftThreadFactory.createThread("assert-completes", rwrapped, true);

		try {
	        // Per Thread.join, a timeout of 0 waits with no limit.
	        t.join(timeout);
			
			if (t.isAlive()) {
				fail("Failed to complete within "+TimeUtils.makeTimeString(timeout)+"; runnable="+r+"; stack="+Arrays.toString(t.getStackTrace()));
			}
	    	if (error.get() != null) {
	    		throw error.get();
	    	}
		} finally {
			// The thread is interrupted in every outcome. A runnable that ignores interrupts keeps
			// running after this returns.
			t.interrupt();
		}
    }
    
    /**
     * Asserts the condition, and if false then fails
     */
	public void assertTrue(Condition condition) {
		// This is a single evaluation with no waiting or polling.
		boolean result = condition.evaluate();
		
		if (!result) {
	    	fail("Expected: "+Conditions.toString(condition));
		}
	}
}
