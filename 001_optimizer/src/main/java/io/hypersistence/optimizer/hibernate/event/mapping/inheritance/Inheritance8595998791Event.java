/*
 * An event built on the entity mapping base whose single override reports MAJOR priority on each
 * call.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.inheritance;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

public class Inheritance8595998791Event extends EntityMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
