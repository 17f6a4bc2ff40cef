/*
 * String helpers: joining sequences with a delimiter, a null-or-empty check, and lowercasing the
 * first character.
 */
package io.hypersistence.optimizer.util;

import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public final class StringUtils {

    public static final String SPACE = " ";
    public static final String COMMA = ",";
    public static final String NEW_LINE = System.getProperty("line.separator");

    private StringUtils() {
        throw new UnsupportedOperationException(
            "The " + getClass() + " is not instantiable!"
        );
    }

    public static String join(Collection<? extends CharSequence> fragments) {
        return join( fragments, COMMA + SPACE );
    }

    public static String join(Collection<? extends CharSequence> fragments, CharSequence delimiter) {
        StringBuilder builder = new StringBuilder();

        int i = 0;

        // The delimiter goes only between fragments. For example, ["a","b","c"] gives "a, b, c",
        // and an empty collection gives "".
        for(CharSequence fragment : fragments) {
            if( i > 0 ) {
                builder.append(delimiter);
            }
            builder.append(fragment);
            i++;
        }

        return builder.toString();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Only the first character is lowercased, so "FooBar" becomes "fooBar". An empty string is
     * returned unchanged, and a null value throws NullPointerException at length().
     */
    public static String toCamelCase(String value) {
        if(value.length() > 0) {
            return Character.toLowerCase(value.charAt(0)) +
                    value.substring(1, value.length());
        }
        return value;
    }
}
