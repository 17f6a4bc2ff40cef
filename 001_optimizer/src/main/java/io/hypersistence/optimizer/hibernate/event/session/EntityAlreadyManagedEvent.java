/*
 * Flags a call to an entity state transition method, whose name the caller supplies, made on an
 * entity the Hibernate Session already manages; it is a MINOR event that reuses
 * ManagedEntityEvent's class and identifier.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

/**
 * <code>EntityAlreadyManagedEvent</code> defines events that might benefit of removing the entity state transition calls if the
 * current entities are already managed.
 *
 */
public class EntityAlreadyManagedEvent extends ManagedEntityEvent {

	private final String entityStateTransitionMethodName;

    public EntityAlreadyManagedEvent(Class entityClass, Object entityIdentifier, String entityStateTransitionMethodName) {
        super(entityClass, entityIdentifier);

		this.entityStateTransitionMethodName = entityStateTransitionMethodName;
    }

	public String getEntityStateTransitionMethodName() {
		return entityStateTransitionMethodName;
	}

	@Override
	public Event.Priority getPriority() {
		return Event.Priority.MINOR;
	}

    @Override
    public String getDescription() {
        // Class com.example.Post, identifier 1 and method "persist" yield "The [com.example.Post]
        // entity with the identifier value of [1] ... call [persist] for it."; %s prints a null
        // identifier as null.
        return String.format(
        	"The [%1$s] entity with the identifier value of [%2$s] is already managed by the Hibernate Session, " +
        	"so you don't need to call [%3$s] for it.",
			getEntityName(),
			getEntityIdentifier(),
			entityStateTransitionMethodName
		);
    }
}
