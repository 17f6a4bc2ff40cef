/*
 * A JDBC driver event type whose only override returns MAJOR, which fixes the priority for each
 * instance.
 */
package io.hypersistence.optimizer.jdbc.event.batching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.jdbc.event.JdbcDriverEvent;

public class JdbcBatch243537492Event extends JdbcDriverEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
