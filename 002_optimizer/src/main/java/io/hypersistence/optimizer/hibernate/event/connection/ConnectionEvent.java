package io.hypersistence.optimizer.hibernate.event.connection;

import io.hypersistence.optimizer.core.event.AbstractEvent;

/**
 * {@code ConnectionEvent} represents a JDBC Connection event.
 *
 */
public abstract class ConnectionEvent extends AbstractEvent {
}
