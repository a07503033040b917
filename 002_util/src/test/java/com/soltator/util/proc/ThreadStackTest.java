/*
 * Tests how ThreadStack names the current and calling methods, formats stack elements and class
 * names, and dumps every thread's stack to a logger. The naming checks depend on the exact method
 * names of this class, so renaming a test method changes the expected strings.
 */
package com.soltator.util.proc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ThreadStackTest {

    /**
     * Adds one frame, so thisCallerMethodSimple here names the test method that called caller().
     */
    private static String caller() {
        return ThreadStack.thisCallerMethodSimple();
    }

    @Test
    public void namesThisMethodAndItsCaller() {
        assertEquals("ThreadStackTest.namesThisMethodAndItsCaller", ThreadStack.thisMethodSimple());
        assertEquals("ThreadStackTest.namesThisMethodAndItsCaller", caller());
    }

    @Test
    public void formatsElementsAndClassNames() {
        StackTraceElement e = new StackTraceElement("a.b.Foo", "bar", "Foo.java", 42);
        assertEquals("Foo.bar", ThreadStack.SIMPLE_ELEMENT_FORMATTER.toString(e));
        // For a.b.Foo.bar at Foo.java:42 the four flags select the parts shown: these give package
        // and method joined by a colon, a class with no package or file gives only the method, and
        // the flags at 283 give simple class name then line.
        assertEquals("a.b:bar", new ThreadStack.StackTraceElementFormatter(true, false, true, false).toString(e));
        assertEquals("bar", new ThreadStack.StackTraceElementFormatter(false, false, true, false).toString(
                new StackTraceElement("Foo", "bar", null, -1)));
        assertEquals("Foo42", new ThreadStack.StackTraceElementFormatter(false, true, false, true).toString(e));
        // A depth beyond the stack yields #unknown instead of throwing.
        assertEquals("#unknown", new ThreadStack().formatElementAtDepth(new ThreadStack.StackTraceElementFormatter(false, false, true, false), 10000));

        Object anon = new Object() {};
        // An anonymous class has an empty simple name, so the binary name ending in $1 is
        // returned.
        assertEquals(ThreadStackTest.class.getName() + "$1", ThreadStack.getSimpleClassName(anon.getClass()));
    }

    @Test
    public void dumpAllLogsEveryThreadStack() {
        Logger log = Logger.getLogger("test.ThreadStackTest");
        // The captured logger is kept from printing through its parents.
        log.setUseParentHandlers(false);
        final List<String> lines = new ArrayList<String>();
        log.addHandler(new Handler() {
            public void publish(LogRecord r) { lines.add(r.getLevel() + " " + r.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        ThreadStack.dumpAll(log, Level.WARNING);
        assertEquals("WARNING currently active threads:", lines.get(0));
        String me = Thread.currentThread().toString();
        // Each thread's section starts with a header holding its Thread.toString(), and the frames
        // after it for this thread include this method.
        int i = lines.indexOf("WARNING   trace for " + me + ":");
        assertTrue(i > 0);
        String frames = lines.subList(i, lines.size()).toString();
        assertTrue(frames.contains("ThreadStackTest.dumpAllLogsEveryThreadStack("));
    }
}
