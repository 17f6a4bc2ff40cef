/*
 * Reports an entity attribute fetched with FetchMode.SUBSELECT as an event ranked MAJOR, with text
 * suggesting join fetching or initializing the collection proxy instead.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association.fetching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>SubSelectFetchingEvent</code> - SubSelect Fetching event
 */
public class SubSelectFetchingEvent extends EntityAttributeMappingEvent {

    public SubSelectFetchingEvent(Class entityClass, String entityAttribute) {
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
        // The escaped quotes put literal double quotes around join fetch in the message; the two
        // %s placeholders take the attribute name and then the entity class name.
        return String.format(
            "The [%s] attribute in the [%s] entity uses FetchMode.SUBSELECT fetching. " +
            "It's much more efficient to \"join fetch\" a collection or to initialize it by accessing the lazy-loading collection proxy.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
