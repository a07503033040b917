/*
 * Exercises the category executors. The helper's big driver runs under several thread counts and
 * under the managerless variant with a prioritised category. A failing task must not block later
 * tasks, and doCategoryFirst must run one category's queued tasks in order.
 * CategoryExecutorTestHelper keeps static switches, so reset clears them after each test. Bounded
 * polling loops wait for asynchronous work instead of relying on fixed delays.
 */
package com.soltator.util.executors;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class CategoryExecutorsTest {

    @After
    public void reset() {
        // These flags are static and would otherwise carry over into the next test.
        CategoryExecutorTestHelper.useAlt = false;
        CategoryExecutorTestHelper.prioritiseCategory = null;
    }

    /** runs the project's driver, then checks that every thread it started has ended */
    static void drive(int numThreads, boolean waitForAllToQueue) throws InterruptedException {
        // Snapshot of the threads alive before the run. Any thread that is not in it afterwards
        // was started during the drive.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        assertTrue(CategoryExecutorTestHelper.doBigCategoryExecutor(0, numThreads, 6, 300, waitForAllToQueue, Thread.NORM_PRIORITY) >= 0);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t)) {
                // Waits up to 3 s for each new thread. One still alive after that fails the test.
                t.join(3000);
                assertFalse("left running: " + t, t.isAlive());
            }
    }

    @Test(timeout = 60000)
    public void fixedSingleAndUnboundedRunEachCategoryInOrder() throws Exception {
        drive(3, true);
        drive(1, true);
        drive(0, false);
    }

    @Test(timeout = 60000)
    public void managerlessRunsEachCategoryInOrderAndPrioritises() throws Exception {
        CategoryExecutorTestHelper.useAlt = true;
        drive(3, false);
        // Category 2 is prioritised for the second run only. The two counters the helper fills
        // must be set afterwards.
        CategoryExecutorTestHelper.prioritiseCategory = 2;
        drive(0, false);
        assertNotNull(CategoryExecutorTestHelper.numRunOnLastPrioritised);
        assertNotNull(CategoryExecutorTestHelper.numRunWhenPrioritisedFinished);
    }

    /**
     * Categorises each string by its first character, so a1 and a2 share category a.
     */
    static final ICategoriser<Character, String> FIRST_CHAR = s -> s.charAt(0);

    /**
     * Polls every 10 ms, at most 300 times (about 3 s), until n items have run. It returns quietly
     * on timeout and leaves any shortfall to the assertion that follows.
     */
    static void await(List<String> ran, int n) throws InterruptedException {
        for (int i = 0; i < 300 && ran.size() < n; i++)
            Thread.sleep(10);
    }

    @Test(timeout = 20000)
    public void aFailingTaskLeavesLaterTasksRunning() throws Exception {
        // alt 0 builds the fixed pool and alt 1 the managerless executor, each with one thread.
        for (int alt = 0; alt < 2; alt++) {
            List<String> ran = Collections.synchronizedList(new ArrayList<String>());
            SingleThreadTieredExecutorService.IWorker<String> w = s -> {
                // A name ending in ! throws instead of being recorded.
                if (s.endsWith("!")) throw new IllegalStateException(s);
                ran.add(s);
            };
            ICategoryExecutor<Character, String> ex = alt == 0 ? new FixedThreadPoolCategoryExecutor<Character, String>(1, FIRST_CHAR, w)
                    : new ManagerlessCategoryExecutor<Character, String, String>("t", 1, FIRST_CHAR, w);
            for (String s : new String[] { "a1!", "a2", "b1" })
                ex.run(s);
            await(ran, 2);
            ex.shutdown(true);
            // a1! threw on the only thread, yet a2 in the same category and then b1 still ran, in
            // submission order.
            assertEquals("executor " + alt, Arrays.asList("a2", "b1"), ran);
        }
    }

    @Test(timeout = 20000)
    public void managerlessDoCategoryFirstKeepsCategoryOnOneThread() throws Exception {
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch others = new CountDownLatch(1), a1 = new CountDownLatch(1);
        // Two threads. b1 and c1 wait on others, a1 waits on its own latch, and a2 runs at once.
        ManagerlessCategoryExecutor<Character, String, String> ex = new ManagerlessCategoryExecutor<Character, String, String>("t", 2, FIRST_CHAR, s -> {
            try {
                if (!s.startsWith("a") || s.equals("a1"))
                    (s.equals("a1") ? a1 : others).await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ran.add(s);
        });
        for (String s : new String[] { "b1", "c1", "a1", "a2" })
            ex.run(s);
        // both threads are busy, so the a tasks wait; the first thread freed takes category a with them
        ex.doCategoryFirst('a', null);
        // Releasing b1 and c1 frees both threads, and the first one freed should take category a.
        others.countDown();
        // Polls for up to about 3 s until a thread is idle, so a3 is submitted after category a
        // has been claimed.
        for (int i = 0; i < 300 && ex.idleThreads.isEmpty(); i++)
            Thread.sleep(10);
        ex.run("a3");
        // a1 still blocks here. The pause gives any idle thread time to take a3, which must not
        // happen while another thread holds category a.
        Thread.sleep(300);
        a1.countDown();
        await(ran, 5);
        ex.shutdown(true);
        // The first two entries are b1 and c1 in either order. The a tasks must follow in
        // submission order.
        assertEquals(Arrays.asList("a1", "a2", "a3"), ran.subList(2, ran.size()));
    }
}
