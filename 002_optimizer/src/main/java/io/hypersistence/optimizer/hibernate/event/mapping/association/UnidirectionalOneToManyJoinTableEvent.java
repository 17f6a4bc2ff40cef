package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * {@code UnidirectionalOneToManyJoinTableEvent} represents an alert related to an one-to-many association being unidirectional
 * and represented with a Join Table mapping.
 *
 */
public class UnidirectionalOneToManyJoinTableEvent extends EntityAttributeMappingEvent {

    public UnidirectionalOneToManyJoinTableEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * Ranked CRITICAL. Raised for a unidirectional one-to-many mapped through a join table, which
     * the text describes as behaving like many-to-many. Placeholders are the attribute name, then
     * the entity class name.
     */
    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        return String.format(
            "The [%s] one-to-many association in the [%s] entity behaves like a many-to-many association. Consider using a bidirectional one-to-many association instead.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
