package io.hypersistence.optimizer.jdbc.event;

import io.hypersistence.optimizer.core.event.AbstractEvent;
import io.hypersistence.optimizer.util.DatabaseInfo;

/**
 * A {@code JdbcDriverEvent} represents a JDBC Driver event carrying the {@link DatabaseInfo}.
 */
public abstract class JdbcDriverEvent extends AbstractEvent {
    /**
     * Set once in the constructor; being private and final, subclasses can pass it up but never
     * replace it.
     */
    private final DatabaseInfo databaseInfo;

    public JdbcDriverEvent(DatabaseInfo databaseInfo) {
        this.databaseInfo = databaseInfo;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }
}
