/*
 * Reports an entity mapped with InheritanceType.TABLE_PER_CLASS as a CRITICAL event whose message
 * warns about the inefficient SQL this strategy produces.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.inheritance;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

/**
 * <code>TablePerClassInheritanceEvent</code> defines the TABLE_PER_CLASS inheritance strategy usage.
 *
 */
public class TablePerClassInheritanceEvent extends EntityMappingEvent {

	public TablePerClassInheritanceEvent(Class entityClass) {
        super(entityClass);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // Only the entity name varies; getEntityName() fills the one %s placeholder.
        return String.format(
            "The [%s] entity uses the InheritanceType.TABLE_PER_CLASS strategy which renders very inefficient SQL statements.",
            getEntityName()
        );
    }
}
