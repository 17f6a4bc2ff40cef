/*
 * Reports a query whose Iterator result held more elements than a configured limit, at CRITICAL
 * priority. The event stores that limit, not the number of elements actually seen, alongside the
 * query text from QueryEvent.
 */
package io.hypersistence.optimizer.hibernate.event.query;

import io.hypersistence.optimizer.core.event.Event;

public class QueryResultIteratorCountEvent extends QueryEvent {

    private final int maxResultSize;

    public QueryResultIteratorCountEvent(String queryString, int maxResultSize) {
        super(queryString);
        this.maxResultSize = maxResultSize;
    }

    public int getMaxResultSize() {
        return maxResultSize;
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // %2$d takes the int limit; with a limit of 100 the message reads "more elements than the
        // [100] max result size".
        return String.format(
            "The [%1$s] query returned an Iterator which contains more elements than the [%2$d] max result size. " +
            "You should avoid fetching large result sets as they can impact both the user experience and resource usage.",
            getQueryString(), maxResultSize
        );
    }
}
