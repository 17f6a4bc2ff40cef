package io.hypersistence.optimizer.hibernate.event.connection;

/**
 * {@code AutoCommittingConnectionEvent} is emitted when a connection was borrowed in auto-commit mode, yet the Hibernate ORM framework
 * needs to disable the connection auto-commit mode to start a new transaction.
 *
 * The connection must be switched back to the auto-commit mode before returning to the connection pool.
 *
 */
public class AutoCommittingConnectionEvent extends ConnectionEvent {

    /**
     * Ranked MINOR, below the MAJOR statement-less and reconnection events. The cost described is
     * switching auto-commit off and back on around each transaction.
     */
    @Override
    public Priority getPriority() {
        return Priority.MINOR;
    }

    @Override
    public String getDescription() {
        return "The JDBC Connection was borrowed in auto-commit mode, and Hibernate needs to disable this mode when starting a transaction, and re-enable it prior to releasing the JDBC Connection back to the pool.";
    }
}
