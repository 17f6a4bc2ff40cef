package io.hypersistence.optimizer.hibernate.event.configuration.connection;

import io.hypersistence.optimizer.core.event.AbstractEvent;

/**
 * {@code SkipAutoCommitCheckEvent} signifies that you should avoid Hibernate to check if current JDBC Connections
 * use 'auto-commit' by default and instead disable it by setting the <strong>hibernate.connection.provider_disables_autocommit</strong>
 * configuration property to true.
 */
public class SkipAutoCommitCheckEvent extends AbstractEvent {

    @Override
    public Priority getPriority() {
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // The property name is written out because this class extends AbstractEvent directly and
        // has no getConfigurationProperty to format it from.
        return
        "You should set the [hibernate.connection.provider_disables_autocommit] configuration property to [true] " +
        "while also making sure that the underlying DataSource is configured to disable the auto-commit flag whenever a new Connection is being acquired.";
    }
}
