/*
 * Base for session events about one entity instance, holding its class and identifier and
 * reporting the class's fully qualified name as the entity name.
 */
package io.hypersistence.optimizer.hibernate.event.session;

/**
 * <code>ManagedEntityEvent</code> defines an entity-specific event.
 *
 */
public abstract class ManagedEntityEvent extends SessionEvent {

	private final Class entityClass;
	private final Object entityIdentifier;

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    ManagedEntityEvent(Class entityClass, Object entityIdentifier) {
        this.entityClass = entityClass;
        this.entityIdentifier = entityIdentifier;
    }

    public Class getEntityClass() {
        return entityClass;
    }

    protected String getEntityName() {
        return entityClass.getName();
    }

	public Object getEntityIdentifier() {
		return entityIdentifier;
	}
}
