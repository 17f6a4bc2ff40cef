/*
 * Reports an entity whose inheritance mapping uses a STRING discriminator column, as a MAJOR event
 * whose message names the entity and suggests the more compact DiscriminatorType.INTEGER.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.inheritance;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

/**
 * <code>StringDiscriminatorTypeEvent</code> defines the DiscriminatorType.STRING inheritance type usage.
 *
 */
public class StringDiscriminatorTypeEvent extends EntityMappingEvent {

    public StringDiscriminatorTypeEvent(Class entityClass) {
        super(entityClass);
    }

	@Override
	public Event.Priority getPriority() {
		return Event.Priority.MAJOR;
	}

    @Override
    public String getDescription() {
        // The single %s slot is filled by getEntityName(), so the entity is the only part of the
        // message that varies.
        return String.format(
            "The [%s] entity uses a DiscriminatorType.STRING column. " +
            "Consider using DiscriminatorType.INTEGER as it's more compact.", getEntityName()
        );
    }
}
