package com.soltator.util.wait;

import com.soltator.util.exception.RuntimeInterruptedException;

/**
 * Semaphore implementation for testing
 *
 */
public class Semaphore {

    /** The number of signals this semaphore has received */
    protected int signalCount = 0;

    /**
     * Keep waiting until numAdditionalToWait more signals have been received
     */
    public synchronized void waitForSignals(int numAdditionalToWait) {
        // The target is relative to the count at call time, so signals sent earlier do not count.
        // Zero or negative numAdditionalToWait returns immediately.
        int releaseCount = this.signalCount + numAdditionalToWait;
        while (this.signalCount < releaseCount) {
            try {
                // Waiting in a loop handles both spurious wakeups and notifyAll waking waiters
                // whose targets are not yet reached.
                wait();
            }
            catch (InterruptedException e) {
                throw new RuntimeInterruptedException("interrupted after "+(this.signalCount-releaseCount+numAdditionalToWait)+" signals (expected "+numAdditionalToWait+"): "+e, e);
            }
        }
    }

    /**
     * Keep waiting until numAdditionalToWait more signals have been received or a timeout is reached.
     *
     * @return true if signals received before timeout
     */
    public synchronized boolean waitForSignalsOrTimeout(long timeoutMillis, int numAdditionalToWait) {
        int releaseCount = this.signalCount + numAdditionalToWait;
        // The deadline is fixed once, so repeated wakeups do not extend the total wait.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (this.signalCount < releaseCount) {
            try {
                long timeout2 = end - System.currentTimeMillis();
                // Object.wait(0) would wait with no limit, so a non-positive remaining time leaves
                // the loop instead.
                if (timeout2>0)
                    wait(timeout2);
                else
                    break;
            }
            catch (InterruptedException e) {
                throw new RuntimeInterruptedException("interrupted after "+(this.signalCount-releaseCount+numAdditionalToWait)+" signals (expected "+numAdditionalToWait+"): "+e, e);
            }
        }
        // The count is re-checked because the loop can also exit through the timeout break.
        if (this.signalCount >= releaseCount)
            return true;
        return false;
    }
    
    /**
     * Keep waiting until a signal is received
     */
    public synchronized void waitForSignal() {
        // The monitor is reentrant, so calling another synchronized method while holding the lock
        // is allowed.
        waitForSignals(1);
    }

    /**
     * Keep waiting until a signal is received or a timeout is reached.
     *
     * @return true if a signal is received before the timeout
     */
    public synchronized boolean waitForSignalOrTimeout(long timeoutMillis) {
        return waitForSignalsOrTimeout(timeoutMillis, 1);
    }

    public synchronized int getSignalCount() {
    	return signalCount;
    }

    /**
     * Keep waiting until this semaphore has received numTotalToWait total signals.
     */
    public synchronized void waitUntilTotalSignals(int numTotalToWait) {
        // The target is an absolute total, so this returns at once if the count has already
        // reached it.
        int releaseCount = numTotalToWait;
        while (this.signalCount < releaseCount){
            try {
                wait();
            }
            catch (InterruptedException e) {
                throw new RuntimeInterruptedException("interrupted after "+(this.signalCount)+" total signals (expected "+numTotalToWait+"): "+e, e);
            }
        }
    }

    /**
     * Keep waiting until numTotalToWait total signals have been received or a timeout is reached, without
     * requiring additional signals as compared to {@link #waitForSignalsOrTimeout}. Returns true if
     * the total signal count is reached before the timeout expires.
     */
    public synchronized boolean waitUntilTotalSignalsOrTimeout(long timeoutMillis, int numTotalToWait) {
        int releaseCount = numTotalToWait;
        long end = System.currentTimeMillis() + timeoutMillis;
        while (this.signalCount < releaseCount) {
            try {
                long timeout2 = end - System.currentTimeMillis();
                if (timeout2>0)
                    wait(timeout2);
                else
                    break;
            }
            catch (InterruptedException e) {
                throw new RuntimeInterruptedException("interrupted after "+(this.signalCount)+" total signals (expected "+numTotalToWait+"): "+e, e);
            }
        }
        if (this.signalCount >= releaseCount)
            return true;
        return false;
    }

    /** Receive a signal. Increment signalCount and wake up anybody waiting */
    public synchronized void sendSignal() {
        // notifyAll rather than notify, because waiters may have different targets and each must
        // re-check its own.
        signalCount++;
        notifyAll();
    }
}
