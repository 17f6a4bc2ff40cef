/*
 * Reports an entity attribute mapped as an extra lazy collection as an event ranked MAJOR, whose
 * text recommends a query that can be paginated instead.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association.fetching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>ExtraLazyCollectionEvent</code> - Extra lazy collection
 */
public class ExtraLazyCollectionEvent extends EntityAttributeMappingEvent {

    public ExtraLazyCollectionEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * Gets the event priority.
     *
     * @return event priority
     */
    @Override
    public Event.Priority getPriority() {
        // This is the same rank as batch fetching, whose description shares the last two sentences
        // of this one.
        return Event.Priority.MAJOR;
    }

    /**
     * Gets the event description.
     *
     * @return event description
     */
    @Override
    public String getDescription() {
        // The attribute name fills the first placeholder and the class's getName result the
        // second, so an attribute comments on a class shop.Post gives "The [comments] attribute in
        // the [shop.Post] entity uses extra lazy loading."
        return String.format(
            "The [%s] attribute in the [%s] entity uses extra lazy loading. " +
            "This is usually a sign that the collection has a very large number of entries. " +
            "Hence, it's much more efficient to replace it with a query that can be paginated.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
