/*
 * Supplies Callback implementations that join, adapt, guard or wait on asynchronous completion
 * reports. Compound callbacks hand out part callbacks that share one counter and report to the
 * outer callback once the counter reaches zero or as soon as a part fails. Latch-based callbacks
 * count reports down on a CountDownLatch and collect errors, so a waiting thread can rethrow them
 * or a delegate can be told the combined outcome once. The Blocking classes let a thread wait,
 * with periodic progress logging, until onSuccess or onFailure fires, a timeout passes or a given
 * Future is cancelled. The wait then ends in a return or a thrown exception.
 */
package com.soltator.util.executors;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Callbacks {

    /**
     * Shared by the latch and blocking callbacks for failure warnings and still-waiting progress
     * messages.
     */
    private static final Logger LOG = Loggers.getLogger(Callbacks.class);

    /**
     * Counts outstanding parts in a shared counter; the outer onSuccess, onFailure and
     * onItemComplete are left to subclasses.
     */
    public static abstract class CompoundCallback<T> implements Callback.MultiItemCallback<T> {

        /**
         * Parts still expected to succeed; shared by every part callback that newPart returns.
         */
        final AtomicInteger count;

        public CompoundCallback(final int parts) {
            count = new AtomicInteger(parts);
        }

        /**
         * Nothing links the number of parts created to the constructor's count, so a success from
         * any part decrements the same counter.
         */
        public Callback newPart(final T item) {
            return new Callback() {

                @Override public void onSuccess() {
                    onItemComplete(item);
                    // Only the decrement that lands exactly on zero fires the outer success: with
                    // parts 3, the third success gives 0. With parts 0, the first success gives
                    // -1, so the outer success is not reached.
                    if (count.decrementAndGet() == 0) {
                        CompoundCallback.this.onSuccess();
                    }
                }

                @Override public void onFailure(Throwable error) {
                    // Zeroing the counter makes later part successes drive it negative so it never
                    // hits zero, and no success follows a failure; each further failure still
                    // reaches the outer onFailure.
                    count.set(0);
                    CompoundCallback.this.onFailure(error);
                }
            };
        }
    }

    /**
     * Leaves onItemComplete to subclasses and forwards the overall outcome to the delegate.
     */
    public static abstract class CompoundDelegatingCallback<T> extends CompoundCallback<T> {
        private final Callback delegate;

        public CompoundDelegatingCallback(final int parts, Callback delegate) {
            super(parts);
            this.delegate = delegate;
        }

        @Override public void onSuccess() {
            delegate.onSuccess();
        }

        @Override public void onFailure(final Throwable error) {
            delegate.onFailure(error);
        }
    }

    /**
     * Item labels are strings used only in log messages; progress and success are logged at FINE,
     * failures at WARNING with the error attached.
     */
    public static class CompoundDelegatingLoggingCallback extends CompoundCallback<String> {

        private final Callback delegate;
        private final String msg;
        private final Logger logger;

        public CompoundDelegatingLoggingCallback(final int parts, Callback delegate, String msg,
                Logger logger) {
            super(parts);
            this.delegate = delegate;
            this.msg = msg;
            this.logger = logger;
        }

        @Override public void onItemComplete(String item) {
            // Checking the level first skips building the message when FINE is off.
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(msg + " notified of part-completion: " + item);
            }
        }

        @Override public void onSuccess() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(msg + " notified of success");
            }
            delegate.onSuccess();
        }

        @Override public void onFailure(Throwable error) {
            logger.log(Level.WARNING, msg + " notified of failure", error);
            delegate.onFailure(error);
        }
    }

    private Callbacks() {
    }

    /**
     * Each success or failure counts the latch down once, so a count of 2 needs two reports of
     * either kind before await returns.
     */
    public static class CallbackWithLatch implements Callback {
        protected final CallBackCountDownLatch latch;

        public CallbackWithLatch() {
            this(1);
        }

        public CallbackWithLatch(int count) {
            latch = new CallBackCountDownLatch(count);
        }

        public void onFailure(Throwable t) {
            // Failures are logged here as well as kept for await, so they appear in the log even
            // if no thread waits.
            LOG.log(Level.WARNING, "Error reported to callback: "+t, t);
            latch.countDownWithError(t);
        }

        public void onSuccess() {
            latch.countDown();
        }

        /**
         * CountDownLatch never goes below zero, so this is true once count reports have arrived;
         * extra reports change nothing.
         */
        public boolean isDone() {
            return (latch.getRemaining() <= 0);
        }

        public void await() {
            latch.await();
        }

        /**
         * Pairs a CountDownLatch with a synchronized error list, so failures reported from several
         * threads are all kept for the waiting thread.
         */
        private static class CallBackCountDownLatch {
            private final CountDownLatch latch;
            private final List<Throwable> errors = Collections
                    .synchronizedList(new ArrayList<Throwable>());

            public CallBackCountDownLatch(int count) {
                latch = new CountDownLatch(count);
            }

            public long getRemaining() {
                return latch.getCount();
            }

            public void await() {
                try {
                    // Blocks until the count reaches zero; only then are errors inspected, so a
                    // failure reported early does not end the wait early.
                    latch.await();

                    if (errors.size() > 0) {
                        // Every collected failure is handed to ExceptionUtils together, not just
                        // the first.
                        throw getWrappedException();
                    }
                } catch (InterruptedException ie) {
                    // An interrupted wait surfaces as an unchecked exception built by
                    // ExceptionUtils.
                    throw ExceptionUtils.throwRuntime(ie);
                }
            }

            private RuntimeException getWrappedException() {
                return ExceptionUtils.toRuntime(errors);
            }

            public void countDown() {
                latch.countDown();
            }

            public void countDownWithError(Throwable t) {
                // The error is added before the count-down, so a thread released by the final
                // count-down sees it in the list.
                errors.add(t);
                latch.countDown();
            }
        }

    }

    /**
     * Adapts a CallbackWithResult to the plain Callback interface by supplying a fixed result on
     * success.
     */
    public static class CallbackWithDelegateResult<T> implements Callback {

        private final CallbackWithResult<T> delegate;
        private final T result;

        public CallbackWithDelegateResult(CallbackWithResult<T> delegate, T result) {
            this.delegate = delegate;
            this.result = result;
        }

        public void onSuccess() {
            delegate.onSuccess(result);
        }

        public void onFailure(Throwable t) {
            delegate.onFailure(t);
        }

    }

    /**
     * The first onSuccess or onFailure releases waiters; a later report may still set the other
     * flag, and the wait methods check success before failure.
     */
    public static class Blocking implements Callback {
        private final CountDownLatch signal = new CountDownLatch(1);
        private final AtomicBoolean success = new AtomicBoolean(false);
        private final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        private final String description;
        
        public Blocking(String description) {
            this.description = description;
        }
        
        public Blocking() {
            this(null);
        }
        
        @Override public String toString() {
            return "BlockingCallback("+description+")";
        }
        
        @Override
        public void onFailure(Throwable t) {
            // The failure is stored before the count-down so a released waiter sees it;
            // onFailure(null) releases waiters but stores no failure, which ends in the
            // unknown-cause exception.
            failure.set(t);
            signal.countDown();
        }
        
        @Override
        public void onSuccess() {
            success.set(true);
            signal.countDown();
        }

        /**
         * Has no deadline and ends only when a report arrives or the future is cancelled; the
         * future is polled, so a cancellation is noticed within about one second.
         */
        public void waitForeverForSuccessOrFutureCancelled(Future<?> future) {
            long startTime = System.currentTimeMillis();
            long nextLogTime = System.currentTimeMillis() + 5000;
            // Evaluates to 1000 ms, the poll interval for checking the future.
            long waitTime = Math.min(5000, 1000);
            try {
                while (isBlocked() && !future.isCancelled()) {
                    signal.await(waitTime, TimeUnit.MILLISECONDS);
                    long now = System.currentTimeMillis();
                    
                    // A progress line is logged at most every 5 seconds, and only while still
                    // blocked.
                    if (isBlocked() && now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now - startTime)+" for callback: "+description+"; future="+(future.isDone() ? "done" : (future.isCancelled() ? "cancelled" : "not done or cancelled")));
                        nextLogTime = now + 5000;
                    }
                    
                    // After a log, nextLogTime is 5 s ahead, so this gives 1000; otherwise it
                    // shortens the wait to land on the next log time, e.g. 300 ms left gives 300.
                    waitTime = Math.min(1000, nextLogTime - now);
                }
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }

            // Still blocked here means the loop ended because the future was cancelled.
            if (isBlocked()) {
                assert future.isCancelled();
                throw new CancellationException((description != null ? description : "")+" cancelled after "+TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));
            } else if (success.get()) {
                // succeeded
            } else if (failure.get() != null) {
                if (description != null) {
                    throw ExceptionUtils.throwWrappedRuntime(description+" failed", failure.get());
                } else {
                    throw ExceptionUtils.throwRuntime(failure.get());
                }
            } else {
                throw new IllegalStateException((description != null ? description : "")+" failed with unknown cause");
            }
        }
        
        /**
         * Delegates with Long.MAX_VALUE as the timeout and rethrows any TimeoutException as
         * unchecked.
         */
        public void waitForeverForSuccess() {
            try {
                waitForSuccess(Long.MAX_VALUE);
            } catch (TimeoutException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        
        /**
         * Timeout is in milliseconds; waits happen in slices of at most 5 s so progress can be
         * logged between them.
         */
        public void waitForSuccess(long timeout) throws TimeoutException {
            long startTime = System.currentTimeMillis();
            long nextLogTime = startTime + 5000;
            long timeRemaining = timeout;
            // A 12000 ms timeout waits about 5000, 5000 and then 2000 ms; a timeout of 0 or less
            // skips the loop and throws TimeoutException unless a report already came.
            long waitTime = (timeRemaining > 5000 ? 5000 : timeRemaining);
            
            try {
                while (isBlocked() && timeRemaining > 0) {
                    signal.await(waitTime, TimeUnit.MILLISECONDS);
                    long now = System.currentTimeMillis();

                    if (isBlocked() && now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now - startTime)+" for callback: "+description);
                        nextLogTime = now + 5000;
                    }
                    
                    // Remaining time is recomputed from the start rather than decremented, so
                    // early wakeups and logging time don't stretch the total.
                    timeRemaining = startTime+timeout - System.currentTimeMillis();
                    waitTime = Math.min(timeRemaining, 5000);
                }
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }

            // Order matters: a still-blocked signal means timeout, and success then wins over any
            // stored failure.
            if (isBlocked()) {
                throw new TimeoutException((description != null ? description : "")+" timed out after "+TimeUtils.makeTimeString(timeout));
            } else if (success.get()) {
                // succeeded
            } else if (failure.get() != null) {
                // With a description, the failure is wrapped in a message naming it; without one
                // it goes to ExceptionUtils.throwRuntime directly.
                if (description != null) {
                    throw ExceptionUtils.throwWrappedRuntime(description+" failed", failure.get());
                } else {
                    throw ExceptionUtils.throwRuntime(failure.get());
                }
            } else {
                throw new IllegalStateException((description != null ? description : "")+" failed with unknown cause");
            }
        }
        
        /**
         * True until the first report arrives.
         */
        public boolean isBlocked() {
            return (signal.getCount() > 0);
        }
    }


    /**
     * Same waiting and outcome rules as Blocking, but onSuccess carries a value that the wait
     * methods return.
     */
    public static class BlockingWithResult<T> implements CallbackWithResult<T> {
        private final CountDownLatch signal = new CountDownLatch(1);
        private final AtomicBoolean success = new AtomicBoolean(false);
        private final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        private final String description;
        /**
         * Volatile and written before the success flag and count-down, so a waiter released by the
         * latch sees the value.
         */
        private volatile T result;
        
        public BlockingWithResult(String description) {
            this.description = description;
        }
        
        public BlockingWithResult() {
            this(null);
        }
        
        @Override public String toString() {
            return "BlockingWithResultCallback("+description+")";
        }
        
        @Override
        public void onFailure(Throwable t) {
            failure.set(t);
            signal.countDown();
        }
        
        @Override
        public void onSuccess(T result) {
            this.result = result;
            success.set(true);
            signal.countDown();
        }

        public T waitForeverForSuccessOrFutureCancelled(Future<?> future) {
            long startTime = System.currentTimeMillis();
            long nextLogTime = System.currentTimeMillis() + 5000;
            long waitTime = Math.min(5000, 1000);
            try {
                while (isBlocked() && !future.isCancelled()) {
                    signal.await(waitTime, TimeUnit.MILLISECONDS);
                    long now = System.currentTimeMillis();
                    
                    if (isBlocked() && now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now - startTime)+" for callback: "+description+"; future="+(future.isDone() ? "done" : (future.isCancelled() ? "cancelled" : "not done or cancelled")));
                        nextLogTime = now + 5000;
                    }
                    
                    waitTime = Math.min(1000, nextLogTime - now);
                }
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }

            if (isBlocked()) {
                assert future.isCancelled();
                throw new CancellationException((description != null ? description : "")+" cancelled after "+TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));
            } else if (success.get()) {
                // Returns whatever value onSuccess stored, which may be null.
                return result;
            } else if (failure.get() != null) {
                if (description != null) {
                    throw ExceptionUtils.throwWrappedRuntime(description+" failed", failure.get());
                } else {
                    throw ExceptionUtils.throwRuntime(failure.get());
                }
            } else {
                throw new IllegalStateException((description != null ? description : "")+" failed with unknown cause");
            }
        }
        
        public T waitForeverForSuccess() {
            try {
                return waitForSuccess(Long.MAX_VALUE);
            } catch (TimeoutException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        
        /**
         * Returns the success value; timeout slicing and outcome order match
         * Blocking.waitForSuccess.
         */
        public T waitForSuccess(long timeout) throws TimeoutException {
            long startTime = System.currentTimeMillis();
            long nextLogTime = startTime + 5000;
            long timeRemaining = timeout;
            long waitTime = (timeRemaining > 5000 ? 5000 : timeRemaining);
            
            try {
                while (isBlocked() && timeRemaining > 0) {
                    signal.await(waitTime, TimeUnit.MILLISECONDS);
                    long now = System.currentTimeMillis();

                    if (isBlocked() && now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now - startTime)+" for callback: "+description);
                        nextLogTime = now + 5000;
                    }
                    
                    timeRemaining = startTime+timeout - System.currentTimeMillis();
                    waitTime = Math.min(timeRemaining, 5000);
                }
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }

            if (isBlocked()) {
                throw new TimeoutException((description != null ? description : "")+" timed out after "+TimeUtils.makeTimeString(timeout));
            } else if (success.get()) {
                return result;
            } else if (failure.get() != null) {
                if (description != null) {
                    throw ExceptionUtils.throwWrappedRuntime(description+" failed", failure.get());
                } else {
                    throw ExceptionUtils.throwRuntime(failure.get());
                }
            } else {
                throw new IllegalStateException((description != null ? description : "")+" failed with unknown cause");
            }
        }
        
        public boolean isBlocked() {
            return (signal.getCount() > 0);
        }
    }

    /**
     * Notifies the delegate once, with the combined outcome, when the latch reaches zero.
     */
    public static class CallbackWithLatchAndDelegate extends CallbackWithLatch {

        private final Callback delegate;
        private final AtomicBoolean delegateCalled = new AtomicBoolean(false);

        public CallbackWithLatchAndDelegate(int count, Callback delegate) {
            super(count);
            this.delegate = delegate;
            // Called from the constructor so a count of 0 notifies the delegate at once, before
            // any report.
            callDelegate();
        }

        public void onSuccess() {
            // The latch is counted down before the check, so the report that reaches zero sees
            // isDone as true.
            super.onSuccess();
            callDelegate();
        }

        public void onFailure(Throwable t) {
            super.onFailure(t);
            callDelegate();
        }

        private void callDelegate() {
            // Reports arriving together may all see the latch at zero; only the first to set the
            // flag notifies the delegate.
            if (isDone() && delegateCalled.compareAndSet(false, true)) {
                if (latch.errors.isEmpty()) {
                    delegate.onSuccess();
                } else {
                    // All collected errors go to the delegate as one wrapped exception; a single
                    // failure among successes makes the whole outcome a failure.
                    delegate.onFailure(latch.getWrappedException());
                }
            }
        }

    }
    

    /**
     * Passes on only the first report, whichever kind it is; later successes or failures are
     * dropped.
     */
    public static class CallbackAtMostOnce implements Callback {
        private final Callback delegate;
        private final AtomicBoolean isDone = new AtomicBoolean(false);

        public CallbackAtMostOnce(Callback delegate) {
            this.delegate = delegate;
        }

        public void onSuccess() {
            // compareAndSet lets exactly one caller through even when reports race on different
            // threads.
            if (isDone.compareAndSet(false, true)) {
                delegate.onSuccess();
            }
        }

        public void onFailure(Throwable t) {
            if (isDone.compareAndSet(false, true)) {
                delegate.onFailure(t);
            }
        }
    }
}
