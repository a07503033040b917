/*
 * Checks that the handler built by UncaughtHandlerLogging.Factory logs uncaught exceptions to
 * Loggers.ERRORS_UNCAUGHT and, when asked, records them per thread. A capturing handler is
 * attached to that logger and parent handlers are turned off, and the finally block undoes both.
 * Three cases share the record and the log list and run in order. The first is a plain exception,
 * the second a user-friendly one with an earlier handler chained and a custom level, and the third
 * a handler built without a record.
 */
package com.soltator.util.exception;

import static org.junit.Assert.*;

import com.soltator.util.Loggers;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class UncaughtHandlerLoggingTest {

    /**
     * Marks an exception whose message is logged alone, with no throwable attached.
     */
    static class Friendly extends RuntimeException implements UserFriendlyMessage {
        Friendly() { super("disk full"); }
    }

    @Test
    public void recordsLogsAndChainsUncaughtExceptions() throws Exception {
        // Thread-safe, since records are published from the worker threads.
        final List<LogRecord> logged = new CopyOnWriteArrayList<LogRecord>();
        Handler h = new Handler() {
            public void publish(LogRecord r) { logged.add(r); }
            public void flush() {}
            public void close() {}
        };
        Loggers.ERRORS_UNCAUGHT.addHandler(h);
        boolean parentHandlers = Loggers.ERRORS_UNCAUGHT.getUseParentHandlers();
        // Keeps records away from parent handlers while the test runs; the previous setting is
        // saved above for restoring.
        Loggers.ERRORS_UNCAUGHT.setUseParentHandlers(false);
        try {
            // true makes the factory keep a map from each thread to its uncaught exception.
            UncaughtHandlerLogging.Factory f = new UncaughtHandlerLogging.Factory(true);
            CloudsoftThreadFactory tf = new CloudsoftThreadFactory("uh", false, f);
            final RuntimeException boom = new IllegalStateException("boom");
            // No start call follows, so the final true must start the thread; join then waits
            // until the handler has run.
            Thread t1 = tf.newThread("plain", new Runnable() { public void run() { throw boom; } }, true);
            t1.join();
            // The map seen here later grows to 2 after t2 fails, so it is the live record.
            Map<Thread, Throwable> rec = f.getUncaughtExceptionsRecord();
            assertSame(boom, rec.get(t1));
            assertEquals(Level.SEVERE, logged.get(0).getLevel());
            assertSame(boom, logged.get(0).getThrown());
            assertTrue(logged.get(0).getMessage().contains(t1.getName()));

            // a user-friendly exception: message only, no stack; a previous handler is chained;
            // and the level set on the handler is used
            final Throwable[] chained = new Throwable[1];
            // Created with false, so it is not running yet: the earlier handler is set and the
            // factory reapplied before start.
            Thread t2 = tf.newThread("friendly", new Runnable() { public void run() { throw new Friendly(); } }, false);
            t2.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) { chained[0] = e; }
            });
            // Reapplying wraps the handler set just before, which still receives the exception, as
            // chained[0] shows.
            f.applyUncaughtExceptionHandler(t2);
            ((UncaughtHandlerLogging) t2.getUncaughtExceptionHandler()).setLogLevel(Level.WARNING);
            t2.start();
            t2.join();
            assertTrue(chained[0] instanceof Friendly);
            assertEquals(2, rec.size());
            LogRecord r = logged.get(1);
            assertEquals(Level.WARNING, r.getLevel());
            // Only the message, starting with the exception text and naming the thread, with no
            // throwable.
            assertNull(r.getThrown());
            assertTrue(r.getMessage(), r.getMessage().startsWith("disk full") && r.getMessage().contains(t2.getName()));

            // without a record, nothing is remembered but the exception is still logged
            UncaughtHandlerLogging plain = new UncaughtHandlerLogging(false, null);
            plain.uncaughtException(t1, boom);
            assertNull(plain.getUncaughtExceptions());
            assertEquals(3, logged.size());
        } finally {
            // Restores the shared logger, so other tests see neither this handler nor the changed
            // flag.
            Loggers.ERRORS_UNCAUGHT.removeHandler(h);
            Loggers.ERRORS_UNCAUGHT.setUseParentHandlers(parentHandlers);
        }
    }
}
