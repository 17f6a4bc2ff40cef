/*
 * Reports an entity locked in OPTIMISTIC mode without a pessimistic lock, at MAJOR priority. The
 * class and identifier come from ManagedEntityEvent.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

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
        // The class name fills %1$s and the identifier's toString text fills %2$s.
        return String.format(
            "The [%1$s] entity with the identifier value of [%2$s] was locked with the [OPTIMISTIC] mode without being locked with " +
            "[PESSIMISTIC_READ] or [PESSIMISTIC_WRITE], and this might cause inconsistency issues.",
            getEntityClass().getName(), getEntityIdentifier()
        );
    }
}
