/*
 * Reports a query that ran too long, at CRITICAL priority. The duration is stored in nanoseconds
 * and shown in milliseconds, and the stored query text is left out of the message.
 */
package io.hypersistence.optimizer.hibernate.event.query;

import io.hypersistence.optimizer.core.event.Event;

import java.util.concurrent.TimeUnit;

public class QueryTimeoutEvent extends QueryEvent {

    private final long queryTimeNanos;

    public QueryTimeoutEvent(String queryString, long queryTimeNanos) {
        super(queryString);
        this.queryTimeNanos = queryTimeNanos;
    }

    public long getQueryTimeNanos() {
        return queryTimeNanos;
    }

    /**
     * toMillis truncates rather than rounds, so 1,999,999 ns gives 1 ms and anything under
     * 1,000,000 ns gives 0.
     */
    public long getQueryTimeMillis() {
        return TimeUnit.NANOSECONDS.toMillis(queryTimeNanos);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The message shows only the converted milliseconds and not the query string.
        return String.format(
            "The JPA or Hibernate query has run for [%d] ms. " +
            "You should avoid long-running queries as they can impact both the user experience and resource usage.",
            getQueryTimeMillis()
        );
    }
}
