/*
 * Reports any element collection at MAJOR priority, explaining that child changes need the
 * collection fetched and suggesting a bidirectional one-to-many instead.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * A {@code ElementCollectionEvent} is emitted when an element-collection is detected.
 *
 */
public class ElementCollectionEvent extends EntityAttributeMappingEvent {

    public ElementCollectionEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * The array and List element-collection events report CRITICAL, but this general one reports
     * MAJOR.
     */
    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // The three concatenated parts form one pattern with only two placeholders, the attribute
        // and then the entity name.
        return String.format(
            "The [%s] element-collection in the [%s] entity requires all child operations to be executed from the parent side," +
            " hence, if you want to add or remove a child element, you always need to fetch the collection. " +
            "Consider using a bidirectional one-to-many association instead which allows you to operate on the @ManyToOne side without having to fetch the collection in the parent entity.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
