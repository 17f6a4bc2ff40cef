/*
 * An event that extends the entity mapping base rather than the attribute one and reports a fixed
 * MAJOR priority.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.cache;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

public class Cache2675130729Event extends EntityMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
