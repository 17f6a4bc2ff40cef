/*
 * Sends Logger calls to java.util.logging, mapping info, warn and error to INFO, WARNING and
 * SEVERE. The varargs methods first fill each {} of the message with the next argument through
 * format; the Throwable overload passes the message and throwable on as they are.
 */
package io.hypersistence.optimizer.util.logger;

import java.util.logging.Level;

/**
 * <code>JavaLogger</code> - {@link Logger} that writes to {@code java.util.logging}.
 */
public class JavaLogger implements Logger {

    private static final String PLACEHOLDER = "{}";

    /**
     * Logger.getLogger returns the same named logger each time, so all instances share its level
     * and handlers.
     */
    private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("io.hypersistence.optimizer");

    @Override
    public void info(String message, Object... args) {
        logger.log(Level.INFO, format(message, args));
    }

    @Override
    public void warn(String message, Object... args) {
        logger.log(Level.WARNING, format(message, args));
    }

    @Override
    public void error(String message, Object... args) {
        logger.log(Level.SEVERE, format(message, args));
    }

    @Override
    public void error(String message, Throwable t) {
        // A lone Throwable argument picks this overload over the varargs one; no {} here is filled
        // in.
        logger.log(Level.SEVERE, message, t);
    }

    /**
     * Placeholders without an argument stay as they are, and arguments without a placeholder are
     * left out.
     */
    static String format(String message, Object... args) {
        StringBuilder builder = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            // The search resumes after the last placeholder found, so a {} inside an argument's
            // text is never replaced. format("a {} b {}", 1) gives "a 1 b {}", and format("a {}",
            // 1, 2) gives "a 1"; a null argument is written as "null".
            int placeholder = message.indexOf(PLACEHOLDER, start);
            if (placeholder < 0) {
                break;
            }
            builder.append(message, start, placeholder).append(arg);
            start = placeholder + PLACEHOLDER.length();
        }
        return builder.append(message.substring(start)).toString();
    }
}
