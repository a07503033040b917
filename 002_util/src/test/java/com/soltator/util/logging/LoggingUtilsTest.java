/*
 * Checks logger naming helpers and LoggingUtils.Setup: where configuration comes from, universal
 * handlers and levels, and SimpleOneLineLogFormatter output. The configuration case walks an
 * order: a file named by java.util.logging.config.file, then a logging.properties on a given class
 * loader, then a console handler with the one-line formatter. Every case changes global LogManager
 * state, so restoreLogging clears the property and rereads the configuration after each one.
 */
package com.soltator.util.logging;

import static org.junit.Assert.*;

import com.soltator.util.Loggers;
import com.soltator.util.exception.KnownRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class LoggingUtilsTest {

    /**
     * System property naming a logging configuration file.
     */
    private static final String PROP = "java.util.logging.config.file";

    @After
    public void restoreLogging() throws Exception {
        System.clearProperty(PROP);
        LogManager.getLogManager().readConfiguration();
    }

    @Test
    public void loggersAreNamedAfterTheirCallers() {
        // With no argument, getLoggerForClass names the logger after its calling class.
        assertEquals(LoggingUtilsTest.class.getName(), Loggers.getLoggerForClass().getName());
        assertEquals(LoggingUtilsTest.class.getName(), Loggers.getLogger(LoggingUtilsTest.class).getName());
        assertEquals("errors.uncaught", Loggers.ERRORS_UNCAUGHT.getName());

        Logger d = LoggingUtils.Debugging.getLoggerForClass();
        assertEquals(LoggingUtilsTest.class.getName(), d.getName());
        // Debugging loggers start at FINE, and register given INFO is expected to return FINE.
        assertEquals(Level.FINE, d.getLevel());
        assertEquals(Level.FINE, LoggingUtils.Debugging.register(d, Level.INFO));
    }

    @Test
    public void setupFromFileThenClassPathThenDefaults() throws Exception {
        File dir = Files.createTempDirectory("logcfg").toFile();
        File f = new File(dir, "logging.properties");
        FileWriter w = new FileWriter(f);
        w.write("handlers=\nlogtest.a.level=FINEST\n");
        w.close();
        // With a null parent only dir is searched, so the case's own class path cannot supply a
        // logging.properties.
        ClassLoader withProps = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
        try {
            // no property: not customised; the class path's logging.properties is used
            assertFalse(LoggingUtils.Setup.isLoggingCustomised());
            assertNull(LoggingUtils.Setup.findConfiguration(null));
            LoggingUtils.Setup.setDefault(withProps);
            // setDefault applies the loader's file: logtest.a gets FINEST and the empty handlers
            // line leaves no universal handlers.
            assertEquals(Level.FINEST, Logger.getLogger("logtest.a").getLevel());
            assertEquals(0, LoggingUtils.UNIVERSAL_LOGGER.getHandlers().length);

            // nothing found anywhere: a console handler with the one-line formatter
            LoggingUtils.Setup.setDefault(null);
            Handler[] hs = LoggingUtils.UNIVERSAL_LOGGER.getHandlers();
            assertEquals(1, hs.length);
            assertTrue(hs[0] instanceof ConsoleHandler && hs[0].getFormatter() instanceof SimpleOneLineLogFormatter);
            assertNull(Logger.getLogger("logtest.a").getLevel());

            // a named file is read first
            System.setProperty(PROP, f.getPath());
            assertTrue(LoggingUtils.Setup.isLoggingCustomised());
            // findConfiguration now returns the named file's stream, which tryFromInputStream
            // applies; a null input returns false.
            assertTrue(LoggingUtils.Setup.tryFromInputStream(LoggingUtils.Setup.findConfiguration(null)));
            assertEquals(Level.FINEST, Logger.getLogger("logtest.a").getLevel());
            assertFalse(LoggingUtils.Setup.tryFromInputStream(null));

            // a named but missing file: an error when asking if customised, else fall back
            System.setProperty(PROP, new File(dir, "missing").getPath());
            try {
                // Asking isLoggingCustomised fails with a message naming the missing file.
                LoggingUtils.Setup.isLoggingCustomised();
                fail();
            } catch (KnownRuntimeException e) {
                assertTrue(e.getMessage().contains("missing"));
            }
            // findConfiguration does not fail here: it falls back to the loader, or returns null
            // without one.
            assertNotNull(LoggingUtils.Setup.findConfiguration(withProps));
            assertNull(LoggingUtils.Setup.findConfiguration(null));
            // A truncated unicode escape makes this properties text malformed.
            LoggingUtils.Setup.forceFromInputStream(new ByteArrayInputStream("x=\\u00".getBytes())); // logged, not thrown
        } finally {
            f.delete();
            dir.delete();
        }
    }

    @Test
    public void universalHandlersLevelsAndFormatter() {
        // Starts from no universal handlers so the one console handler added next sits at index 0.
        LoggingUtils.Setup.removeUniversalHandlers();
        assertEquals(0, LoggingUtils.UNIVERSAL_LOGGER.getHandlers().length);
        LoggingUtils.Setup.addConsoleLogger(Level.WARNING);
        LoggingUtils.Setup.setPreferredLevels(Level.FINER);
        assertEquals(Level.FINER, LoggingUtils.UNIVERSAL_LOGGER.getLevel());
        SimpleOneLineLogFormatter fmt = new SimpleOneLineLogFormatter();
        LoggingUtils.Setup.forceFormatterEverywhere(fmt);
        Handler h = LoggingUtils.UNIVERSAL_LOGGER.getHandlers()[0];
        // The forced formatter replaces the handler's own while its WARNING level stays.
        assertTrue(h.getFormatter() == fmt && h.getLevel() == Level.WARNING);

        LogRecord r = new LogRecord(Level.INFO, "hello {0}");
        r.setParameters(new Object[] { "world" });
        r.setLoggerName("a.b");
        String line = fmt.format(r);
        // Expected shape: timestamp to milliseconds, level, logger name, a colon and the message
        // with {0} filled in, then one line break.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO a.b: hello world\\R"));
        r.setThrown(new IllegalStateException("bad"));
        String withStack = fmt.format(r);
        // With a thrown exception the same line comes first and the stack trace follows it.
        assertTrue(withStack.startsWith(line));
        assertTrue(withStack.contains("java.lang.IllegalStateException: bad") && withStack.contains("\tat " + LoggingUtilsTest.class.getName()));
    }
}
