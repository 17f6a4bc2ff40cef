/*
 * Reports an element collection mapped as an array, at CRITICAL priority, with a message naming
 * the attribute and entity and suggesting a Set.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * A {@code ElementCollectionArrayEvent} is emitted when an element-collection is mapped as an array.
 *
 */
public class ElementCollectionArrayEvent extends EntityAttributeMappingEvent {

    public ElementCollectionArrayEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The first placeholder takes the attribute name and the second takes the value of
        // getEntityName.
        return String.format(
            "The [%s] element-collection in the [%s] entity is mapped as an array. You should consider using a Set as it generates more efficient SQL statements.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
