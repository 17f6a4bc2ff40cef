/*
 * Reports a slow Session flush, at CRITICAL priority. The flush time is stored in nanoseconds and
 * shown in milliseconds in the message.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

import java.util.concurrent.TimeUnit;

public class SessionFlushTimeoutEvent extends SessionEvent {

    private final long flushTimeNanos;

    public SessionFlushTimeoutEvent(long flushTimeNanos) {
        this.flushTimeNanos = flushTimeNanos;
    }

    public long getFlushTimeNanos() {
        return flushTimeNanos;
    }

    /**
     * toMillis truncates toward zero; 2,500,000 ns gives 2 ms, and flushes shorter than 1 ms
     * report 0.
     */
    public long getFlushTimeMillis() {
        return TimeUnit.NANOSECONDS.toMillis(flushTimeNanos);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The message takes the converted milliseconds from getFlushTimeMillis, not the raw
        // nanosecond value.
        return String.format(
            "Flushing the JPA EntityManager or Hibernate Session took [%d] ms. " +
            "The flush execution time impacts the overall transaction response time, so make sure that the current JPA EntityManager or Hibernate Session " +
            "doesn't contain a very large number of entities.",
            getFlushTimeMillis()
        );
    }
}
