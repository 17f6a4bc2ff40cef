/*
 * Reports, at CRITICAL priority, a unidirectional one-to-many association attribute, and
 * recommends a bidirectional mapping for more efficient SQL. The entity class and attribute name
 * are stored by the base constructor, and getDescription is their only reader here.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * {@code UnidirectionalOneToManyEvent} represents an alert related to an one-to-many association being unidirectional.
 *
 */
public class UnidirectionalOneToManyEvent extends EntityAttributeMappingEvent {

    public UnidirectionalOneToManyEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The attribute name fills the first slot and the entity's fully qualified class name
        // fills the second.
        return String.format(
            "The [%s] one-to-many association in the [%s] entity is unidirectional and does not render very efficient SQL statements. Consider using a bidirectional one-to-many association instead.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }

}
