/*
 * An entity mapping event whose only override returns MAJOR, so each instance carries the same
 * priority level.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.equality;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

public class Entity8335353652Event extends EntityMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
