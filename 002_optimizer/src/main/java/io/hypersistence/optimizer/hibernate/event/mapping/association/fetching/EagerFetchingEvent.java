/*
 * Reports an entity attribute that uses eager fetching as an event ranked CRITICAL, higher than
 * the MAJOR rank of the batch, extra lazy and subselect fetching events, with text suggesting lazy
 * fetching instead.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association.fetching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>EagerFetchingEvent</code> - Eager Fetching event
 */
public class EagerFetchingEvent extends EntityAttributeMappingEvent {

    public EagerFetchingEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * Gets the event priority.
     *
     * @return event priority
     */
    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    /**
     * Gets the event description.
     *
     * @return event description
     */
    @Override
    public String getDescription() {
        // The concatenated literal is joined before formatting; the first %s takes the attribute
        // name and the second the entity class's fully qualified name.
        return String.format(
                "The [%s] attribute in the [%s] entity uses eager fetching. " +
                "Consider using lazy fetching which," +
                " not only that is more efficient, but is way more flexible when it comes to fetching data.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
