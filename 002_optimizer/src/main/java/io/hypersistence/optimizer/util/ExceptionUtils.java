package io.hypersistence.optimizer.util;

@SuppressWarnings({"unchecked","WeakerAccess"})
public final class ExceptionUtils {

    private ExceptionUtils() {
        throw new UnsupportedOperationException(
            "The " + getClass() + " is not instantiable!"
        );
    }

    // Follows the cause chain to the last throwable, stopping where a cause is null or refers to
    // itself. T is an unchecked cast, so a mismatched target type fails at the caller.
    public static <T extends Throwable> T getRootCause(Throwable t) {
        Throwable cause = t.getCause();
        if ( cause != null && cause != t ) {
            return getRootCause(cause);
        }
        return (T) t;
    }

    /**
     * Returns the first {@link StackTraceElement} from the stack trace associated with the given {@link Throwable}.
     *
     * @param t - the throwable to extract the attributing caller for
     *
     * @return the {@link StackTraceElement} for the method that threw the throwable;
     *          {@code null} if the stack trace is empty.
     */
    public static StackTraceElement getThrownBy(Throwable t) {
        StackTraceElement[] stackTraceElements = t.getStackTrace();
        return stackTraceElements.length > 0 ? stackTraceElements[0] : null;
    }
}
