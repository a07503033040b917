package com.soltator.util.wait;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.condition.Condition;

import java.util.logging.Logger;

/**
 * Provides {@link #waitFor} call for blocking until a condition holds.
 * <p>
 * Poll-rate: just the default polling-period; no exponential back-off.
 * 
 *
 */
public class ConditionalWaits {
    private static final Logger LOG = Loggers.getLogger(ConditionalWaits.class);
    
    /** Wait until evaluates true */
    public static final long FOREVER = Long.MAX_VALUE;
    /** Don't bother waiting; just return whatever evaluates to, but still slightly nicer than a busy-wait to get that answer. */
    public static final long DONT_WAIT = -1;
    
    long pollPeriodMillis = 50;
    
    public ConditionalWaits(long pollPeriod) {
        this.pollPeriodMillis = pollPeriod;
    }
    
    /**
     * Blocks, checking condition each pollPeriodMillis until either the condition is true,
     * or timeoutMillis has been reached. If timeout is below -2, throws {@link IllegalArgumentException}.
     * <p>
     * Will do at least one check of the condition (before the first sleep)
     * <p>
     * Can use the constant {@link #FOREVER} to wait forever.
     * 
     * @param timeoutMillis What is the maximum time to block, before giving up.
     * @param cond The condition that is checked
     * @return Whether the condition was fulfilled before the given timeout.
     */
    public boolean waitFor(long timeoutMillis, Condition cond) throws InterruptedException {
        // Long.MAX_VALUE keeps the loop condition true, which is how FOREVER and -2 wait
        // indefinitely.
        long endTime = Long.MAX_VALUE;
        if (timeoutMillis == FOREVER) {
            // Don't need to do any timeout; just wait forever
        } else if (timeoutMillis == -2) {
            // Also waits forever
        } else if (timeoutMillis < -2) {
            throw new IllegalArgumentException("timeout should be positive, or "+DONT_WAIT+" not to wait");
        } else {
            // DONT_WAIT (-1) and 0 land here with a deadline at or before now, so the condition is
            // evaluated exactly once and there is no sleep.
            endTime = System.currentTimeMillis() + timeoutMillis;
        }
        do {
            if (cond.evaluate()) {
                return true;
            }
            // Each sleep is capped at the poll period and at the time left. For example, with a 50
            // ms period and 20 ms left, it sleeps 20 ms.
            long sleepTime = endTime - System.currentTimeMillis();
            if (sleepTime > pollPeriodMillis) {
                sleepTime = pollPeriodMillis;
            }
            if (sleepTime > 0)
                Thread.sleep(sleepTime);
        } while (endTime > System.currentTimeMillis());
        return false;
    }
    

    /**
     * Blocks, checking condition each pollPeriodMillis until either the condition is true,
     * or timeoutMillis has been reached.
     * Logs after every logPeriod spent waiting, until the condition become true
     * or the timeout expires.
     * <p>
     * Will do at least one check of the condition (before the first sleep)
     * <p>
     * Can use the constant {@link #FOREVER} to wait forever.
     * 
     * @param timeoutMillis What is the maximum time to block, before giving up.
     * @param logPeriod Interval between logging "Still waiting"
     * @param cond The condition that is checked
     * @return Whether the condition was fulfilled before the given timeout.
     */
    public boolean waitForAndLog(long timeoutMillis, long logPeriod, Condition cond) throws InterruptedException {

    	long startTime = System.currentTimeMillis();

    	// First 'wait period' could be less than 'logPeriod', if 'timeoutMillis < logPeriod'
    	long timeRemaining = timeoutMillis;
    	long waitTime;
    	boolean success = false;

    	// Waiting runs in chunks of logPeriod, or of the remaining time if that is smaller. For
    	// example, a 25 s timeout with a 10 s logPeriod gives 10, 10, then 5. A remaining time of
    	// 0 uses logPeriod instead, because waitFor(0) would check only once.
    	waitTime = (timeRemaining <= logPeriod && timeRemaining != 0) ? timeRemaining : logPeriod;
    	// The assignment keeps the latest result for the return. The loop stops once waitTime goes
    	// negative.
    	while (waitTime >= 0 && !(success = waitFor(waitTime, cond))) {

    		long now = System.currentTimeMillis();
    		LOG.info("Still waiting after "+TimeUtils.makeTimeString(now - startTime)+" for " + cond);
    		timeRemaining = TimeUtils.timeRemaining(startTime, timeoutMillis);
    		waitTime = (timeRemaining <= logPeriod && timeRemaining != 0) ? timeRemaining : logPeriod;
    	}

    	return success;
    }
}
