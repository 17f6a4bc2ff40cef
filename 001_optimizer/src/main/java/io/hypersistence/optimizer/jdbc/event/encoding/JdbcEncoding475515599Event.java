/*
 * A JDBC driver event that reports a constant MAJOR priority and takes all other behavior from its
 * base.
 */
package io.hypersistence.optimizer.jdbc.event.encoding;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.jdbc.event.JdbcDriverEvent;

public class JdbcEncoding475515599Event extends JdbcDriverEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }
}
