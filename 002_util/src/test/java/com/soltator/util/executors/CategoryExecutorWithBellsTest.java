/*
 * Runs tasks by category through executors made by CategoryExecutorDefaultFactory.create. The
 * tests check that each category keeps submission order. With the last flag true, only the newest
 * of a queued burst runs, and schedule can delay a task and drop a second one while the first is
 * still pending. A task that starts late is logged. Each test snapshots the live threads first
 * and, after shutdown, joins every newer thread to show none is left running.
 */
package com.soltator.util.executors;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class CategoryExecutorWithBellsTest {

    /** the threads alive now; pass to {@link #assertEnded} to check that no new ones are left */
    static Set<Thread> threads() {
        // A copy taken now, so later comparisons are unaffected by threads that start or end
        // afterwards.
        return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    }

    /**
     * Each thread missing from the snapshot gets up to 3 seconds to finish; one still alive fails
     * the test.
     */
    static void assertEnded(Set<Thread> before) throws InterruptedException {
        for (Thread t : threads())
            if (!before.contains(t)) {
                t.join(3000);
                assertFalse("left running: " + t, t.isAlive());
            }
    }

    /**
     * Appends o and counts down the latch, so the caller can wait for all tasks and then check the
     * order.
     */
    static Runnable add(final List<Object> l, final Object o, final CountDownLatch done) {
        return new Runnable() {
            public void run() {
                l.add(o);
                done.countDown();
            }
        };
    }

    @Test(timeout = 20000)
    public void submitKeepsOrderPerCategoryForEachPoolKind() throws Exception {
        // The same check repeats for three values of the first factory argument, each with its own
        // executor and thread check.
        for (int n : new int[] { -1, 0, 2 }) {
            Set<Thread> before = threads();
            CategoryExecutorWithBells cwb = CategoryExecutorWithBells.CategoryExecutorDefaultFactory.create(n, -1, false);
            List<List<Object>> runs = new ArrayList<List<Object>>();
            // 60 tasks go round-robin over 3 categories, 20 each: category c must hold c, c+3, c+6
            // in order, e.g. category 1 holds 1, 4, ... 58.
            CountDownLatch done = new CountDownLatch(60);
            for (int c = 0; c < 3; c++)
                runs.add(Collections.synchronizedList(new ArrayList<Object>()));
            for (int i = 0; i < 60; i++)
                cwb.submit(i % 3, add(runs.get(i % 3), i, done));
            assertTrue(done.await(5, TimeUnit.SECONDS));
            for (int c = 0; c < 3; c++)
                for (int i = 0; i < 20; i++)
                    assertEquals(c + 3 * i, runs.get(c).get(i));
            cwb.catEx.shutdown(false);
            assertEnded(before);
        }
    }

    @Test(timeout = 20000)
    public void dropIntermediateRunsOnlyTheLatestOfABurst() throws Exception {
        Set<Thread> before = threads();
        // One thread and the last flag true, so a queued burst in one category is expected to
        // collapse to its newest task.
        CategoryExecutorWithBells cwb = CategoryExecutorWithBells.CategoryExecutorDefaultFactory.create(1, -1, true);
        final CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(1);
        List<Object> ran = Collections.synchronizedList(new ArrayList<Object>());
        cwb.submit("b", new Runnable() {
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
            }
        });
        // the one thread is busy with "b", so the burst for "a" waits behind it
        cwb.submit("a", add(ran, 1, done));
        cwb.submit("a", add(ran, 2, done));
        cwb.submit("a", add(ran, 3, done));
        // This frees the single thread; only value 3 of the queued a tasks may run, so done needs
        // just one count.
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(3), ran);
        cwb.catEx.shutdown(false);
        assertEnded(before);
    }

    @Test(timeout = 20000)
    public void scheduleWaitsAndDropsASecondNotYetStarted() throws Exception {
        Set<Thread> before = threads();
        CategoryExecutorWithBells cwb = CategoryExecutorWithBells.CategoryExecutorDefaultFactory.create(-1, -1, false);
        List<Object> ran = Collections.synchronizedList(new ArrayList<Object>());
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
        long t0 = System.currentTimeMillis();
        // Task 1 waits 300 ms. Task 2 has no delay and the last argument true, but it arrives
        // while 1 is pending in s and is dropped.
        cwb.schedule("s", add(ran, 1, first), 300, TimeUnit.MILLISECONDS, false);
        cwb.schedule("s", add(ran, 2, first), 0, TimeUnit.MILLISECONDS, true);
        assertTrue(first.await(5, TimeUnit.SECONDS));
        // If task 2 had run, first would open at once, so at least 300 ms passing shows that only
        // the delayed task ran.
        assertTrue(System.currentTimeMillis() - t0 >= 300);
        // once the first has started, a new schedule is taken again
        cwb.schedule("s", add(ran, 3, second), 0, TimeUnit.MILLISECONDS, true);
        assertTrue(second.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 3), ran);
        cwb.catEx.shutdown(false);
        assertEnded(before);
    }

    @Test(timeout = 20000)
    public void scheduleWithDropIsTakenOnceASubmittedTaskHasStarted() throws Exception {
        Set<Thread> before = threads();
        CategoryExecutorWithBells cwb = CategoryExecutorWithBells.CategoryExecutorDefaultFactory.create(-1, -1, true);
        List<Object> ran = Collections.synchronizedList(new ArrayList<Object>());
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
        // Waiting for task 1 ensures nothing is pending in d, so the dropping schedule is taken
        // and runs.
        cwb.submit("d", add(ran, 1, first));
        assertTrue(first.await(5, TimeUnit.SECONDS));
        cwb.schedule("d", add(ran, 2, second), 0, TimeUnit.MILLISECONDS, true);
        assertTrue(second.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2), ran);
        cwb.catEx.shutdown(false);
        assertEnded(before);
    }

    @Test(timeout = 20000)
    public void slowStartIsLogged() throws Exception {
        final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                logged.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger log = Logger.getLogger(CategoryExecutorWithBells.class.getName());
        log.addHandler(h);
        Set<Thread> before = threads();
        try {
            // The second argument is 100 here instead of -1. The first task holds category c for
            // 300 ms, so the second starts late and one log record is expected.
            CategoryExecutorWithBells cwb = CategoryExecutorWithBells.CategoryExecutorDefaultFactory.create(-1, 100, false);
            CountDownLatch done = new CountDownLatch(1);
            cwb.submit("c", new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                }
            });
            cwb.submit("c", add(new ArrayList<Object>(), "late", done));
            assertTrue(done.await(5, TimeUnit.SECONDS));
            cwb.catEx.shutdown(false);
            assertEnded(before);
        } finally {
            log.removeHandler(h);
        }
        // only the task that waited behind the sleeper started late
        assertEquals(1, logged.size());
        // The logged text starts by naming category c.
        assertTrue(logged.get(0), logged.get(0).startsWith("Task in category c started"));
    }
}
