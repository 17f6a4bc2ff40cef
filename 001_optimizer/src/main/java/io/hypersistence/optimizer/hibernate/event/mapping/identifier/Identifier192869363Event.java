/*
 * Keeps all the behavior of Identifier4313379358Event but changes the reported priority from MAJOR
 * to CRITICAL.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;

public class Identifier192869363Event extends Identifier4313379358Event {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }
}
