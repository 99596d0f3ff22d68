/*
 * Writes each loggable record to standard error as one line: the level padded to 8 characters, the
 * logger name padded or cut to 52, then the message, followed by any thrown stack trace.
 * Formatting and write errors go to the handler's ErrorManager instead of propagating.
 */
package com.xk72.charles;

import java.text.MessageFormat;
import java.util.IllegalFormatException;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class LoggingHandler extends Handler {

    private static final String FORMAT = "%1$-8s %2$-52.52s  %3$s%n";
    public LoggingHandler() {
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        try {
            System.err.format(FORMAT, record.getLevel().getName(), record.getLoggerName(), formatMessage(record));
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(System.err);
            }
        } catch (IllegalFormatException ex) {
            reportError(null, ex, ErrorManager.FORMAT_FAILURE);
        } catch (Exception ex) {
            reportError(null, ex, ErrorManager.WRITE_FAILURE);
        }
    }

    /**
     * Returns the raw message when there are no parameters or no '{'. Otherwise MessageFormat
     * fills in the parameters, so "Saved {0}" with ["x"] gives "Saved x".
     */
    private static Object formatMessage(LogRecord record) {
        String format = record.getMessage();
        Object parameters[] = record.getParameters();
        if (parameters == null || parameters.length == 0) {
            return format;
        } else {
            if (format.indexOf('{') < 0) return format;
            return MessageFormat.format(format, parameters);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
