/*
 * Reports a many-to-many association mapped as a List, at CRITICAL priority, with a message naming
 * the attribute and entity and suggesting a Set.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * A {@code ManyToManyListEvent} is emitted when a many-to-many association is mapped using a {@link java.util.List}.
 *
 */
public class ManyToManyListEvent extends EntityAttributeMappingEvent {

    public ManyToManyListEvent(Class entityClass, String entityAttribute) {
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
            "The [%s] many-to-many association in the [%s] entity is using a List, so it does not render very efficient SQL statements. Consider using a Set instead.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
