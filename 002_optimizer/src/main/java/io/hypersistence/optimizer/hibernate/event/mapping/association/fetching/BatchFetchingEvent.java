/*
 * Reports an entity attribute that uses batch fetching as an event ranked MAJOR, whose text
 * advises replacing the collection with a query that can be paginated.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association.fetching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>BatchFetchingEvent</code> - Batch Fetching event
 */
public class BatchFetchingEvent extends EntityAttributeMappingEvent {

    /**
     * Both arguments go straight to the superclass constructor, and the description reads them
     * back through the inherited getters.
     */
    public BatchFetchingEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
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
        // Placeholders fill in order: the attribute name first, then the fully qualified entity
        // class name from getName.
        return String.format(
            "The [%s] attribute in the [%s] entity uses batch fetching. " +
            "This is usually a sign that the collection has a very large number of entries. " +
            "Hence, it's much more efficient to replace it with a query that can be paginated.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
