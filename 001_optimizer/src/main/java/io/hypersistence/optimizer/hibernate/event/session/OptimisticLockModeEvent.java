/*
 * Reports an entity instance locked in OPTIMISTIC mode without a PESSIMISTIC_READ or
 * PESSIMISTIC_WRITE lock, as a MAJOR event whose message names the class and identifier held by
 * ManagedEntityEvent.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

/**
 * <code>OptimisticLockModeEvent</code> defines an event that marks an entity locked with the OPTIMISTIC mode
 * without a pessimistic lock.
 *
 */
public class OptimisticLockModeEvent extends ManagedEntityEvent {

    public OptimisticLockModeEvent(Class entityClass, Object entityIdentifier) {
        super(entityClass, entityIdentifier);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // For class com.example.Post and identifier 7 the text begins "The [com.example.Post]
        // entity with the identifier value of [7] was locked...".
        return String.format(
			"The [%1$s] entity with the identifier value of [%2$s] was locked with the [OPTIMISTIC] mode without being locked with [PESSIMISTIC_READ] or [PESSIMISTIC_WRITE], " +
                "and this might cause inconsistency issues.",
                getEntityName(),
                getEntityIdentifier()
        );
    }
}
