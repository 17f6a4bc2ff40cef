/*
 * Reports a collection attribute mapped with extra lazy loading as a MAJOR finding. Its
 * description suggests replacing the collection with a paginated query.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association.fetching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>ExtraLazyCollectionEvent</code> occurs when a <code>Collection</code>
 * uses the extra lazy loading strategy.
 *
 */
public class ExtraLazyCollectionEvent extends EntityAttributeMappingEvent {

	public ExtraLazyCollectionEvent(Class entityClass, String entityAttribute) {
		super(entityClass, entityAttribute);
	}

	@Override
	public Priority getPriority() {
		// Same MAJOR level as the batch and subselect fetching events.
		return Priority.MAJOR;
	}

	@Override
	public String getDescription() {
		// Except for naming extra lazy loading, the advice matches the batch fetching event word
		// for word, so a change to one text may need the same change in the other.
		return String.format(
			"The [%s] attribute in the [%s] entity uses extra lazy loading. " +
				"This is usually a sign that the collection has a very large number of entries. " +
				"Hence, it's much more efficient to replace it with a query that can be paginated.",
			getEntityAttribute(),
			getEntityName()
		);
	}
}
