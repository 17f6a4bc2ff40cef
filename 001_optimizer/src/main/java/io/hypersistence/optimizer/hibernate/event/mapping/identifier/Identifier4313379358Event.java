/*
 * An entity attribute mapping event fixed at MAJOR priority, which Identifier192869363Event
 * extends and overrides to CRITICAL.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

public class Identifier4313379358Event extends EntityAttributeMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
