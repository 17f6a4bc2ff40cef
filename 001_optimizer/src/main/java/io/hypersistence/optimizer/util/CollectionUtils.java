package io.hypersistence.optimizer.util;

import java.util.Collection;

/**
 * <code>CollectionUtils</code> - Collection Utilities
 */
public final class CollectionUtils {

    /**
     * Throwing here blocks instantiation even through reflection, not only through normal calls.
     */
    private CollectionUtils() {
        throw new UnsupportedOperationException(
            "The " + getClass() + " is not instantiable!"
        );
    }
    
    /**
     * Does the passed collection have no values?
     *
     * @param value The value to check
     *
     * @return {@code true} if the collection is {@code null} or if it is empty.
     */
    @SuppressWarnings("rawtypes")
    public static boolean isNullOrEmpty(Collection value) {
        // The null check comes first, so isEmpty is never called on a null reference.
        return value == null || value.isEmpty();
    }
}
