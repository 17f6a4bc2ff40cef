/*
 * Holds the entity class and identifier for Session findings about one managed entity. Only
 * subclasses in this package can call the package-private constructor.
 */
package io.hypersistence.optimizer.hibernate.event.session;

public abstract class ManagedEntityEvent extends SessionEvent {

    private final Class entityClass;
    private final Object entityIdentifier;

    ManagedEntityEvent(Class entityClass, Object entityIdentifier) {
        this.entityClass = entityClass;
        this.entityIdentifier = entityIdentifier;
    }

    public Class getEntityClass() {
        return entityClass;
    }

    public Object getEntityIdentifier() {
        return entityIdentifier;
    }
}
