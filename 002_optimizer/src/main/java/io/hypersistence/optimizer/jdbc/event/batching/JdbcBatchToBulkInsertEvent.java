package io.hypersistence.optimizer.jdbc.event.batching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.jdbc.event.JdbcDriverEvent;
import io.hypersistence.optimizer.util.DatabaseInfo;
import io.hypersistence.optimizer.util.DatabaseType;

/**
 * Multiple row batch insert can be more efficient than using batching,
 * as fewer statements must be executed by the database engine.
 * This event is supported only for PostgreSQL.
 */
public class JdbcBatchToBulkInsertEvent extends JdbcDriverEvent {

    public JdbcBatchToBulkInsertEvent(DatabaseInfo databaseInfo) {
        super(databaseInfo);

        // The type check runs after super because Java requires the super call first; building
        // this event for any database other than PostgreSQL throws, so callers must check the type
        // beforehand.
        if(databaseInfo.getDatabaseType() != DatabaseType.POSTGRESQL) {
            throw new UnsupportedOperationException(
                "The JdbcMultipleRowBatchInsertEvent is currently supported only for PostgreSQL!"
            );
        }
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        return "PostgreSQL can use multi-value inserts that can speed up batching as fewer statements " +
                "must be executed by the database engine. " +
                "To enable this feature set the [reWriteBatchedInserts] JDBC configuration property " +
                "to the value of [true].";
    }
}
