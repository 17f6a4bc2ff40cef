package io.hypersistence.optimizer.util.logger;

/**
 * <code>LoggerFactory</code> - builds a {@link Logger}. Implementations are found through the
 * {@link java.util.ServiceLoader}.
 */
public interface LoggerFactory {

    /**
     * Is the logging framework of this factory available?
     */
    boolean isSupported();

    Logger build();
}
