/*
 * An entity attribute mapping event that reports a constant MAJOR priority and takes everything
 * else unchanged from its base class.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

public class Basic2998504652Event extends EntityAttributeMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
