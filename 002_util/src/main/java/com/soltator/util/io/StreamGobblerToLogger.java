/*
 * Drains an input stream line by line into a logger at a fixed level, as a Runnable whose run
 * returns once the stream reaches its end.
 */
package com.soltator.util.io;

import com.soltator.util.exception.ExceptionUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamGobblerToLogger implements Runnable {

    private InputStream s;
    private String prefix;
    private Logger log;
    private Level level;

    public StreamGobblerToLogger(InputStream s, Logger log, Level level, String optionalPrefix) { 
        this.s = s;
        // A prefix "out" and a line "hello" are logged as "out hello"; a null prefix adds nothing.
        this.prefix = (optionalPrefix != null) ? optionalPrefix + " " : "";
        this.log = log;
        this.level = level;
    }
    
    public void run() {
        // Decodes with the platform default charset, and the stream is not closed here.
        BufferedReader b = new BufferedReader(new InputStreamReader(s));
        String line;
        try {
            line = b.readLine();
            while (line != null) {
                log.log(level, prefix+line);
                line = b.readLine();
            }
        } catch (Exception e) {
            ExceptionUtils.throwRuntime(e);
        }
    }
};
