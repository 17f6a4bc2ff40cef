/*
 * Reports an identifier attribute using the hilo optimizer as a MAJOR finding. Its description
 * suggests the pooled or pooled-lo optimizers instead.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>HiLoOptimizerEvent</code> occurs when the identifier uses the
 * hilo optimizer strategy.
 *
 */
public class HiLoOptimizerEvent extends EntityAttributeMappingEvent {

	public HiLoOptimizerEvent(Class entityClass, String entityAttribute) {
		super(entityClass, entityAttribute);
	}

	@Override
	public Priority getPriority() {
		return Priority.MAJOR;
	}

	@Override
	public String getDescription() {
		// The attribute name fills the first placeholder and the entity name the second.
		return String.format(
			"The [%s] identifier attribute in the [%s] entity uses the hilo optimizer strategy, which is not interoperable with other systems " +
			"unaware of this strategy. Consider using the pooled or pooled-lo identifier optimizer strategies instead.",
			getEntityAttribute(),
			getEntityName()
		);
	}
}
