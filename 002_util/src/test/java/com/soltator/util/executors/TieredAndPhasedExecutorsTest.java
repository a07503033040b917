/*
 * Drives SingleThreadTieredExecutorService, PhasedExecutor and ChannelQueue across threads,
 * polling their counters until the expected state is reached. The recorder worker is the shared
 * probe: a CountDownLatch task blocks the worker thread until released, a RuntimeException task is
 * thrown, and any other task is logged as tier plus value, with a trailing ? when it ran on a
 * thread whose name lacks SingleThreadTiered. Each case has a timeout because its waits are sleep
 * loops that would otherwise spin forever.
 */
package com.soltator.util.executors;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.soltator.util.executors.SingleThreadTieredExecutorService.IWorker;

public class TieredAndPhasedExecutorsTest {

    static IWorker<Object> recorder(final List<Object> l, final String tier) {
        return new IWorker<Object>() {
            public void run(Object o) {
                if (o instanceof CountDownLatch)
                    try {
                        ((CountDownLatch) o).await();
                    } catch (InterruptedException e) {
                        // Recorded so the shutdown case can see that the blocked task was
                        // interrupted.
                        l.add("interrupted");
                    }
                else if (o instanceof RuntimeException)
                    throw (RuntimeException) o;
                else
                    l.add(tier + o + (Thread.currentThread().getName().contains("SingleThreadTiered") ? "" : "?"));
            }
        };
    }

    @Test(timeout = 20000)
    public void tieredRunsLowerTiersFirstAndShutsDown() throws Exception {
        List<Object> ran = Collections.synchronizedList(new ArrayList<Object>());
        SingleThreadTieredExecutorService<Object> ex = new SingleThreadTieredExecutorService<Object>(recorder(ran, "t0-"), recorder(ran, "t1-"));
        CountDownLatch gate = new CountDownLatch(1);
        // The gate goes into tier 1; once tier 1 is empty the thread has taken the gate and is
        // blocked on it.
        ex.execute(gate, 1);
        while (ex.getQueueLengthByTier()[1] > 0)
            Thread.sleep(5);
        // the thread is held by the gate while both tiers fill up
        ex.execute("a", 1);
        ex.execute("b", 1);
        ex.execute("x", 0);
        // a failing task does not stop the thread; the tasks after it still run
        ex.execute(new IllegalStateException("fails"), 0);
        ex.execute("y", 0);
        // Three tasks wait in tier 0 (x, the exception and y) and two in tier 1 (a and b) while
        // the gate holds the thread.
        assertArrayEquals(new int[] { 3, 2 }, ex.getQueueLengthByTier());
        gate.countDown();
        while (ex.getTotalRun() < 5)
            Thread.sleep(5);
        // Tier 0 drains fully before tier 1 even though a and b were queued first, and the thrown
        // exception does not stop y from running.
        assertEquals(Arrays.asList("t0-x", "t0-y", "t1-a", "t1-b"), ran);
        // After a plain shutdown the thread is expected to end and isRunning to turn false; the
        // bounded join keeps a hang from blocking the case.
        ex.shutdown(false);
        ex.myThread.join(3000);
        assertFalse(ex.isRunning() || ex.myThread.isAlive());

        // with interrupt, a task still running is interrupted and the thread ends
        ex = new SingleThreadTieredExecutorService<Object>(recorder(ran, "t0-"));
        ex.execute(new CountDownLatch(1), 0);
        while (ex.getQueueLengthByTier()[0] > 0)
            Thread.sleep(5);
        // The latch is never released, so only the interrupt from shutdown(true) can end this
        // task.
        ex.shutdown(true);
        ex.myThread.join(3000);
        assertFalse(ex.myThread.isAlive());
        // Index 4 follows the four entries recorded by the first executor.
        assertEquals("interrupted", ran.get(4));
    }

    @Test(timeout = 20000)
    public void phasedRunsPhaseByPhase() throws Exception {
        final List<Object> ran = Collections.synchronizedList(new ArrayList<Object>());
        // Two phases; onPhaseCompleted adds a done marker so the list shows where each phase ends.
        PhasedExecutor<Object> ex = new PhasedExecutor<Object>(2, recorder(ran, "")) {
            public void onPhaseCompleted(int phase) {
                ran.add("done" + phase);
            }
        };
        // a1 is submitted before the phase 0 tasks but must still wait for phase 0 to complete.
        ex.submitForPhase("a1", 1);
        ex.submitForPhase("a0", 0);
        ex.submitForPhase("b0", 0);
        ex.noteAllSubmittedForPhase(1);
        // phase 0 is still open, so the executor cannot finish
        assertFalse(ex.waitForFinished(100));
        // Phase 0 tasks already ran, on a thread not named SingleThreadTiered, hence the ?; a1 has
        // not run.
        assertEquals(Arrays.asList("a0?", "b0?"), ran);
        // Closing phase 0 lets it complete, which in turn releases phase 1, already closed
        // earlier.
        ex.noteAllSubmittedForPhase(0);
        assertTrue(ex.waitForFinished(5000));
        assertEquals(Arrays.asList("a0?", "b0?", "done0", "a1?", "done1"), ran);
        // The executor's thread, held in ex.ex, is expected to end once all phases finish.
        ex.ex.join(3000);
        assertFalse(ex.ex.isAlive());
    }

    @Test(timeout = 20000)
    public void channelQueueKeepsOrderUnderConcurrentProducer() throws Exception {
        final ChannelQueue<Integer> q = new ChannelQueue<Integer>();
        assertNull(q.poll());
        // A large count gives producer and consumer many chances to interleave on the queue.
        final int n = 200000;
        Thread producer = new Thread() {
            public void run() {
                for (int i = 0; i < n; i++)
                    q.add(i);
            }
        };
        producer.start();
        // i advances only when poll returns an element, so a null from a momentarily empty queue
        // is skipped and every value must arrive in order.
        for (int i = 0; i < n;) {
            Integer o = q.poll();
            if (o != null)
                assertEquals(i++, o.intValue());
        }
        producer.join();
        assertTrue(q.isEmpty());
    }
}
