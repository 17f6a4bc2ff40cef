/*
 * Reports, at CRITICAL priority, an element collection attribute mapped as an array, and suggests
 * a Set in its description. The constructor passes the entity class and attribute name up
 * unchanged. getDescription fills in the attribute first and the entity's fully qualified class
 * name second.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * {@code ElementCollectionArrayEvent} represents an alert related to an element collection being mapped as an array.
 *
 */
public class ElementCollectionArrayEvent extends EntityAttributeMappingEvent {

    public ElementCollectionArrayEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        return String.format(
            "The [%s] element-collection in the [%s] entity is mapped as an array. You should consider using a Set as it generates more efficient SQL statements.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
