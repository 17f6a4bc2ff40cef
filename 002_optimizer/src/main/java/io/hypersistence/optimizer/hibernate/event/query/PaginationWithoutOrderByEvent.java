/*
 * Reports a query that is paginated but has no ORDER BY clause, at CRITICAL priority. The query
 * text is kept by QueryEvent and embedded in the message.
 */
package io.hypersistence.optimizer.hibernate.event.query;

import io.hypersistence.optimizer.core.event.Event;

public class PaginationWithoutOrderByEvent extends QueryEvent {

    public PaginationWithoutOrderByEvent(String queryString) {
        super(queryString);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // %1$s is the first argument by position, so the query text is inserted as given; a null
        // query string prints as "null".
        return String.format(
            "The [%1$s] query uses pagination without an ORDER BY clause. " +
            "Therefore, the result is not deterministic since SQL does not guarantee any particular ordering unless an ORDER BY clause is being used.",
            getQueryString()
        );
    }
}
