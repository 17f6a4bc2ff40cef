/*
 * Reports a unidirectional one-to-many association that uses a join table, at CRITICAL priority,
 * describing it as many-to-many-like and suggesting a bidirectional mapping.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * An {@code UnidirectionalOneToManyJoinTableEvent} is emitted when a unidirectional one-to-many association which uses a join table is detected.
 *
 */
public class UnidirectionalOneToManyJoinTableEvent extends EntityAttributeMappingEvent {

    public UnidirectionalOneToManyJoinTableEvent(Class entityClass, String entityAttribute) {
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
            "The [%s] one-to-many association in the [%s] entity behaves like a many-to-many association. " +
            "Consider using a bidirectional one-to-many association instead.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
