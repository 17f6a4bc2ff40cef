/*
 * An entity attribute mapping event with a fixed MINOR priority that takes all its other behavior
 * from its base class.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

public class Identifier3384873548Event extends EntityAttributeMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MINOR;
    }
}
