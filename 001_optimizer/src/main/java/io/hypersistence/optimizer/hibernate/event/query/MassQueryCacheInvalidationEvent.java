/*
 * Reports a native SQL statement that invalidated the whole second-level query cache, as a
 * CRITICAL query event. Its message tells the user to declare the affected table spaces through
 * Hibernate's addSynchronized query methods.
 */
package io.hypersistence.optimizer.hibernate.event.query;

import io.hypersistence.optimizer.core.event.Event;

/**
 * <code>MassQueryCacheInvalidationEvent</code> defines native SQL queries which triggers a mass query cache invalidation.
 *
 */
public class MassQueryCacheInvalidationEvent extends QueryEvent {

	public MassQueryCacheInvalidationEvent(String queryString) {
        super(queryString);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The message is fixed text; the query string passed to the constructor is not part of it.
        return "The native SQL query has triggered a mass invalidation of the second-level query cache. " +
               "You should use the addSynchronizedQuerySpace, addSynchronizedEntityName or addSynchronizedEntityClass Hibernate query methods " +
               "to specify the table spaces that are affected by this SQL statement.";
    }
}
