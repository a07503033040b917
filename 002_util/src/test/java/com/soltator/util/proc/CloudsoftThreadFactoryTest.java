/*
 * Exercises the static helpers of CloudsoftThreadFactory against an installed instance: thread
 * names built from a prefix and counter plus a given name or the calling method, tracking of
 * created threads, recording of uncaught exceptions, periodic runner threads and the timeout
 * daemon. The installed instance is static shared state. The @After hook clears it, so a later
 * test falls back to default naming and does not see threads tracked here.
 */
package com.soltator.util.proc;

import static org.junit.Assert.*;

import com.soltator.util.exception.UncaughtHandlerLogging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class CloudsoftThreadFactoryTest {

    @After
    public void clearInstance() {
        CloudsoftThreadFactory.setInstance(null);
    }

    @Test
    public void installedFactoryNamesTracksAndHandlesThreads() throws Exception {
        UncaughtHandlerLogging.Factory uh = new UncaughtHandlerLogging.Factory(true);
        CloudsoftThreadFactory tf = new CloudsoftThreadFactory("T", true, uh);
        CloudsoftThreadFactory.setInstance(tf);
        assertSame(tf, CloudsoftThreadFactory.getInstance());

        // unnamed: named after the method that asked for it
        Thread t = CloudsoftThreadFactory.createThread(null, new Runnable() { public void run() {
            throw new IllegalStateException("x");
        } }, true);
        t.join();
        // With a null name the thread is named after the method that called createThread, so
        // renaming this test method changes the expected name; the T prefix comes from the
        // installed factory.
        assertTrue(t.getName(), t.getName().matches("T\\d+-CloudsoftThreadFactoryTest.installedFactoryNamesTracksAndHandlesThreads"));
        assertTrue(tf.getActiveThreads().contains(t));
        assertFalse(t.isDaemon());
        // The exception thrown by the runnable goes to the factory's uncaught handler, which
        // records it against the thread.
        assertTrue(uh.getUncaughtExceptionsRecord().get(t) instanceof IllegalStateException);

        // an executor's threads come from newThreadFactory, named and tracked
        ExecutorService ex = Executors.newSingleThreadExecutor(CloudsoftThreadFactory.newThreadFactory("worker"));
        final String[] name = new String[1];
        ex.submit(new Runnable() { public void run() { name[0] = Thread.currentThread().getName(); } }).get();
        ex.shutdown();
        assertTrue(name[0], name[0].matches("T\\d+-worker"));
        // Two threads are tracked: the one from createThread, which is still counted after it has
        // ended, and the executor's worker.
        assertEquals(2, tf.getActiveThreads().size());

        CloudsoftThreadFactory.setInstance(null);
        // With no instance installed, names use the CloudsoftThread prefix instead.
        assertTrue(CloudsoftThreadFactory.createThread("d", null, false).getName().matches("CloudsoftThread\\d+-d"));
    }

    @Test
    public void periodicThreadRunsUntilInterrupted() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Runnable count = new Runnable() { public void run() { runs.incrementAndGet(); } };
        Thread before = CloudsoftThreadFactory.createThreadRunningPeriodically("p", count, 60000, true, true);
        Thread after = CloudsoftThreadFactory.createThreadRunningPeriodically("q", count, 60000, true, false);
        Thread.sleep(200);
        // After 200 ms only one run has happened between the two threads, and with a 60 s period
        // neither can run again before being interrupted.
        assertEquals(1, runs.get());
        before.interrupt();
        after.interrupt();
        before.join(1000);
        after.join(1000);
        assertFalse(before.isAlive() || after.isAlive());
        // Interrupting ends both threads without a further run.
        assertEquals(1, runs.get());

        Thread fast = CloudsoftThreadFactory.createThreadRunningPeriodically("f", count, 10, true, false);
        Thread.sleep(300);
        fast.interrupt();
        fast.join(1000);
        assertFalse(fast.isAlive());
        // A 10 ms period over about 300 ms gives many runs; requiring more than 3 leaves room for
        // scheduling delays.
        assertTrue(runs.get() > 3);
    }

    @Test
    public void timeoutDaemonThread() throws Exception {
        CloudsoftThreadFactory tf = new CloudsoftThreadFactory("T", true, new UncaughtHandlerLogging.Factory(true));
        CloudsoftThreadFactory.setInstance(tf);
        // A zero timeout creates no thread at all.
        CloudsoftThreadFactory.createTimeoutDaemonThread(0);
        assertTrue(tf.getActiveThreads().isEmpty());
        CloudsoftThreadFactory.createTimeoutDaemonThread(5);
        Thread t = tf.getActiveThreads().iterator().next();
        assertTrue(t.getName().endsWith("-timeout of 5 minutes"));
        assertTrue(t.isDaemon() && t.isAlive());
        t.interrupt(); // ends it without exiting
        t.join(1000);
        assertFalse(t.isAlive());
    }
}
