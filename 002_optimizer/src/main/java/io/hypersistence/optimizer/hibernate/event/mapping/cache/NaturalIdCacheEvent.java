package io.hypersistence.optimizer.hibernate.event.mapping.cache;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

/**
 * <code>NaturalIdCacheEvent</code> - Natural Id Caching event
 */
public class NaturalIdCacheEvent extends EntityMappingEvent {

    public NaturalIdCacheEvent(Class entityClass) {
        super(entityClass);
    }

    /**
     * Gets the event priority.
     *
     * @return event priority
     */
    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }

    /**
     * Gets the event description.
     *
     * @return event description
     */
    @Override
    public String getDescription() {
        // The event is entity-level, with no attribute, so the only argument is the entity class
        // name.
        return String.format(
            "The [%s] entity defines a natural identifier without support for caching the entity identifier resolving mechanism. " +
            "Consider adding the @NaturalIdCache annotation at the entity level.",
            getEntityClass().getName()
        );
    }
}
