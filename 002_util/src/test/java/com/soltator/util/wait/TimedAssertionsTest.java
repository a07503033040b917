package com.soltator.util.wait;

import static com.soltator.util.condition.Conditions.*;
import static org.junit.Assert.*;

import com.soltator.util.TimeUtils;
import com.soltator.util.condition.Condition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimedAssertionsTest {

    private final List<String> failures = new ArrayList<>();
    private final TimedAssertions recording = new TimedAssertions(5, failures::add, true);
    private final TimedAssertions throwing = new TimedAssertions(5);

    @Test
    public void semaphoreSignalsAThreadThatTimedAssertionsWaitFor() {
        final Semaphore s = new Semaphore();
        Thread waiter = new Thread(s::waitForSignal);
        waiter.start();
        throwing.assertTrueWithin(5000, EQUALS(waiter::getState, Thread.State.WAITING));
        s.sendSignal();
        throwing.assertTrueWithin(5000, THREAD_DEATH(waiter));

        assertFalse(s.waitForSignalOrTimeout(10));
        new Thread(() -> { s.sendSignal(); s.sendSignal(); }).start();
        s.waitUntilTotalSignals(3);
        assertEquals(3, s.getSignalCount());
        assertTrue(s.waitUntilTotalSignalsOrTimeout(10, 3));
        assertFalse(s.waitUntilTotalSignalsOrTimeout(10, 4));
        assertFalse(s.waitForSignalsOrTimeout(10, 1));
        s.waitForSignals(0);
    }

    @Test
    public void waitForPollsUntilTrueOrTimeout() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        Condition third = () -> calls.incrementAndGet() >= 3;
        assertTrue(throwing.waitFor(5000, third));
        assertEquals(3, calls.get());
        long start = System.currentTimeMillis();
        assertFalse(throwing.waitFor(50, () -> false));
        assertTrue(System.currentTimeMillis() - start >= 50);
        calls.set(0);
        assertFalse(throwing.waitFor(ConditionalWaits.DONT_WAIT, third));
        assertEquals(1, calls.get());
        try {
            throwing.waitFor(-3, third);
            fail();
        } catch (IllegalArgumentException e) {
        }
        calls.set(0);
        assertTrue(throwing.waitForAndLog(5000, 10, third));
        assertFalse(throwing.waitForAndLog(40, 15, () -> false));
    }

    @Test
    public void failuresGoThroughTheHandler() throws Exception {
        Condition never = () -> false;
        try {
            throwing.assertTrueWithin(20, ANY());
            fail();
        } catch (AssertionError e) {
            assertEquals("Expected within 20ms: ANY()", e.getMessage());
        }
        recording.assertTrueWithin("late", 10, never);
        recording.assertTrue(never);
        recording.assertTrue(ALL());
        recording.assertContinuallyTrueFor(30, ALL());
        recording.assertContinuallyTrueFor(30, NOT(ALL()));
        Object lock = new Object();
        synchronized (lock) {
            recording.assertNotifiedBefore(lock, 10);
            new Thread(() -> { synchronized (lock) { lock.notifyAll(); } }).start();
            recording.assertNotifiedBefore(lock, 5000);
        }
        assertEquals(4, failures.size());
        assertTrue(failures.get(0), failures.get(0).endsWith(": late (" + never + ")"));
        assertEquals("Expected: " + never, failures.get(1));
        assertTrue(failures.get(2), failures.get(2).startsWith("Expected for 30 but failed after "));
        assertEquals("'wait' was not notified in time", failures.get(3));
        try {
            recording.assertContinuallyTrueFor(0, ALL());
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void assertCompletesWithinRethrowsOrFailsOnOverrun() throws Exception {
        AtomicInteger ran = new AtomicInteger();
        throwing.assertCompletesWithin(5000, ran::incrementAndGet);
        assertEquals(1, ran.get());
        IllegalStateException boom = new IllegalStateException();
        try {
            throwing.assertCompletesWithin(5000, () -> { throw boom; });
            fail();
        } catch (IllegalStateException e) {
            assertSame(boom, e);
        }
        try {
            throwing.assertCompletesWithin(20, () -> TimeUtils.sleep(5000));
            fail();
        } catch (AssertionError e) {
            assertTrue(e.getMessage().startsWith("Failed to complete within 20ms"));
        }
    }
}
