/*
 * A JDBC driver event whose priority is fixed at CRITICAL, with everything else taken from the
 * driver event base.
 */
package io.hypersistence.optimizer.jdbc.event.caching;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.jdbc.event.JdbcDriverEvent;

public class JdbcCache8914970511Event extends JdbcDriverEvent {

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }
}
