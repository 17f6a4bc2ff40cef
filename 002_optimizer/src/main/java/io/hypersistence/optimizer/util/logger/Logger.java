package io.hypersistence.optimizer.util.logger;

/**
 * <code>Logger</code> - the log that {@link io.hypersistence.optimizer.util.LogUtils#LOGGER} writes to.
 * Each {@code {}} in a message takes the next argument.
 */
public interface Logger {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    /**
     * Logs the message with the stack trace of the throwable.
     */
    void error(String message, Throwable t);
}
