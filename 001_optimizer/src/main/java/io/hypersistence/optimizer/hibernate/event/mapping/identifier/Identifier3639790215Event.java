/*
 * An entity attribute mapping event with a constant MAJOR priority and no other members of its
 * own.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

public class Identifier3639790215Event extends EntityAttributeMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
