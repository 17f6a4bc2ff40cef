package io.hypersistence.optimizer.util;

import io.hypersistence.optimizer.util.logger.JavaLogger;
import io.hypersistence.optimizer.util.logger.Logger;
import io.hypersistence.optimizer.util.logger.LoggerFactory;

import java.util.ServiceLoader;

/**
 * <p>
 * Logger utility.
 * </p>
 *
 * @see JavaLogger
 * @see Logger
 * @see LoggerFactory
 */
public final class LogUtils {

    /**
     * <p>
     * Logger factories available through the {@link ServiceLoader}.
     * </p>
     */
    private static ServiceLoader<LoggerFactory> loggerFactories = ServiceLoader.load( LoggerFactory.class );

    /**
     * <p>
     * Logger instance used to log messages.
     * </p>
     */
    public static Logger LOGGER = new JavaLogger();

    private LogUtils() {
        throw new UnsupportedOperationException(
            "The " + getClass() + " is not instantiable!"
        );
    }

    static {

        // Use the first supported logger factory, falling back to the JavaLogger.
        for ( LoggerFactory factory : loggerFactories ) {
            try {

                if ( factory.isSupported() ) {

                    LOGGER = factory.build();
                    break;
                }

            } catch ( Throwable t ) {

                // LOGGER is still the JavaLogger here because its field initializer runs before
                // this static block; catching Throwable lets the loop try the next factory instead
                // of failing class initialization.
                LOGGER.error(
                    "Failed to initialize " + factory.getClass(),
                    t
                );
            }
        }
    }
}
