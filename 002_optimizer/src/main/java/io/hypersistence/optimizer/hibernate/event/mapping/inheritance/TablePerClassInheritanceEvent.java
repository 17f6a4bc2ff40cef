/*
 * Reports an entity mapped with the table-per-class inheritance strategy, at CRITICAL priority.
 * The class goes to EntityMappingEvent and is read back through getEntityClass for the message.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.inheritance;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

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
        // The message names the entity with getName, so it shows the package-qualified class name.
        return String.format(
            "The [%s] entity uses the InheritanceType.TABLE_PER_CLASS strategy which renders very inefficient SQL statements.",
            getEntityClass().getName()
        );
    }
}
