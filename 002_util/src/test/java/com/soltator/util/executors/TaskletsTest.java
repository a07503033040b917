/*
 * Exercises the Tasklets combinators: sequential and parallel composition, wrapping a Runnable as
 * a synchronous tasklet, and the single-run, obsolete and abort rules of a Tasklet. Each case runs
 * a tasklet against a Rec callback and compares its got list with the expected reports, where
 * success appears as the string ok and a failure as its Throwable. Later lets a case hold a part
 * open by keeping its callback and completing it by hand, so the order of reports can be checked
 * step by step.
 */
package com.soltator.util.executors;

import static com.soltator.util.executors.Tasklets.*;
import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CancellationException;

import org.junit.Test;

import com.soltator.util.executors.CallbacksTest.Rec;

public class TaskletsTest {

    /**
     * Builds a tasklet that appends name to ran when run and, if fails is set, throws
     * IllegalArgumentException with name as its message; that message is what the sequential case
     * compares against "2".
     */
    static Tasklet step(final List<Object> ran, final Object name, final boolean fails) {
        return synchronousTasklet(new Runnable() {
            public void run() {
                ran.add(name);
                if (fails)
                    throw new IllegalArgumentException(String.valueOf(name));
            }
        });
    }

    /** a part that completes only when its test says so */
    static class Later extends Tasklet {
        /**
         * Holds the callback passed to doRun so the case can report success or failure whenever it
         * chooses; stays null until the tasklet is run.
         */
        Callback cb;
        /**
         * Set by abort, so a case can check that an abort was passed down to this part.
         */
        boolean aborted;

        public void doRun(Callback cb) {
            this.cb = cb;
        }

        public void abort() {
            aborted = true;
        }
    }

    @Test
    public void sequentialRunsInOrderAndStopsAtFirstFailure() {
        List<Object> ran = new ArrayList<Object>();
        Rec r = new Rec();
        // The noop in the middle must not break the chain: parts 1 and 2 both run and a single ok
        // is reported.
        makeSequential(step(ran, 1, false), noopTasklet(), step(ran, 2, false)).run(r);
        assertEquals(Arrays.asList(1, 2), ran);
        assertEquals(Arrays.asList("ok"), r.got);

        ran.clear();
        r = new Rec();
        // Part 2 throws, so part 3 never runs and the one report is part 2's exception.
        makeSequential(step(ran, 1, false), step(ran, 2, true), step(ran, 3, false)).run(r);
        assertEquals(Arrays.asList(1, 2), ran);
        assertEquals(1, r.got.size());
        assertEquals("2", ((Throwable) r.got.get(0)).getMessage());

        r = new Rec();
        // A sequence with no parts reports success at once.
        makeSequential().run(r);
        assertEquals(Arrays.asList("ok"), r.got);
    }

    @Test
    public void parallelReportsOnceAllPartsHaveReported() {
        Later a = new Later(), b = new Later();
        Rec r = new Rec();
        makeParallel(a, b).run(r);
        // After only one of the two parts has reported, nothing has reached the caller yet.
        a.cb.onSuccess();
        assertTrue(r.got.isEmpty());
        b.cb.onSuccess();
        assertEquals(Arrays.asList("ok"), r.got);

        a = new Later();
        b = new Later();
        r = new Rec();
        // With the list overload, a failure in a still waits for b, and then the failure, not ok,
        // is the one report.
        makeParallel(Arrays.<Tasklet> asList(a), Arrays.<Tasklet> asList(b)).run(r);
        a.cb.onFailure(new IllegalStateException("a"));
        assertTrue(r.got.isEmpty());
        b.cb.onSuccess();
        assertEquals("a", ((Throwable) r.got.get(0)).getMessage());
    }

    @Test
    public void synchronousFailureIsReportedAndErrorsRethrown() {
        Rec r = new Rec();
        try {
            // An Error such as AssertionError is both reported to the callback and rethrown to the
            // caller of run.
            synchronousTasklet(new Runnable() {
                public void run() {
                    throw new AssertionError("x");
                }
            }).run(r);
            fail();
        } catch (AssertionError e) {
            assertEquals(Arrays.<Object> asList(e), r.got);
        }
    }

    @Test
    public void runTwiceObsoleteAndAbort() {
        Tasklet t = noopTasklet();
        t.run(Callback.NOOP);
        try {
            // A second run of the same tasklet throws IllegalStateException.
            t.run(Callback.NOOP);
            fail();
        } catch (IllegalStateException e) {
        }

        List<Object> ran = new ArrayList<Object>();
        Rec r = new Rec();
        t = step(ran, 1, false);
        // Marked obsolete before running, so its body is skipped and success is still reported.
        t.obsolete();
        t.run(r);
        assertTrue(ran.isEmpty());
        assertEquals(Arrays.asList("ok"), r.got);

        Later running = new Later();
        r = new Rec();
        running.run(r);
        // Made obsolete while running, so the part's later failure reaches the caller as ok.
        running.obsolete();
        running.cb.onFailure(new Exception());
        assertEquals(Arrays.asList("ok"), r.got);

        Later a = new Later();
        r = new Rec();
        Tasklet seq = makeSequential(a, step(ran, 2, false));
        seq.run(r);
        // Aborting the sequence passes the abort to its running part a.
        seq.abort();
        assertTrue(a.aborted);
        a.cb.onSuccess();
        // the next part is not started, and the caller is told of the abort
        assertTrue(ran.isEmpty());
        assertEquals(1, r.got.size());
        assertTrue(r.got.get(0) instanceof CancellationException);
        Later p = new Later();
        // Abort on a parallel tasklet reaches its parts even though it was never run.
        makeParallel(p).abort();
        assertTrue(p.aborted);
    }
}
