/*
 * Loads classpath resources through a class loader chosen by getClassLoader. getProperties builds
 * on getResourceAsStream and always returns a Properties object: it logs failures instead of
 * throwing them.
 */
package io.hypersistence.optimizer.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

@SuppressWarnings("WeakerAccess")
public final class ResourceUtils {

    private ResourceUtils() {
        throw new UnsupportedOperationException(
            "The " + getClass() + " is not instantiable!"
        );
    }

    public static Properties getProperties(String propertiesLocation) {
        Properties properties = new Properties();

        InputStream propertiesInputStream = null;

        try {
            propertiesInputStream = getResourceAsStream(propertiesLocation);
            // A missing resource gives a null stream, so an empty Properties is returned with no
            // error logged.
            if ( propertiesInputStream != null ) {
                properties.load(propertiesInputStream);
            }
        }
        catch ( IOException e ) {
            // After a read failure, whatever entries were loaded before the error are still
            // returned.
            LogUtils.LOGGER.error("Could not load properties file", e);
        }
        finally {
            // Closing in finally releases the stream even when load failed. A failure to close is
            // only logged.
            try {
                if ( propertiesInputStream != null ) {
                    propertiesInputStream.close();
                }
            }
            catch ( IOException e ) {
                LogUtils.LOGGER.error("Could not close the properties InputStream", e);
            }
        }

        return properties;
    }

    public static InputStream getResourceAsStream(String resourceName) {
        return getClassLoader().getResourceAsStream(resourceName);
    }

    // Prefer the thread context class loader, falling back to the one that loaded this class.
    private static ClassLoader getClassLoader() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return classLoader != null ? classLoader : ResourceUtils.class.getClassLoader();
    }
}
