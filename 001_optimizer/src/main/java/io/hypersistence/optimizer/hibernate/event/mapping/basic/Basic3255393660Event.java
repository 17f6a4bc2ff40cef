/*
 * An entity attribute mapping event whose priority is fixed at CRITICAL, with all other behavior
 * taken unchanged from its base.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

public class Basic3255393660Event extends EntityAttributeMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }
}
