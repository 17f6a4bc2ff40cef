/*
 * Reports a collection attribute mapped with batch fetching as a MAJOR finding. Its description
 * names the attribute and its entity and suggests a paginated query instead.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association.fetching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>BatchFetchingEvent</code> occurs when a <code>Collection</code>
 * uses the batch fetching strategy.
 *
 */
public class BatchFetchingEvent extends EntityAttributeMappingEvent {

	/**
	 * Both values go unchanged to the parent constructor; this class keeps no state of its own.
	 */
	public BatchFetchingEvent(Class entityClass, String entityAttribute) {
		super(entityClass, entityAttribute);
	}

	@Override
	public Priority getPriority() {
		return Priority.MAJOR;
	}

	@Override
	public String getDescription() {
		// The attribute name fills the first placeholder and the entity name the second, so the
		// argument order must follow the sentence.
		return String.format(
			"The [%s] attribute in the [%s] entity uses batch fetching. " +
			"This is usually a sign that the collection has a very large number of entries. " +
			"Hence, it's much more efficient to replace it with a query that can be paginated.",
			getEntityAttribute(),
			getEntityName()
		);
	}
}
