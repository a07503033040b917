/*
 * Checks how ExceptionUtils turns throwables into unchecked ones and back again. throwRuntime
 * passes RuntimeException and Error through unchanged and wraps checked ones, with interrupts and
 * timeouts getting their own runtime types. toRuntime picks one exception out of a list, letting
 * an interrupt win. unwrapThrowable strips wrappers down to the original cause, and also stops on
 * a cause cycle.
 */
package com.soltator.util.exception;

import static com.soltator.util.exception.ExceptionUtils.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.soltator.util.api.RemoteExecutionFailure;
import com.soltator.util.proc.ProcessExecutionFailureException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.concurrent.*;

import org.junit.Test;

public class ExceptionUtilsTest {

	@Test
	public void checkedFailureIsWrappedAndUnwrappedAgain() {
		IOException io = new IOException("disk");
		// Catching as Throwable lets the exact class be checked: a checked cause is wrapped in
		// RuntimeWrappedException with the given message.
		Throwable t = assertThrows(Throwable.class, () -> throwRuntime("reading", io));
		assertEquals(RuntimeWrappedException.class, t.getClass());
		assertEquals("reading", t.getMessage());
		// The unwrap passes through ExecutionException, InvocationTargetException and the runtime
		// wrapper to reach the IOException.
		assertSame(io, unwrapThrowable(new ExecutionException(new InvocationTargetException(t))));
	}

	@Test
	public void throwRuntimeKeepsUncheckedAndConvertsChecked() {
		RuntimeException re = new IllegalStateException();
		Error err = new AssertionError();
		assertSame(re, assertThrows(Throwable.class, () -> throwRuntime(re)));
		assertSame(err, assertThrows(Throwable.class, () -> throwRuntime("m", err)));
		InterruptedException ie = new InterruptedException();
		Throwable t = assertThrows(Throwable.class, () -> throwRuntime("m", ie));
		// The interrupt becomes RuntimeInterruptedException with the original as its cause.
		assertTrue(t instanceof RuntimeInterruptedException && t.getCause() == ie);
		assertTrue(assertThrows(Throwable.class, () -> throwRuntime(new TimeoutException())) instanceof RuntimeTimeoutException);
		// With only a message, a bare RuntimeException is thrown.
		t = assertThrows(Throwable.class, () -> throwRuntime("only"));
		assertEquals(RuntimeException.class, t.getClass());
		assertEquals("only", t.getMessage());

		Throwable odd = new Throwable();
		IOException io = new IOException();
		// An Exception is rethrown as it is, while a Throwable that is neither Exception nor Error
		// is wrapped with itself as the cause.
		assertSame(io, assertThrows(Throwable.class, () -> throwExceptionOrError(io)));
		assertSame(odd, assertThrows(Throwable.class, () -> throwExceptionOrError(odd)).getCause());
		t = assertThrows(Throwable.class, () -> throwWrappedRuntime("w", re));
		// This variant wraps even an unchecked exception.
		assertTrue(t instanceof RuntimeWrappedException && t.getCause() == re);
	}

	@Test
	public void toRuntimeLetsAnInterruptWin() {
		IOException io = new IOException("a"), io2 = new IOException("b");
		InterruptedException ie = new InterruptedException();
		RuntimeInterruptedException rie = new RuntimeInterruptedException("r");
		ProcessExecutionFailureException pe = new ProcessExecutionFailureException("ls", 2);
		// An exception that is already unchecked comes back as the same object.
		assertSame(pe, toRuntime("m", pe));
		// The message names the command and its exit code, and RemoteExecutionFailure uses the
		// same wording.
		assertEquals("Command 'ls' indicated failure with exit code 2", pe.getMessage());
		assertEquals("Command 'ssh' indicated failure with exit code 3", new RemoteExecutionFailure("ssh", 3).getMessage());
		assertSame(io, toRuntime(asList(io)).getCause());
		// Although io comes first, the interrupt wins. With both the checked and the runtime
		// interrupt present, the result is built from the InterruptedException.
		RuntimeException r = toRuntime("m", asList(io, ie, rie));
		assertTrue(r instanceof RuntimeInterruptedException && r.getCause() == ie);
		// A RuntimeInterruptedException in the list is returned unchanged.
		assertSame(rie, toRuntime(asList(io, rie)));
		// With no interrupt, the first failure becomes the cause, and the message lists every
		// failure after the given text.
		r = toRuntime("m", asList(io, io2));
		assertSame(io, r.getCause());
		assertEquals("m: [java.io.IOException: a, java.io.IOException: b]", r.getMessage());
		r = toRuntime("none", Collections.<Throwable>emptyList());
		assertEquals("none", r.getMessage());
	}

	@Test
	public void unwrapStopsAtACircularCause() {
		RuntimeWrappedException a = new RuntimeWrappedException("a");
		// a and b are each other's causes, so the unwrap must stop and return a rather than loop.
		a.initCause(new RuntimeWrappedException("b", a));
		assertSame(a, unwrapThrowable(a));
		assertNull(unwrapThrowable(new RuntimeWrappedException("no cause")));
	}
}
