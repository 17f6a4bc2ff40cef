/*
 * Reports a Session that stayed open too long, at CRITICAL priority. The lifetime is stored in
 * nanoseconds and converted to milliseconds for the message.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

import java.util.concurrent.TimeUnit;

public class SessionTimeoutEvent extends SessionEvent {

    private final long sessionTimeNanos;

    public SessionTimeoutEvent(long sessionTimeNanos) {
        this.sessionTimeNanos = sessionTimeNanos;
    }

    public long getSessionTimeNanos() {
        return sessionTimeNanos;
    }

    /**
     * The conversion truncates, so 999,999 ns yields 0 ms and 1,500,000 ns yields 1 ms.
     */
    public long getSessionTimeMillis() {
        return TimeUnit.NANOSECONDS.toMillis(sessionTimeNanos);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        return String.format(
            "The JPA EntityManager or Hibernate Session has run for [%d] ms. " +
            "You should avoid long-running Persistence Contexts as they can impact both the user experience and resource usage.",
            getSessionTimeMillis()
        );
    }
}
