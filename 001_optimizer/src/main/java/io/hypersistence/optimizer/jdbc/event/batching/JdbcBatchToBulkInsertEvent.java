package io.hypersistence.optimizer.jdbc.event.batching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.jdbc.event.JdbcDriverEvent;
import io.hypersistence.optimizer.util.DatabaseInfo;
import io.hypersistence.optimizer.util.DatabaseType;

/**
 * <code>JdbcBatchToBulkInsertEvent</code> represents a JDBC Driver event which triggers when the JDBC driver
 * could rewrite a JDBC batch into a multi-values INSERT statement if the <code>reWriteBatchedInserts</code>
 * configuration property was set to <code>true</code>.
 * <p>
 * Only PostgreSQL and MySQL are supported.
 */
public class JdbcBatchToBulkInsertEvent extends JdbcDriverEvent{

	/**
	 * Construction fails with UnsupportedOperationException for any database type other than
	 * PostgreSQL or MySQL, so callers must check the type before creating this event.
	 */
	public JdbcBatchToBulkInsertEvent(DatabaseInfo databaseInfo) {
		super(databaseInfo);
		if (
				databaseInfo.getDatabaseType() != DatabaseType.POSTGRESQL &&
				databaseInfo.getDatabaseType() != DatabaseType.MYSQL){
			throw new UnsupportedOperationException(
				"The JdbcMultipleRowBatchInsertEvent is currently supported only for PostgreSQL and MySQL!"
			);
		}
	}

	/**
	 * The priority is MAJOR for every supported database type.
	 */
	@Override
	public Event.Priority getPriority() {
		return Event.Priority.MAJOR;
	}

	@Override
	public String getDescription() {
		return "PostgreSQL can use multi-value inserts that can speed up batching " +
				"as fewer statements must be executed by the database engine. " +
				"To enable this feature set the [reWriteBatchedInserts] JDBC configuration property to the value of [true].";
	}
}
