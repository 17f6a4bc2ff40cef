package io.hypersistence.optimizer.jdbc.event.encoding;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.jdbc.event.JdbcDriverEvent;
import io.hypersistence.optimizer.util.DatabaseInfo;

/**
 * SQL Server sends String parameters as NVARCHAR, so if the accompanying column is of VARCHAR type,
 * this can affect the index selection process.
 *
 * To disable this feature, you need to set the [sendStringParametersAsUnicode] to false.
 */
public class SqlServerSendStringParametersAsUnicodeEvent extends JdbcDriverEvent {

    /**
     * The constructor checks no database type, so creating this event only for SQL Server
     * connections is left to the caller.
     */
    public SqlServerSendStringParametersAsUnicodeEvent(
            DatabaseInfo databaseInfo) {
        super(databaseInfo);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        return "SQL Server sends the String bind parameter values as NVARCHAR, which " +
                "can affect index selection if the underlying column is of the VARCHAR type. " +
                "To disable this feature, you need to set the [sendStringParametersAsUnicode] " +
                "JDBC configuration property to the value of [false].";
    }
}
