package io.hypersistence.optimizer.hibernate.event.mapping.cache;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

/**
 * <code>NaturalIdCacheEvent</code> occurs when an entity is mapped with a natural identifier without the second-level
 * natural identifier resolving cache support.
 *
 */
public class NaturalIdCacheEvent extends EntityMappingEvent {

	public NaturalIdCacheEvent(Class entityClass) {
		// Built from the entity class alone, unlike the attribute-level mapping events.
		super(entityClass);
	}

	@Override
	public Priority getPriority() {
		return Priority.MAJOR;
	}

	@Override
	public String getDescription() {
		// A single placeholder, for the entity name only. This event is entity-level and carries
		// no attribute.
		return String.format(
			"The [%s] entity defines a natural identifier without support for caching the entity identifier resolving mechanism. " +
				"Consider adding the @NaturalIdCache annotation at the entity level.",
			getEntityName()
		);
	}
}
