/*
 * Tests the process diagnostics helpers by capturing what they log: the JVM summary, histogram and
 * stack dumps with their rate limit, pid and CPU or load sampling, byte-size formatting, the
 * background usage and heartbeat loggers, and command execution that logs its output. One handler
 * appends each record's message to a list that background threads also write to. waitForLine polls
 * that list because several outputs arrive asynchronously. The @After hook detaches the handler,
 * resets level and parent handlers on every logger a test may capture, and clears the installed
 * thread factory.
 */
package com.soltator.util.proc;

import static org.junit.Assert.*;

import com.soltator.util.Loggers;
import com.soltator.util.exception.UncaughtHandlerLogging;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class ResourceUsageUtilsTest {

    /**
     * A copy-on-write list lets logging threads append while the test thread iterates over a
     * snapshot in waitForLine.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { lines.add(r.getMessage()); }
        public void flush() {}
        public void close() {}
    };

    /**
     * Parent handlers are turned off so that records go only to the capture list, and the level is
     * set so the wanted records pass.
     */
    private Logger capturing(Logger log, Level level) {
        log.addHandler(capture);
        log.setLevel(level);
        log.setUseParentHandlers(false);
        return log;
    }

    /**
     * Polls every 50 ms for up to 300 rounds, about 15 s, and returns true once any captured
     * message matches the whole regex.
     */
    private boolean waitForLine(String regex) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String l : lines) if (l.matches(regex)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @After
    public void restore() {
        for (Logger l : new Logger[] { Logger.getLogger("test.diag"), Loggers.RESOURCE_USAGE, Loggers.PERIODIC_HEARTBEAT_LOG }) {
            l.removeHandler(capture);
            l.setLevel(null);
            l.setUseParentHandlers(true);
        }
        CloudsoftThreadFactory.setInstance(null);
    }

    @Test
    public void dumpJvmDiagnosticsLogsSummaryHistogramAndStacks() throws Exception {
        Logger log = capturing(Logger.getLogger("test.diag"), Level.INFO);
        // Resets the last-dump time so that an earlier dump does not suppress this call under the
        // rate limit.
        ResourceUsageUtils.resetLastDumpJvmTime();
        ResourceUsageUtils.dumpJvmDiagnosticsIfNotDoneRecently(log, Level.INFO, 60000);
        assertTrue(lines.get(0), lines.get(0).matches("threads: \\d+; memory: .* / .*; gc: \\d+ ms \\(\\d+ collections\\)"));
        // The histogram and stack lines arrive after the summary, so they are waited for rather
        // than read by index.
        assertTrue(waitForLine(" *\\d+: +\\d+ +\\d+ +java\\.lang\\.String .*"));  // jmap -histo
        assertTrue(waitForLine("\"main\" .*"));                                    // jstack
        assertTrue(waitForLine("JNI global refs.*"));
        // A second call inside the 60000 ms window must not log another summary line.
        ResourceUsageUtils.dumpJvmDiagnosticsIfNotDoneRecently(log, Level.INFO, 60000);
        int summaries = 0;
        for (String l : lines) if (l.startsWith("threads: ")) summaries++;
        assertEquals(1, summaries);
    }

    @Test
    public void pidAndMachineLoad() throws Exception {
        assertEquals(ProcessHandle.current().pid(), PidUtils.getPid());
        MachineLoadGetter g = new MachineLoadGetter();
        long end = System.currentTimeMillis() + 200;
        while (System.currentTimeMillis() < end) Math.sqrt(Math.random());
        MachineLoadData d = g.peek();
        assertTrue(d.getJavaCpuTimeDuration() >= 200);
        double cores = d.getJavaCpuTimePercentageRaw();
        // The raw figure is checked as a count of busy cores: above 0.05 and below the processor
        // count plus one.
        assertTrue(cores > 0.05 && cores < Runtime.getRuntime().availableProcessors() + 1);
        assertEquals(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()
                / Runtime.getRuntime().availableProcessors(), d.getOsLoadDampedAverage(), 0.5);
        // peek leaves the interval running, while get starts a new one, so the sample after get
        // covers well under 150 ms.
        assertTrue(g.peek().getJavaCpuTimeDuration() >= 200);
        g.get();
        assertTrue(g.get().getJavaCpuTimeDuration() < 150);
    }

    @Test
    public void sizeStringsAndMemoryFigures() {
        // 1024 stays in bytes, 1536 gives one decimal as 1.5 kB and 20480 gives 20 kB with none;
        // 2L << 50 is 2 * 2^50, shown as 2.0 with P, and Long.MAX_VALUE, just under 8 * 2^60,
        // gives 8.0.
        assertEquals("0 B", ResourceUsageUtils.makeByteSizeString(0));
        assertEquals("1024 B", ResourceUsageUtils.makeByteSizeString(1024));
        assertEquals("1.5 kB", ResourceUsageUtils.makeByteSizeString(1536));
        assertEquals("20 kB", ResourceUsageUtils.makeByteSizeString(20480));
        assertEquals("2.0 Pops", ResourceUsageUtils.makeQuantityStringBinary(2L << 50, "ops"));
        assertEquals("8.0 E18B", ResourceUsageUtils.makeByteSizeString(Long.MAX_VALUE));

        double f = ResourceUsageUtils.getFractionUsedOfMax();
        assertTrue(f > 0 && f < 1);
        assertTrue(ResourceUsageUtils.getMemoryUsageString().matches("[\\d.]+ [kMG]?B / [\\d.]+ [kMG]?B"));
    }

    @Test
    public void usageAndHeartbeatLoggers() throws Exception {
        capturing(Loggers.RESOURCE_USAGE, Level.INFO);
        ResourceUsageUtils.startResourceUsageLoggerIfRequired(20);   // not at FINE: no logger
        Thread.sleep(100);
        // Nothing captured after 100 ms shows that no usage logger was started.
        assertTrue(lines.isEmpty());

        CloudsoftThreadFactory tf = new CloudsoftThreadFactory("R", true, new UncaughtHandlerLogging.Factory(true));
        CloudsoftThreadFactory.setInstance(tf);
        Loggers.RESOURCE_USAGE.setLevel(Level.FINE);
        // A 20 ms period gives lines quickly: one reports totals since start, and others the
        // change over the last interval.
        ResourceUsageUtils.startResourceUsageLoggerIfRequired(20);
        assertTrue(waitForLine("USAGE: .* threads; cpu process .* and gc .* collections\\) since start"));
        assertTrue(waitForLine("USAGE: .* in last .*"));
        // The usage logger is the only thread the new factory tracks at this point, so the first
        // element is taken.
        Thread usage = tf.getActiveThreads().iterator().next();
        ResourceUsageUtils.stopResourceUsageLogger();
        usage.join(1000);
        assertFalse(usage.isAlive());

        capturing(Loggers.PERIODIC_HEARTBEAT_LOG, Level.FINE);
        ResourceUsageUtils.startHeartbeatLogger(20, Level.FINE);
        assertTrue(waitForLine("i'm alive"));
        // The heartbeat thread is ended by interrupting and joining every tracked thread.
        for (Thread t : tf.getActiveThreads()) { t.interrupt(); t.join(1000); }
    }

    @Test
    public void execLogsOutputOfFailingCommandsAndRejectsMissingOnes() throws Exception {
        Logger log = capturing(Logger.getLogger("test.diag"), Level.INFO);
        ExecUtils.execBlockingAndLog(log, Level.INFO, "sh", "-c", "echo out; echo err >&2; exit 3");
        // The stdout and stderr lines of the command are both logged, in this order, and the exit
        // status of 3 raises nothing.
        assertEquals("[out, err]", lines.toString());
        try {
            // A command that cannot be started surfaces as IOException.
            ExecUtils.execBlockingAndLog(log, Level.INFO, "no-such-command-xyz");
            fail();
        } catch (IOException e) {
            // expected
        }
    }
}
