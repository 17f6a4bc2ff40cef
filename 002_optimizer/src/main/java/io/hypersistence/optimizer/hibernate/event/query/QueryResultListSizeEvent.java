/*
 * Reports a query whose List result has a given number of entries, at CRITICAL priority. The event
 * stores that count with the query text from QueryEvent and puts both into the message.
 */
package io.hypersistence.optimizer.hibernate.event.query;

import io.hypersistence.optimizer.core.event.Event;

public class QueryResultListSizeEvent extends QueryEvent {

    private int resultListSize;

    public QueryResultListSizeEvent(String queryString, int resultListSize) {
        super(queryString);
        this.resultListSize = resultListSize;
    }

    public int getResultListSize() {
        return resultListSize;
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The count comes from getResultListSize, so a subclass that overrides that getter changes
        // the number shown here.
        return String.format(
            "The [%1$s] query returned a List with [%2$d] entries. " +
            "You should avoid fetching large result sets as they can impact both the user experience and resource usage.",
            getQueryString(),
            getResultListSize()
        );
    }
}
