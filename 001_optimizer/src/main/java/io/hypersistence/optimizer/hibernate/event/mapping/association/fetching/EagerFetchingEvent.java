/*
 * Reports an association mapped with eager fetching as a CRITICAL finding. Its description names
 * the attribute and its entity and suggests lazy fetching.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association.fetching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>EagerFetchingEvent</code> occurs when an <code>Association</code>
 * uses the eager fetching strategy.
 *
 */
public class EagerFetchingEvent extends EntityAttributeMappingEvent {

	public EagerFetchingEvent(Class entityClass, String entityAttribute) {
		super(entityClass, entityAttribute);
	}

	@Override
	public Priority getPriority() {
		// Rated CRITICAL, unlike the batch, extra lazy and subselect fetching events, which return
		// MAJOR.
		return Priority.CRITICAL;
	}

	@Override
	public String getDescription() {
		// The two placeholders take the attribute name first and the entity name second.
		return String.format(
			"The [%s] attribute in the [%s] entity uses eager fetching. " +
			"Consider using lazy fetching which, not only that is more efficient, " +
			"but is way more flexible when it comes to fetching data.",
			getEntityAttribute(),
			getEntityName()
		);
	}
}
