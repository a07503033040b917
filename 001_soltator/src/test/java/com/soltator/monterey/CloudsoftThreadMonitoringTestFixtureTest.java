/*
 * Runs three nested subclasses of CloudsoftThreadMonitoringTestFixture through JUnitCore and
 * checks their results. A test whose thread ends shortly after it returns passes. One that leaves
 * a thread running fails with a message starting threads still active, and one whose thread throws
 * fails with that exception's message. The shared latch keeps the waiting threads alive until the
 * outer test's finally releases them.
 */
package com.soltator.monterey;

import static org.junit.Assert.*;

import com.soltator.util.TimeUtils;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class CloudsoftThreadMonitoringTestFixtureTest {

    /**
     * Shared by the nested tests and counted down once in the finally below. That single release
     * ends every thread blocked in await.
     */
    static final CountDownLatch release = new CountDownLatch(1);

    static Runnable await = new Runnable() { public void run() {
        // An interrupt also ends the wait, so the thread exits either way.
        try { release.await(); } catch (InterruptedException e) { /* end */ }
    } };

    /** its thread ends just after the test; a thread with an ignored name may stay */
    public static class ThreadsEnd extends CloudsoftThreadMonitoringTestFixture {
        @Test public void test() {
            // The thread sleeps 300 ms and is still alive when the test method returns, yet the
            // run is expected to succeed.
            CloudsoftThreadFactory.createThread(null, new Runnable() { public void run() { TimeUtils.sleep(300); } }, true);
            CloudsoftThreadFactory.createThread("resource-usage-logger", await, true);
        }
    }

    public static class ThreadLeftRunning extends CloudsoftThreadMonitoringTestFixture {
        @Test public void test() {
            CloudsoftThreadFactory.createThread("left", await, true);
        }
    }

    public static class ThreadDies extends CloudsoftThreadMonitoringTestFixture {
        @Test public void test() throws Exception {
            // join waits for the thread to die, so its exception has been thrown before the test
            // method returns.
            CloudsoftThreadFactory.createThread("dies", new Runnable() { public void run() {
                throw new IllegalStateException("died");
            } }, true).join();
        }
    }

    @Test
    public void fixtureFailsOnThreadsLeftRunningOrDead() {
        try {
            Result ok = JUnitCore.runClasses(ThreadsEnd.class);
            assertTrue(ok.getFailures().toString(), ok.wasSuccessful());

            Result left = JUnitCore.runClasses(ThreadLeftRunning.class);
            assertEquals(1, left.getFailureCount());
            assertTrue(left.getFailures().get(0).getMessage().startsWith("threads still active"));

            Result dies = JUnitCore.runClasses(ThreadDies.class);
            assertEquals(1, dies.getFailureCount());
            assertTrue(dies.getFailures().get(0).getMessage().contains("died"));
        } finally {
            // Without this release, the threads started by ThreadsEnd and ThreadLeftRunning would
            // stay blocked forever.
            release.countDown();
        }
    }
}
