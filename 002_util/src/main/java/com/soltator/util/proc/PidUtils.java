/*
 * Finds and caches the current process id by trying several sources in turn and taking the first
 * that yields a non-negative integer. Each source returns -2 when it fails, and getPid keeps the
 * chosen result in an atomic integer so that later calls skip the search.
 */
package com.soltator.util.proc;

import com.soltator.util.Loggers;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PidUtils {
    private static final Logger LOG = Loggers.getLogger(PidUtils.class);

    public static final int CANNOT_INITIALISE_PID = -2;
    private static final int NOT_INITIALISED = -1;

    /**
     * Starts at -1, and after the first lookup holds either a pid or -2, which is never retried.
     */
    private static final AtomicInteger pid = new AtomicInteger(NOT_INITIALISED);
    
    /**
     * Not synchronised, so concurrent first calls may each run the lookup. A cached -2 is reported
     * to later callers as -1.
     */
    public static int getPid() {
        if (pid.get() >= 0) {
            return pid.get();
        } else if (pid.get() == CANNOT_INITIALISE_PID) {
            return NOT_INITIALISED;
        } else {
            pid.set(lookupPid());
            return pid.get();
        }
    }
    
    /**
     * The first source giving a non-negative value wins, and later sources are not consulted.
     */
    static int lookupPid() {
        int contender;

        if ((contender = lookupPidFromProcSelf()) >= 0) {
            LOG.info("Got pid "+contender+" from /proc/self");
            return contender;
        }
        if ((contender = lookupPidFromDollarPPID()) >= 0) {
            LOG.info("Got pid "+contender+" from `echo $PPID`");
            return contender;
        }
        if ((contender = lookupPidFromSystemProperty()) >= 0) {
            LOG.info("Got pid "+contender+" from system property");
            return contender;
        }
        if ((contender = lookupPidFromManagementBeanName()) >= 0) {
            LOG.info("Got pid "+contender+" from management mbean name");
            return contender;
        }
        
        return CANNOT_INITIALISE_PID;
    }

    static int lookupPidFromSystemProperty() {
        String val = System.getProperty("pid");
        return parsePid(val);
    }

    static int lookupPidFromProcSelf() {
        try {
            // Resolving the /proc/self link gives a directory named after the pid, so /proc/1234
            // yields 1234; where the link is absent the name stays self and fails to parse.
            String val = new File("/proc/self").getCanonicalFile().getName();
            return parsePid(val);
        } catch (IOException e) {
            LOG.log(Level.FINE, "Failed to get pid from /proc/self", e);
            return CANNOT_INITIALISE_PID;
        }
    }

    static int lookupPidFromDollarPPID() {
        byte[] bo = new byte[100];
        try {
            // In the spawned shell, $PPID is the parent of bash, which is this JVM.
            Process p = Runtime.getRuntime().exec(new String[] {"bash", "-c", "echo $PPID" });
            try {
                // Reads at most 100 bytes in one call, and the unused zero bytes are removed by
                // trim before parsing.
                p.getInputStream().read(bo);
            } finally {
                p.destroy(); // also closes its streams
            }

            return parsePid( new String(bo));
        } catch (IOException e) {
            LOG.log(Level.FINE, "Failed to get pid from `echo $PPID`", e);
            return CANNOT_INITIALISE_PID;
        }
    }

    static int lookupPidFromManagementBeanName() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // A name such as 1234@myhost yields 1234, and any other form counts as failure.
        if (name.matches("\\d+@.*")) {
            String val = name.substring(0, name.indexOf("@"));
            return parsePid(val);
        } else {
            return CANNOT_INITIALISE_PID;
        }
    }

    /**
     * Null or non-numeric text, after trimming surrounding whitespace, maps to -2.
     */
    private static int parsePid(String contender) {
        if (contender == null) {
            return CANNOT_INITIALISE_PID;
        }
        
        try {
            return Integer.parseInt(contender.trim());
        } catch (NumberFormatException e) {
            return CANNOT_INITIALISE_PID;
        }
    }
}
