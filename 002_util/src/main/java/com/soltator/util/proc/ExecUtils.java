package com.soltator.util.proc;

import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.io.StreamGobblerToLogger;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecUtils {

    /**
     * Runs the command, logging its output (stdout and stderr merged) line by line at the given
     * level, and returns when it exits.
     */
    public static void execBlockingAndLog(Logger log, Level level, String... command) throws IOException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        new StreamGobblerToLogger(p.getInputStream(), log, level, null).run();
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            throw new RuntimeInterruptedException("Interrupted waiting for "+command[0], e);
        }
    }
}
