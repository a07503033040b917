/*
 * Collects JVM resource figures (heap in use, garbage-collection totals from the management beans,
 * thread counts) and writes them to loggers, either on demand as a diagnostics dump or
 * periodically from background daemon threads. Memory histograms and thread usage come from
 * running jmap and jstack against this process's pid. Those two tasks go onto one shared daemon
 * executor, so callers return at once and the dumps run one after another. The periodic usage
 * logger is held in a static field that the start and stop methods check and clear. A volatile
 * timestamp of the last dump lets dumpJvmDiagnosticsIfNotDoneRecently skip repeated dumps.
 */
package com.soltator.util.proc;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceUsageUtils {

    private static final Logger LOG = Loggers.getLogger(ResourceUsageUtils.class);

    /**
     * Indexed by how many times makeQuantityStringBinary divided by 1024; index 0 means no prefix.
     */
    public static final String[] UNIT_PREFIXES = new String[] { "", "k", "M", "G", "T", "P" };
    
    public static final String RESOURCE_USAGE_LOGGER_THREAD_SUFFIX = "resource-usage-logger";
    public static final String RESOURCE_USAGE_DUMPER_THREAD_SUFFIX = "resource-usage-dumper";

    /** time of last call to dumpJvmDiagnostics. */
    private static volatile long lastJvmDumpTime;

    /**
     * Runs on the dumper executor. RuntimeInterruptedException passes through untouched; any other
     * failure is logged as a warning to this class's logger and rethrown unchecked, which ends
     * only this task.
     */
    private static class ThreadDumper implements Runnable {
        private Logger log;
        private Level level;
        public ThreadDumper(Logger logger, Level level) {
            this.log = logger;
            this.level = level;
        }
        @Override
        public void run() {
            try {
                dumpThreadUsage(log, level);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Problem dumping thread usage", t);
                throw ExceptionUtils.throwRuntime(t);
            }
        }
    }
    
    /**
     * Same handling as ThreadDumper, but for the jmap memory histogram.
     */
    private static class MemoryHistoDumper implements Runnable {
        private Logger log;
        private Level level;
        public MemoryHistoDumper(Logger logger, Level level) {
            this.log = logger;
            this.level = level;
        }
        @Override
        public void run() {
            try {
                dumpMemoryHisto(log, level);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Problem dumping memory usage", t);
                throw ExceptionUtils.throwRuntime(t);
            }
        }
    }
    
    /**
     * The single worker means a histogram and a thread dump requested together run in submission
     * order, never concurrently. Daemon status keeps the worker from holding the JVM open.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = CloudsoftThreadFactory.createThread(RESOURCE_USAGE_DUMPER_THREAD_SUFFIX, r, false);
            LOG.finest("Created resource usage dumper: "+t.getName());
            t.setDaemon(true);
            return t;
        }
    });
    static {
        // Run a NOOP
        executor.execute(new Runnable() {
            // Submitting a no-op at class load makes the executor create its worker thread now
            // rather than on the first dump request.
            public void run() {
                // no-op
            }});
    }
    /**
     * Non-null while a periodic usage logger is running; start and stop read and write it without
     * synchronization.
     */
    private static Thread resourceUsageLoggerThread;
    
    /**
     * Returns at once; the histogram is logged later on the dumper thread, so it can appear after
     * records logged after this call.
     */
    public static void dumpMemoryHistoAsynch(Logger log, Level level) {
        executor.execute(new MemoryHistoDumper(log, level));
    }
    
    public static void dumpThreadUsageAsynch(Logger log, Level level) {
        executor.execute(new ThreadDumper(log, level));
    }

    /**
     * Blocks for the memory histo dump to complete.
     */
    private static void dumpMemoryHisto(Logger log, Level level) {
        // If the pid can't be determined, nothing is run or logged.
        int pid = PidUtils.getPid();
        if (pid != PidUtils.CANNOT_INITIALISE_PID) {
            try {
                // Blocks until "jmap -histo <pid>" ends, sending its output to the given logger.
                // An IOException is logged at the same level rather than thrown.
                ExecUtils.execBlockingAndLog(log, level, "jmap","-histo", Integer.toString(pid));
            } catch (IOException e) {
                log.log(level, "Failed to collect memory histo", e);
            }
        }
    }
    
    /**
     * Blocks for the thread dump to complete.
     */
    private static void dumpThreadUsage(Logger log, Level level) {
        int pid = PidUtils.getPid();
        if (pid != PidUtils.CANNOT_INITIALISE_PID) {
            try {
                // Same as the histogram dump, running "jstack <pid>" instead.
                ExecUtils.execBlockingAndLog(log, level, "jstack", Integer.toString(pid));
            } catch (IOException e) {
                log.log(level, "Failed to collect thread usage", e);
            }
        }
    }
    
    public static String getMemoryUsageString() {
        // totalMemory is the heap currently reserved, not the maximum. Example: 12 MiB used of 64
        // MiB reserved gives "12 MB / 64 MB".
        long allocatedBytes = java.lang.Runtime.getRuntime().totalMemory();
        long usedBytes = allocatedBytes - java.lang.Runtime.getRuntime().freeMemory();
        return makeByteSizeString(usedBytes) + " / " + makeByteSizeString(allocatedBytes);
    }
    
    public static long getUsedBytes() {
        long allocatedBytes = java.lang.Runtime.getRuntime().totalMemory();
        return allocatedBytes - java.lang.Runtime.getRuntime().freeMemory();
    }
    
    /**
     * Returns used / max, e.g. 1000/2000 returns 0.5.
     */
    public static double getFractionUsedOfMax() {
        double used = getUsedBytes();
        // If the heap has no limit, maxMemory reports Long.MAX_VALUE and the fraction comes out
        // near zero.
        double max = java.lang.Runtime.getRuntime().maxMemory();
        return used / max;
    }
    
    public static String makeByteSizeString(long sizeInBytes) {
        return makeQuantityStringBinary(sizeInBytes, "B");
    }
    
    /**
     * Divides by 1024 until the value is at most 1024. Examples: 1536 becomes 1.5 with index 1,
     * giving "1.5 kB"; exactly 1024 stays "1024 B"; 0 gives "0 B". Negative quantities are never
     * scaled.
     */
    public static String makeQuantityStringBinary(long quantity, String baseUnit) {
        String result = "";
        if (quantity==0) {
            result = "0";
        }
        double s = quantity;
        int prefixIndex = 0; // index into UNIT_PREFIXES
        while (s > 1024) {
            s /= 1024;
            prefixIndex++;
        }
        
        // Values above 10 are rounded to whole numbers (500 gives "500 B"). Values up to 10 keep
        // one decimal place, so exactly 10 prints as "10.0".
        if (s>10) {
            result += (int)Math.round(s);
        } else if (quantity != 0) {
            result += (int)Math.round(s*10)/10.0;
        }
        result += " ";
        // Past index 5 the suffix becomes E and three times the index. For example, Long.MAX_VALUE
        // bytes reaches index 6 with 8.0 left and prints "8.0 E18B".
        if (prefixIndex < UNIT_PREFIXES.length) {
            result += UNIT_PREFIXES[prefixIndex];
        } else {
            // we're too large to use a unit prefix
            result += "E"+(3*prefixIndex);
        }
        result += baseUnit;
        return result;
    }
    
    /**
     * The interrupt ends the logger's loop, either through sleep throwing InterruptedException or
     * through the loop's interrupt check. Clearing the field lets a later start create a fresh
     * thread.
     */
    public static void stopResourceUsageLogger() {
        if (resourceUsageLoggerThread != null) {
            resourceUsageLoggerThread.interrupt();
            resourceUsageLoggerThread = null;
        }
    }
    
    public static void startResourceUsageLoggerIfRequired() {
        startResourceUsageLoggerIfRequired(10000);
    }
    public static void startResourceUsageLoggerIfRequired(long periodMillis) {
        // The FINE check is made once, at start. The null check and the later assignment aren't
        // atomic, so two concurrent callers could each start a thread.
        if (!Loggers.RESOURCE_USAGE.isLoggable(Level.FINE) || (resourceUsageLoggerThread != null)) {
            return;
        }
        
        resourceUsageLoggerThread = CloudsoftThreadFactory.createThread(RESOURCE_USAGE_LOGGER_THREAD_SUFFIX, new Runnable() {
            @Override
            public void run() {
                // Starting from zero totals means the first report's GC figures cover everything
                // since JVM start, which matches its "since start" wording.
                MemoryAndGcInfo lastResult = new MemoryAndGcInfo();
                long lastTime = -1;
                MachineLoadGetter mload = new MachineLoadGetter();
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Sleeping first means the first report comes one full period after start.
                        Thread.sleep(periodMillis);
                        MachineLoadData mloadData = mload.get();
                        // Process CPU time for the period is the adjusted CPU percentage
                        // multiplied by the duration it was measured over, truncated to a long.
                        long thisPeriodProcessCpu = (long) (mloadData.getJavaCpuTimePercentageAdjusted() * mloadData.getJavaCpuTimeDuration());
                        MemoryAndGcInfo result = getGarbageCollectionInfo();
                        
                        // Each report shows only the difference from the previous sample;
                        // replacing lastResult afterwards keeps the next period separate.
                        long gcCountDiff = result.getTotalGcCount() - lastResult.getTotalGcCount();
                        long gcTimeDiff = result.getTotalGcTime() - lastResult.getTotalGcTime();
                        lastResult = result;
                        
                        Loggers.RESOURCE_USAGE.log(
                                Level.FINE,
                                "USAGE: "+getMemoryUsageString()+", "+Thread.activeCount()+" threads; "+
                                "cpu process "+TimeUtils.makeTimeString(thisPeriodProcessCpu)+" "+
                                        "and "+
                                        "gc "+TimeUtils.makeTimeString(gcTimeDiff)+" "+
                                        "("+gcCountDiff+" collections) "+
                                        (lastTime != -1 ? "in last "+TimeUtils.makeTimeString(System.currentTimeMillis() - lastTime) : "since start"));
                        // Set after logging, so the next "in last" interval includes the time
                        // spent gathering and logging.
                        lastTime = System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    // quit the loop
                }
            }
        }, false);
        resourceUsageLoggerThread.setDaemon(true);
        resourceUsageLoggerThread.start();
    }

    /**
     * Sums across all collectors, filled directly by getGarbageCollectionInfo; both totals start
     * at zero.
     */
    public static class MemoryAndGcInfo {
        private long totalGcTime = 0;
        private long totalGcCount = 0;
        
        public long getTotalGcCount() {
            return totalGcCount;
        }
        
        public long getTotalGcTime() {
            return totalGcTime;
        }
        
        public String toString() {
            return ""+totalGcTime+" ms ("+totalGcCount+" collections)";
        }
    }
    
    public static MemoryAndGcInfo getGarbageCollectionInfo() {
        MemoryAndGcInfo result = new MemoryAndGcInfo();
        
        List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
            long gcCount = gcMxBean.getCollectionCount();
            long gcTime = gcMxBean.getCollectionTime();
            // The MXBeans report -1 when a figure is undefined, so only positive values are added.
            if (gcTime > 0) result.totalGcTime += gcTime;
            if (gcCount > 0) result.totalGcCount	 += gcCount;
        }

        return result;
    }

    public static void startHeartbeatLogger(final int period, final Level level) {
        // The heartbeat thread never stops; it runs as a daemon.
        if (!Loggers.PERIODIC_HEARTBEAT_LOG.isLoggable(level)) {
            return;
        }
        
        // Nothing records this thread, so every call that passes the level check starts another
        // heartbeat.
        final Thread heartbeat = CloudsoftThreadFactory.createThread("heartbeat-alive-log", new Runnable() {
            @Override
            public void run() {
                while (true) {
                    TimeUtils.sleep(period);
                    Loggers.PERIODIC_HEARTBEAT_LOG.log(level, "i'm alive");
                }
            }
        }, false);
        heartbeat.setDaemon(true);
        heartbeat.start();
    }
    
    /**
     * Dumps JVM diagnostics to the given log, but only if this has not already been done
     * recently (within the indicated time).
     * 
     * @param log
     * @param level
     * @param minTimeBetweenDumps
     */
    public static void dumpJvmDiagnosticsIfNotDoneRecently(Logger log, Level level, long minTimeBetweenDumps) {
        // lastJvmDumpTime starts at zero, so the first call dumps. Example: with a minimum of
        // 60000 and a dump 30000 ms ago, 30000 > 60000 fails and only the FINE skip message is
        // written.
        if (System.currentTimeMillis() - lastJvmDumpTime > minTimeBetweenDumps) {
            dumpJvmDiagnostics(log, level);
        } else if (log.isLoggable(Level.FINE)) {
            log.fine("Not dumping JVM diagnostics because done previously "+
                    TimeUtils.makeTimeString(System.currentTimeMillis() - lastJvmDumpTime)+" ago");
        }
    }
    
    public static int getThreadCount() {
        // Counts live threads, daemon threads included.
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }
    
    /**
     * Dumps JVM diagnostics: a summary of resource usage (threads; memory in use; gc),
     * the memory histo, thread stacks and thread usage.
     * 
     * @param log
     * @param level
     */
    public static void dumpJvmDiagnostics(Logger log, Level level) {
        LOG.log(level, "Dumping JVM diagnostics to "+log.getName());
        // Stamped before any dump work, so a call arriving while this dump is still running treats
        // it as recent. The summary and the stack traces are written on the caller's thread; the
        // histogram and jstack output arrive later and may interleave with them.
        lastJvmDumpTime = System.currentTimeMillis();
        log.log(level, getResourceUsageSummary());
        dumpMemoryHistoAsynch(log, level);
        ThreadStack.dumpAll(log, level);
        dumpThreadUsageAsynch(log, level);
    }
    
    public static void resetLastDumpJvmTime() {
        // Zero makes the next dumpJvmDiagnosticsIfNotDoneRecently call dump again.
        lastJvmDumpTime = 0;
    }
    
    public static String getResourceUsageSummary() {
        String threadInfo = "threads: "+ResourceUsageUtils.getThreadCount();
        String memInfo = "memory: "+getMemoryUsageString();
        // Uses MemoryAndGcInfo.toString, for example "gc: 350 ms (12 collections)".
        String gcInfo = "gc: "+ResourceUsageUtils.getGarbageCollectionInfo();
        return threadInfo+"; "+memInfo+"; "+gcInfo;
    }
}
