/*
 * Chooses the shared logger once, when the class loads: LOGGER starts as a JavaLogger and is
 * replaced by the first ServiceLoader-discovered LoggerFactory whose isSupported returns true. A
 * factory that throws is logged and skipped.
 */
package io.hypersistence.optimizer.util;

import io.hypersistence.optimizer.util.logger.JavaLogger;
import io.hypersistence.optimizer.util.logger.Logger;
import io.hypersistence.optimizer.util.logger.LoggerFactory;

import java.util.ServiceLoader;

/**
 * <code>LogUtils</code> - Log Utils
 */
public final class LogUtils {

    private static final ServiceLoader<LoggerFactory> loggerFactories =
        ServiceLoader.load(LoggerFactory.class);


    public static Logger LOGGER = new JavaLogger();

    static {
        for (LoggerFactory loggerFactory : loggerFactories) {
            try {
                if (loggerFactory.isSupported()) {
                    LOGGER = loggerFactory.build();
                    break;
                }
            } catch (Throwable e) {
                // LOGGER is still the JavaLogger default here, since a successful build exits the
                // loop.
                LOGGER.error("Failed to initialize " + loggerFactory.getClass(), e);
            }
        }
    }

    private LogUtils() {
        throw new UnsupportedOperationException(
            "The " + getClass() + " is not instantiable!"
        );
    }
}
