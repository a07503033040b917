/*
 * Tests the Callback implementations in Callbacks. They include latch callbacks that wait for a
 * set number of reports, blocking callbacks that wait for success with or without a result,
 * compound callbacks that split one outcome into parts, and an at-most-once wrapper. Several tests
 * report from a second thread while the test thread waits, so those tests carry a timeout and fail
 * instead of hanging. Rec collects what reaches a delegate, so the order and number of
 * notifications can be checked.
 */
package com.soltator.util.executors;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.junit.Test;

import com.soltator.util.executors.Callbacks.*;

public class CallbacksTest {

    /** records the outcomes it is told of */
    static class Rec implements Callback {
        /**
         * Synchronized, since reports can come from other threads.
         */
        List<Object> got = Collections.synchronizedList(new ArrayList<Object>());

        public void onSuccess() {
            got.add("ok");
        }

        public void onFailure(Throwable t) {
            got.add(t);
        }
    }

    /**
     * One shared instance, so assertSame can tell that the exact reported object is rethrown or
     * passed on.
     */
    static final Exception BOOM = new IllegalStateException("boom");

    @Test(timeout = 10000)
    public void latchCollectsReportsFromOtherThreadsThenRethrows() throws Exception {
        // await needs two reports; the thread supplies one success and then one failure.
        final CallbackWithLatch cb = new CallbackWithLatch(2);
        new Thread() {
            public void run() {
                cb.onSuccess();
                cb.onFailure(BOOM);
            }
        }.start();
        try {
            // The reported unchecked failure is rethrown as the same object.
            cb.await();
            fail();
        } catch (IllegalStateException e) {
            assertSame(BOOM, e);
        }
        assertTrue(cb.isDone());
        CallbackWithLatch two = new CallbackWithLatch(2);
        two.onFailure(BOOM);
        // With two failures, await throws some other RuntimeException rather than BOOM itself.
        two.onFailure(new Exception("second"));
        try {
            two.await();
            fail();
        } catch (RuntimeException e) {
            assertNotSame(BOOM, e);
        }
    }

    @Test
    public void latchAndDelegateReportsOnceAllHaveReported() {
        Rec r = new Rec();
        // A count of zero notifies the delegate of success right in the constructor.
        new CallbackWithLatchAndDelegate(0, r);
        assertEquals(Arrays.asList("ok"), r.got);
        r = new Rec();
        // Nothing reaches r until the third report, and then r gets BOOM rather than success,
        // because one report failed.
        CallbackWithLatchAndDelegate cb = new CallbackWithLatchAndDelegate(3, r);
        cb.onSuccess();
        cb.onFailure(BOOM);
        assertTrue(r.got.isEmpty());
        cb.onSuccess();
        assertEquals(Arrays.<Object> asList(BOOM), r.got);
        // a report that also finds the latch at zero does not notify the delegate again
        cb.onSuccess();
        assertEquals(Arrays.<Object> asList(BOOM), r.got);
    }

    @Test(timeout = 10000)
    public void blockingWaits() throws Exception {
        final Blocking ok = new Blocking("ok");
        new Thread() {
            public void run() {
                ok.onSuccess();
            }
        }.start();
        // Returns once the other thread reports, after which the callback is no longer blocked.
        ok.waitForSuccess(5000);
        assertFalse(ok.isBlocked());

        Blocking bad = new Blocking("bad");
        // The failure arrives before the wait, which then throws a RuntimeException named after
        // the callback, with BOOM as the cause.
        bad.onFailure(BOOM);
        try {
            bad.waitForeverForSuccess();
            fail();
        } catch (RuntimeException e) {
            assertEquals("bad failed", e.getMessage());
            assertSame(BOOM, e.getCause());
        }
        try {
            // No report ever comes, so the 50 ms wait ends in TimeoutException.
            new Blocking().waitForSuccess(50);
            fail();
        } catch (TimeoutException e) {
        }
        FutureTask<Void> f = new FutureTask<Void>(new Runnable() {
            public void run() {
            }
        }, null);
        // Cancelled before the wait, so the wait ends in CancellationException instead of blocking
        // forever.
        f.cancel(false);
        try {
            new Blocking("c").waitForeverForSuccessOrFutureCancelled(f);
            fail();
        } catch (CancellationException e) {
        }
        // a failure with no cause
        Blocking none = new Blocking();
        none.onFailure(null);
        try {
            none.waitForSuccess(0);
            fail();
        } catch (IllegalStateException e) {
        }
    }

    @Test(timeout = 10000)
    public void blockingWithResultWaits() throws Exception {
        final BlockingWithResult<String> ok = new BlockingWithResult<String>();
        new Thread() {
            public void run() {
                // The value r travels through the delegate into the blocking callback, and
                // waitForSuccess returns it.
                new CallbackWithDelegateResult<String>(ok, "r").onSuccess();
            }
        }.start();
        assertEquals("r", ok.waitForSuccess(5000));
        BlockingWithResult<String> bad = new BlockingWithResult<String>();
        // Unlike Blocking, the result variant rethrows the failure itself rather than wrapping it.
        new CallbackWithDelegateResult<String>(bad, "r").onFailure(BOOM);
        try {
            bad.waitForeverForSuccess();
            fail();
        } catch (IllegalStateException e) {
            assertSame(BOOM, e);
        }
        try {
            new BlockingWithResult<String>("t").waitForSuccess(50);
            fail();
        } catch (TimeoutException e) {
        }
        FutureTask<Void> f = new FutureTask<Void>(new Runnable() {
            public void run() {
            }
        }, null);
        f.cancel(true);
        try {
            new BlockingWithResult<String>().waitForeverForSuccessOrFutureCancelled(f);
            fail();
        } catch (CancellationException e) {
        }
    }

    @Test
    public void compoundSucceedsOnLastPartAndPassesFailureOn() {
        final List<Object> items = new ArrayList<Object>();
        final Rec r = new Rec();
        // Waits for three parts and notifies r once, with onItemComplete called for each part in
        // the order the parts succeed.
        CompoundDelegatingCallback<String> cc = new CompoundDelegatingCallback<String>(3, r) {
            public void onItemComplete(String item) {
                items.add(item);
            }
        };
        Callback a = cc.newPart("a"), b = cc.newPart("b"), c = cc.newPart("c");
        b.onSuccess();
        a.onSuccess();
        // Two of the three parts are done, and r has still heard nothing.
        assertTrue(r.got.isEmpty());
        c.onSuccess();
        assertEquals(Arrays.asList("b", "a", "c"), items);
        assertEquals(Arrays.asList("ok"), r.got);

        Rec r2 = new Rec();
        // The at-most-once wrapper keeps r2 from receiving more than one outcome.
        CompoundDelegatingLoggingCallback lc = new CompoundDelegatingLoggingCallback(2, new CallbackAtMostOnce(r2), "job",
                Logger.getLogger("test"));
        Callback x = lc.newPart("x"), y = lc.newPart("y");
        x.onFailure(BOOM);
        // after a failure the last success no longer counts, and at most one outcome goes on
        y.onSuccess();
        y.onFailure(new Exception());
        assertEquals(Arrays.<Object> asList(BOOM), r2.got);
        // NOOP must take a failure without throwing.
        Callback.NOOP.onFailure(BOOM);
    }
}
