/*
 * An entity attribute mapping event whose getPriority override returns MAJOR for every instance,
 * with everything else taken from its base.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

public class Basic7290321656Event extends EntityAttributeMappingEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
