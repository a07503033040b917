package com.soltator.util.executors;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class CategoryExecutorsTest {

    @After
    public void reset() {
        CategoryExecutorTestHelper.useAlt = false;
        CategoryExecutorTestHelper.prioritiseCategory = null;
    }

    /** runs the project's driver, then checks that every thread it started has ended */
    static void drive(int numThreads, boolean waitForAllToQueue) throws InterruptedException {
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        assertTrue(CategoryExecutorTestHelper.doBigCategoryExecutor(0, numThreads, 6, 300, waitForAllToQueue, Thread.NORM_PRIORITY) >= 0);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t)) {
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
        CategoryExecutorTestHelper.prioritiseCategory = 2;
        drive(0, false);
        assertNotNull(CategoryExecutorTestHelper.numRunOnLastPrioritised);
        assertNotNull(CategoryExecutorTestHelper.numRunWhenPrioritisedFinished);
    }
}
