package io.hypersistence.optimizer.hibernate.event.mapping;

import io.hypersistence.optimizer.core.event.AbstractEvent;

/**
 * <p>
 * A {@code EntityMappingEvent} is the base class of the events raised for an entity mapping.
 * </p>
 *
 *
 */
public abstract class EntityMappingEvent extends AbstractEvent {

    private final Class entityClass;

    private final String entityName;

    /**
     * Event constructor.
     *
     * @param entityClass the entity class
     */
    public EntityMappingEvent(Class entityClass) {
        this.entityClass = entityClass;
        // The name is fixed at construction to the class's fully qualified name. A null class
        // fails here with a NullPointerException.
        this.entityName = entityClass.getName();
    }

    /**
     * Gets entity class.
     *
     * @return the entity class
     */
    public Class getEntityClass() {
        return entityClass;
    }

    /**
     * Gets entity name.
     *
     * @return the entity name
     */
    public String getEntityName() {
        return entityName;
    }
}
