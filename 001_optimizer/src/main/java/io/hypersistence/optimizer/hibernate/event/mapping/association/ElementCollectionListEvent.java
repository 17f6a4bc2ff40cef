/*
 * Reports an element collection mapped as a List, at CRITICAL priority, with a message naming the
 * attribute and entity and suggesting a Set.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * A {@code ElementCollectionListEvent} is emitted when an element-collection is mapped using a {@link java.util.List}.
 *
 */
public class ElementCollectionListEvent extends EntityAttributeMappingEvent {

    public ElementCollectionListEvent(Class entityClass, String entityAttribute) {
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
            "The [%s] element-collection in the [%s] entity is mapped as a List. You should consider using a Set as it generates more efficient SQL statements.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
