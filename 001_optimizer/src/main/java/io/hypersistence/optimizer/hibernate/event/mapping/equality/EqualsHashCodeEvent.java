/*
 * Reports an entity class whose equals and hashCode are judged improper as a MAJOR finding. The
 * message names the state transition method after which a HashSet lookup fails.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.equality;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

/**
 * <code>EqualsHashCodeEvent</code> occurs when an entity class does not provide proper implementation for
 * the <code>equals</code> and <code>hashCode</code> methods.
 *
 */
public class EqualsHashCodeEvent extends EntityMappingEvent {

	/**
	 * Name of the method quoted in the message as the call after which a HashSet lookup stops
	 * finding the entity.
	 */
	private final String entityStateTransitionMethodName;

	public EqualsHashCodeEvent(Class entityClass, String entityStateTransitionMethodName) {
		super(entityClass);
		this.entityStateTransitionMethodName = entityStateTransitionMethodName;
	}

	public String getEntityStateTransitionMethodName() {
		return entityStateTransitionMethodName;
	}

	@Override
	public Priority getPriority() {
		// MAJOR.
		return Priority.MAJOR;
	}

	@Override
	public String getDescription() {
		// Explicit indices bind the entity name to the first placeholder and the method name to
		// the second, regardless of where each appears in the text.
		return String.format (
			"The [%1$s] entity class does not define proper equals and hashCode method implementations. " +
			"For instance, if you add this entity to a [java.util.HashSet], after calling [%2$s] on the entity, " +
			"you won't be able to find it using the [contains] [java.util.Collection] method.",
			getEntityName(),
			entityStateTransitionMethodName
		);
	}
}
