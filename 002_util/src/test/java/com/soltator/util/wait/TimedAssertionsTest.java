/*
 * Tests Semaphore signalling and the polling waits and timed assertions of TimedAssertions. Two
 * instances are used: one sends failure messages to a handler that adds them in order to a list,
 * and the other throws AssertionError. Conditions come from the Conditions helpers or lambdas with
 * side effects, so how many times a wait polls can be counted.
 */
package com.soltator.util.wait;

import static com.soltator.util.condition.Conditions.*;
import static org.junit.Assert.*;

import com.soltator.util.TimeUtils;
import com.soltator.util.condition.Condition;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.*;
import java.util.concurrent.atomic.*;

import org.junit.Test;

public class TimedAssertionsTest {

	private final List<String> failures = new ArrayList<>();
	/**
	 * Sends each failure message to the failures list instead of throwing.
	 */
	private final TimedAssertions recording = new TimedAssertions(5, failures::add, true);
	private final TimedAssertions throwing = new TimedAssertions(5);

	@Test
	public void semaphoreSignalsAThreadThatTimedAssertionsWaitFor() {
		Semaphore s = new Semaphore();
		Thread waiter = new Thread(s::waitForSignal);
		waiter.start();
		// The WAITING state shows the thread is blocked in waitForSignal before the signal is
		// sent.
		throwing.assertTrueWithin(5000, EQUALS(waiter::getState, Thread.State.WAITING));
		s.sendSignal();
		throwing.assertTrueWithin(5000, THREAD_DEATH(waiter));

		assertFalse(s.waitForSignalOrTimeout(10));
		new Thread(() -> { s.sendSignal(); s.sendSignal(); }).start();
		// Signals add up: one from before plus two from the helper thread make 3, so waiting for 3
		// returns and waiting for 4 times out.
		s.waitUntilTotalSignals(3);
		assertTrue(s.waitUntilTotalSignalsOrTimeout(10, 3));
		assertFalse(s.waitUntilTotalSignalsOrTimeout(10, 4));
		Thread.currentThread().interrupt();
		// With the interrupt flag already set, waitForSignal fails at once with an unchecked
		// exception; Thread.interrupted then clears the flag so it does not reach later code.
		RuntimeInterruptedException e = assertThrows(RuntimeInterruptedException.class, s::waitForSignal);
		Thread.interrupted();
		assertTrue(e.getMessage(), e.getMessage().startsWith("interrupted after 0 signals (expected 1)"));
	}

	@Test
	public void waitForPollsUntilTrueOrTimeout() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		Condition third = () -> calls.incrementAndGet() >= 3;
		assertTrue(throwing.waitFor(5000, third));
		assertEquals(3, calls.get());
		assertFalse(throwing.waitFor(50, () -> false));
		calls.set(0);
		// DONT_WAIT polls the condition exactly once.
		assertFalse(throwing.waitFor(ConditionalWaits.DONT_WAIT, third));
		assertEquals(1, calls.get());
		// A negative timeout is rejected.
		assertThrows(IllegalArgumentException.class, () -> throwing.waitFor(-3, third));
		assertTrue(throwing.waitForAndLog(5000, 10, third));
		assertFalse(throwing.waitForAndLog(40, 15, () -> false));
	}

	@Test
	public void failuresGoThroughTheHandler() throws Exception {
		Condition never = () -> false;
		// The throwing instance puts the timeout and the condition's text in the AssertionError
		// message.
		assertEquals("Expected within 20ms: ANY()", assertThrows(AssertionError.class, () -> throwing.assertTrueWithin(20, ANY())).getMessage());
		recording.assertTrueWithin("late", 10, never);
		recording.assertTrue(never);
		recording.assertTrue(ALL());
		recording.assertContinuallyTrueFor(30, ALL());
		AtomicBoolean seen = new AtomicBoolean();
		// ALL() with no children holds throughout, while this condition is false on its first call
		// and so fails at once.
		recording.assertContinuallyTrueFor(30, () -> seen.getAndSet(true));
		Object lock = new Object();
		synchronized (lock) {
			// Holding the lock, the 10 ms wait gets no notify and fails; the helper can notify
			// only after the second wait releases the lock, so that call passes.
			recording.assertNotifiedBefore(lock, 10);
			new Thread(() -> { synchronized (lock) { lock.notifyAll(); } }).start();
			recording.assertNotifiedBefore(lock, 5000);
		}
		// Four failures: the late condition, the false assertTrue, the continual check and the
		// first notify wait; the passing calls add nothing.
		assertEquals(4, failures.size());
		assertTrue(failures.get(0).endsWith(": late (" + never + ")"));
		assertEquals("Expected: " + never, failures.get(1));
		assertTrue(failures.get(2).startsWith("Expected for 30 but failed after "));
		assertEquals("'wait' was not notified in time", failures.get(3));
		// A zero duration for the continual check is rejected with an exception, not recorded.
		assertThrows(IllegalArgumentException.class, () -> recording.assertContinuallyTrueFor(0, ALL()));
	}

	@Test
	public void assertCompletesWithinRethrowsOrFailsOnOverrun() throws Exception {
		AtomicInteger ran = new AtomicInteger();
		throwing.assertCompletesWithin(5000, ran::incrementAndGet);
		assertEquals(1, ran.get());
		IllegalStateException boom = new IllegalStateException();
		// An exception thrown by the task is rethrown as the same object.
		assertSame(boom, assertThrows(IllegalStateException.class, () -> throwing.assertCompletesWithin(5000, () -> { throw boom; })));
		// A task still sleeping after 20 ms fails with a message naming the 20 ms limit.
		assertTrue(assertThrows(AssertionError.class, () -> throwing.assertCompletesWithin(20, () -> TimeUtils.sleep(5000))).getMessage().startsWith("Failed to complete within 20ms"));
	}
}
