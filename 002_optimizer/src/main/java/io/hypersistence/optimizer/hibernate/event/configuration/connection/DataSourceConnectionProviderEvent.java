/*
 * Reports, at MAJOR priority, that Hibernate manages connections through the named
 * ConnectionProvider, and suggests the DataSource-based one instead. Unlike the property events,
 * it extends AbstractEvent directly and carries the class name of the provider in use rather than
 * a configuration property name.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.connection;

import io.hypersistence.optimizer.core.event.AbstractEvent;

/**
 * {@code DataSourceConnectionProviderEvent} signifies that you should consider using the DataSourceConnectionProvider
 * instead.
 * 
 * @see org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl
 */
public class DataSourceConnectionProviderEvent extends AbstractEvent {

    /**
     * Provider class name, stored as given and inserted verbatim into the description;
     * String.format prints a null here as "null".
     */
    private final String connectionProviderClassName;

    public DataSourceConnectionProviderEvent(String connectionProviderClassName) {
        this.connectionProviderClassName = connectionProviderClassName;
    }

    public String getConnectionProviderClassName() {
        return connectionProviderClassName;
    }

    @Override
    public Priority getPriority() {
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        return String.format(
            "Hibernate is currently using the [%s] to manage database connections. " +
            "Consider using the DataSource ConnectionProvider which is much more flexible since it allows you to chain multiple DataSource proxies " +
            "to accommodate various database connection cross-cutting concerns like connection pooling, logging or connection monitoring.",
            getConnectionProviderClassName()
        );
    }
}
