package com.soltator.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, logger and message; then the stack of any thrown exception.
 */
public class SimpleOneLineLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        String s = String.format("%tF %<tT.%<tL %s %s: %s%n", record.getMillis(), record.getLevel(),
                record.getLoggerName(), formatMessage(record));
        if (record.getThrown() == null) return s;
        StringWriter sw = new StringWriter();
        record.getThrown().printStackTrace(new PrintWriter(sw));
        return s + sw;
    }
}
