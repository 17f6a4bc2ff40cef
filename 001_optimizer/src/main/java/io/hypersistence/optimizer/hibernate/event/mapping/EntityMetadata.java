/*
 * Holds an entity class with its name, both fixed at construction; when no name is given, the
 * class's fully qualified name is used.
 */
package io.hypersistence.optimizer.hibernate.event.mapping;

public class EntityMetadata {

    private final String entityName;

    private final Class entityClass;

    public EntityMetadata(Class entityClass, String entityName) {
        this.entityClass = entityClass;
        this.entityName = entityName;
    }

    public EntityMetadata(Class entityClass) {
        // A null class throws NullPointerException here.
        this(entityClass, entityClass.getName());
    }

    public Class getEntityClass() {
        return entityClass;
    }

    public String getEntityName() {
        return entityName;
    }
}
