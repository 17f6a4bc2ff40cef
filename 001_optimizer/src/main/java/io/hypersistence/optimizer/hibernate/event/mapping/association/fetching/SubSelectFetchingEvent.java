/*
 * Reports an association mapped with subselect fetching as a MAJOR finding. Its description
 * suggests join fetching the collection or initializing it through its lazy proxy.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association.fetching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>SubSelectFetchingEvent</code> occurs when an <code>Association</code>
 * uses the subselect fetching strategy.
 *
 */
public class SubSelectFetchingEvent  extends EntityAttributeMappingEvent {

	public SubSelectFetchingEvent(Class entityClass, String entityAttribute) {
		super(entityClass, entityAttribute);
	}

	@Override
	public Priority getPriority() {
		return Priority.MAJOR;
	}

	@Override
	public String getDescription() {
		// The escaped quotes put the words join fetch in literal double quotes in the message; the
		// placeholders take the attribute name, then the entity name.
		return String.format(
			"The [%s] attribute in the [%s] entity uses FetchMode.SUBSELECT fetching. " +
			"It's much more efficient to \"join fetch\" a collection or to initialize " +
			"it by accessing the lazy-loading collection proxy.",
			getEntityAttribute(),
			getEntityName()
		);
	}
}
