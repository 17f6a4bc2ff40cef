/*
 * An entity attribute mapping event type whose single override fixes its priority at MAJOR for
 * every instance.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association.fetching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

public class Fetching2932477991Event extends EntityAttributeMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
