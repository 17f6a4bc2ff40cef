package io.hypersistence.optimizer.hibernate.event.configuration.connection;

import io.hypersistence.optimizer.core.event.AbstractEvent;

/**
 * {@code DriverManagerConnectionProviderEvent} signifies that the DriverManagerConnectionProvider is being used
 * and you should consider using a connection pooling ConnectionProvider instead.
 * 
 * @see org.hibernate.engine.jdbc.connections.internal.DriverManagerConnectionProviderImpl
 */
public class DriverManagerConnectionProviderEvent extends AbstractEvent {

    @Override
    public Priority getPriority() {
        // CRITICAL because the message states this provider is not meant for production. The event
        // holds no state, so every instance reads the same.
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        return "The DriverManagerConnectionProvider is not meant to be used in production. " +
               "Consider using a ConnectionProvider that employs a professional connection pooling solution like HikariCP.";
    }
}
