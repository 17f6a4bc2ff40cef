/*
 * Reports, at CRITICAL priority, a many-to-many association attribute that cascades REMOVE. Its
 * description explains that the other side is also a parent, so the cascade is unneeded. Only the
 * entity class and attribute name are kept, and getDescription formats both, the attribute first
 * and the fully qualified class name second.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * {@code ManyToManyCascadeRemoveEvent} represents an alert related to a many-to-many association cascading the REMOVE operation.
 *
 */
public class ManyToManyCascadeRemoveEvent extends EntityAttributeMappingEvent {

    public ManyToManyCascadeRemoveEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        return String.format(
            "The [%s] many-to-many association in the [%s] entity cascades the REMOVE operation. Cascading the REMOVE operation is not needed since the other side is also a parent association.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
