/*
 * Reports, at CRITICAL priority, a many-to-many association attribute mapped with a List, and
 * advises a Set. Only the entity class and attribute name are kept. getDescription fills them into
 * its template, the attribute first and the entity's fully qualified class name second.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * {@code ManyToManyListEvent} represents an alert related to a many-to-many association being mapped using a List.
 *
 */
public class ManyToManyListEvent extends EntityAttributeMappingEvent {

    public ManyToManyListEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        return String.format(
            "The [%s] many-to-many association in the [%s] entity is using a List, so it does not render very efficient SQL statements. Consider using a Set instead.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
