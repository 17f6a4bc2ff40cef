package io.hypersistence.optimizer.hibernate.event.connection;

import java.util.concurrent.TimeUnit;

/**
 * {@code StatementlessConnectionEvent} represents a statement-less borrow JDBC Connection event.
 * <p>
 * A statement-less borrow event is when a Connection is checked out from the connection pool but no SQL statement is executed within this time interval.
 *
 */
public class StatementlessConnectionEvent extends ConnectionEvent {

    /**
     * Raw duration in nanoseconds. The millisecond and microsecond values are derived from it on
     * demand and truncate toward zero.
     */
    private final long connectionUsageTimeNanos;

    public StatementlessConnectionEvent(long connectionUsageTimeNanos) {
        this.connectionUsageTimeNanos = connectionUsageTimeNanos;
    }

    public long getConnectionUsageTimeNanos() {
        return connectionUsageTimeNanos;
    }

    public long getConnectionUsageTimeMillis() {
        return TimeUnit.NANOSECONDS.toMillis(connectionUsageTimeNanos);
    }

    @Override
    public Priority getPriority() {
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        String descriptionTemplate = "The JDBC Connection was borrowed for [%d] %s, but no SQL statement was executed.";

        long connectionUsageTimeMillis = getConnectionUsageTimeMillis();
        // Below one millisecond the text would read [0] ms, so it falls back to microseconds. For
        // example, 750_000 ns gives 0 ms and prints as [750] μs, while 2_500_000 ns prints as [2]
        // ms.
        return connectionUsageTimeMillis > 0 ?
            String.format(
                descriptionTemplate,
                connectionUsageTimeMillis,
                "ms"
            ) :
            String.format(
                descriptionTemplate,
                TimeUnit.NANOSECONDS.toMicros(connectionUsageTimeNanos),
                "μs"
            );
    }
}
