/*
 * Reports a unidirectional one-to-many association at CRITICAL priority, with a message naming the
 * attribute and entity and suggesting a bidirectional mapping.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * An {@code UnidirectionalOneToManyEvent} is emitted when a unidirectional one-to-many association is detected.
 *
 */
public class UnidirectionalOneToManyEvent extends EntityAttributeMappingEvent {

    public UnidirectionalOneToManyEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The two concatenated parts form one pattern with two placeholders, the attribute and
        // then the entity name.
        return String.format(
            "The [%s] one-to-many association in the [%s] entity is unidirectional and does not render very efficient SQL statements. " +
            "Consider using a bidirectional one-to-many association instead.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
