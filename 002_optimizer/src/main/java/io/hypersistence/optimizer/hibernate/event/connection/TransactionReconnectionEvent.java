/*
 * Records that a JDBC Connection was held for a measured number of nanoseconds for management work
 * while the transaction was in a given status, and reports it at MAJOR priority. The constructor
 * stores both values unchanged. getDescription reads the duration through
 * getConnectionUsageTimeMillis, picks milliseconds or microseconds as the printed unit, and
 * appends the status text.
 */
package io.hypersistence.optimizer.hibernate.event.connection;

import java.util.concurrent.TimeUnit;

/**
 * {@code TransactionReconnectionEvent} represents a JDBC Connection which was borrowed for management purposes
 * while the transaction was in a given status.
 *
 */
public class TransactionReconnectionEvent extends ConnectionEvent {

    private final long connectionUsageTimeNanos;
    private final String transactionStatus;

    public TransactionReconnectionEvent(long connectionUsageTimeNanos, String transactionStatus) {
        this.connectionUsageTimeNanos = connectionUsageTimeNanos;
        this.transactionStatus = transactionStatus;
    }

    public long getConnectionUsageTimeNanos() {
        return connectionUsageTimeNanos;
    }

    public String getTransactionStatus() {
        return transactionStatus;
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
        String descriptionTemplate = "The JDBC Connection was borrowed for [%d] %s for management purposes while the transaction status was [%s].";

        long connectionUsageTimeMillis = getConnectionUsageTimeMillis();
        // Durations under one millisecond truncate to 0 ms, so they are printed in microseconds
        // instead. For example, 750,000 ns gives 0 ms and prints [750] μs, while 2,500,000 ns
        // prints [2] ms with the fraction dropped.
        return connectionUsageTimeMillis > 0 ?
            String.format(
                descriptionTemplate,
                connectionUsageTimeMillis,
                "ms",
                transactionStatus
            ) :
            String.format(
                descriptionTemplate,
                TimeUnit.NANOSECONDS.toMicros(connectionUsageTimeNanos),
                "μs",
                transactionStatus
            );
    }
}
