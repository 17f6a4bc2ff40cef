/*
 * Reports an entity class fetched repeatedly within one Session as a CRITICAL event, keeping the
 * class and the list of identifiers that were loaded.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

import java.util.List;

/**
 * <code>NPlusOneQueryEntityFetchingEvent</code> defines an event that marks loading an entity multiple times during a
 * Hibernate session.
 *
 */
public class NPlusOneQueryEntityFetchingEvent extends SessionEvent {

	private final Class entityClass;
	private final List<Object> entityIdentifiers;

	public NPlusOneQueryEntityFetchingEvent(Class entityClass, List<Object> entityIdentifiers) {
		this.entityClass = entityClass;
		this.entityIdentifiers = entityIdentifiers;
	}

	public Class getEntityClass() {
		return entityClass;
	}

	public List<Object> getEntityIdentifiers() {
		return entityIdentifiers;
	}

	@Override
	public Event.Priority getPriority() {
		return Event.Priority.CRITICAL;
	}

	@Override
	public String getDescription() {
		// The fetch count is the list's size, so duplicate identifiers each count; identifiers [1,
		// 2, 3] print as fetched [3] times, and a null list makes this call throw
		// NullPointerException.
		return String.format(
			"The [%1$s] entity has been fetched [%2$d] times during the lifetime of the current Session. " +
				"You should reduce the number of query executions by using the JOIN FETCH clause.",
			entityClass.getName(),
			getEntityIdentifiers().size()
		);
	}
}
