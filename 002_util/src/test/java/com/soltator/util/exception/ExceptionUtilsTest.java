package com.soltator.util.exception;

import static com.soltator.util.exception.ExceptionUtils.*;
import static org.junit.Assert.*;

import com.soltator.util.api.RemoteExecutionFailure;
import com.soltator.util.proc.ProcessExecutionFailureException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class ExceptionUtilsTest {

    private static Throwable thrown(Callable<?> c) {
        try {
            c.call();
        } catch (Throwable t) {
            return t;
        }
        throw new AssertionError("nothing thrown");
    }

    @Test
    public void checkedFailureIsWrappedAndUnwrappedAgain() {
        IOException io = new IOException("disk");
        Throwable t = thrown(() -> { throw throwRuntime("reading", io); });
        assertEquals(RuntimeWrappedException.class, t.getClass());
        assertEquals("reading", t.getMessage());
        assertSame(io, unwrapThrowable(new ExecutionException(new InvocationTargetException(t))));
    }

    @Test
    public void throwRuntimeKeepsUncheckedAndConvertsChecked() {
        RuntimeException re = new IllegalStateException();
        Error err = new AssertionError();
        assertSame(re, thrown(() -> throwRuntime(re)));
        assertSame(err, thrown(() -> throwRuntime("m", err)));
        InterruptedException ie = new InterruptedException();
        Throwable t = thrown(() -> throwRuntime("m", ie));
        assertTrue(t instanceof RuntimeInterruptedException && t.getCause() == ie && "m".equals(t.getMessage()));
        assertTrue(thrown(() -> throwRuntime(new TimeoutException())) instanceof RuntimeTimeoutException);
        t = thrown(() -> throwRuntime("only"));
        assertEquals(RuntimeException.class, t.getClass());
        assertEquals("only", t.getMessage());
        assertNull(t.getCause());

        Throwable odd = new Throwable();
        IOException io = new IOException();
        assertSame(io, thrown(() -> throwExceptionOrError(io)));
        assertSame(err, thrown(() -> throwExceptionOrError(err)));
        assertSame(odd, thrown(() -> throwExceptionOrError(odd)).getCause());
        t = thrown(() -> throwWrappedRuntime("w", re));
        assertTrue(t instanceof RuntimeWrappedException && t.getCause() == re);
    }

    @Test
    public void toRuntimeLetsAnInterruptWin() {
        IOException io = new IOException("a"), io2 = new IOException("b");
        InterruptedException ie = new InterruptedException();
        RuntimeInterruptedException rie = new RuntimeInterruptedException("r");
        ProcessExecutionFailureException pe = new ProcessExecutionFailureException("ls", 2);
        assertSame(pe, toRuntime("m", pe));
        assertEquals("Command 'ls' indicated failure with exit code 2", pe.getMessage());
        assertEquals("Command 'ssh' indicated failure with exit code 3", new RemoteExecutionFailure("ssh", 3).getMessage());
        assertTrue(toRuntime("m", new TimeoutException()) instanceof RuntimeTimeoutException);
        assertSame(io, toRuntime(Arrays.asList(io)).getCause());
        RuntimeException r = toRuntime("m", Arrays.asList(io, ie, rie));
        assertTrue(r instanceof RuntimeInterruptedException && r.getCause() == ie);
        assertSame(rie, toRuntime(Arrays.asList(io, rie)));
        r = toRuntime("m", Arrays.asList(io, io2));
        assertEquals(RuntimeWrappedException.class, r.getClass());
        assertSame(io, r.getCause());
        assertEquals("m: [java.io.IOException: a, java.io.IOException: b]", r.getMessage());
        r = toRuntime("none", Collections.<Throwable>emptyList());
        assertEquals("none", r.getMessage());
        assertNull(r.getCause());
    }

    @Test
    public void unwrapStopsAtACircularCause() {
        RuntimeWrappedException a = new RuntimeWrappedException("a");
        RuntimeWrappedException b = new RuntimeWrappedException("b", a);
        a.initCause(b);
        assertSame(a, unwrapThrowable(a));
        IOException io = new IOException();
        assertSame(io, unwrapThrowable(io));
        assertNull(unwrapThrowable(new RuntimeWrappedException("no cause")));
    }
}
