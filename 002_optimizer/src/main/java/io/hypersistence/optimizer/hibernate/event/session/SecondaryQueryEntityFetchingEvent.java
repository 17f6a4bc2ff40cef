/*
 * Reports an entity loaded by a secondary query rather than a JOIN FETCH, at CRITICAL priority.
 * The class and identifier come from ManagedEntityEvent.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

public class SecondaryQueryEntityFetchingEvent extends ManagedEntityEvent {

    public SecondaryQueryEntityFetchingEvent(Class entityClass, Object entityIdentifier) {
        super(entityClass, entityIdentifier);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // Both placeholders are positional, and a null identifier prints as "null".
        return String.format(
            "The [%1$s] entity with the identifier value of [%2$s] has been loaded using a secondary query instead of being fetched using a JOIN FETCH clause.",
            getEntityClass().getName(), getEntityIdentifier()
        );
    }
}
