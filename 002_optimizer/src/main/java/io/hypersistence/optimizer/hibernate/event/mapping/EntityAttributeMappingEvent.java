package io.hypersistence.optimizer.hibernate.event.mapping;

/**
 * {@code EntityAttributeMappingEvent} represents an alert related to an entity attribute mapping.
 *
 */
public abstract class EntityAttributeMappingEvent extends EntityMappingEvent {
    /**
     * Name of the mapped attribute, which subclasses pass as the first placeholder of their
     * description.
     */
    private final String entityAttribute;

    public EntityAttributeMappingEvent(Class entityClass, String entityAttribute) {
        super(entityClass);
        this.entityAttribute = entityAttribute;
    }

    public String getEntityAttribute() {
        return entityAttribute;
    }
}
