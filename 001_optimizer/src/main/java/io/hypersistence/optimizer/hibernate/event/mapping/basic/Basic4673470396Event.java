/*
 * An abstract entity attribute mapping event fixed at MINOR priority, which concrete subclasses
 * complete by supplying the version column byte count.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

public abstract class Basic4673470396Event extends EntityAttributeMappingEvent {

    /**
     * Each subclass returns a constant here: the two subclasses shown return 8 and 4.
     */
    protected abstract int getVersionColumnByteCount();

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MINOR;
    }
}
