/*
 * An event built on the entity mapping base whose priority stays at CRITICAL for every instance.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.inheritance;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

public class Inheritance4741729644Event extends EntityMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }
}
