package io.hypersistence.optimizer.hibernate.event.mapping;

import io.hypersistence.optimizer.core.event.AbstractEvent;

/**
 * {@code EntityMappingEvent} represents an alert related to an entity mapping.
 *
 */
public abstract class EntityMappingEvent extends AbstractEvent {
    /**
     * The entity type the alert refers to. Descriptions print its fully qualified name through
     * getName().
     */
    private final Class entityClass;

    public EntityMappingEvent(Class entityClass) {
        this.entityClass = entityClass;
    }

    public Class getEntityClass() {
        return entityClass;
    }
}
