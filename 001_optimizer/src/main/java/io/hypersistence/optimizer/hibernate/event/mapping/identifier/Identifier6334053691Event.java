/*
 * An entity attribute mapping event whose getPriority override always returns CRITICAL, and that
 * method is the only member it defines.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

public class Identifier6334053691Event extends EntityAttributeMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }
}
