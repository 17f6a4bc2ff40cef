/*
 * Reports a query that uses DISTINCT only to deduplicate entities, at CRITICAL priority. The
 * message tells how to keep DISTINCT out of the generated SQL, and the query text comes from
 * QueryEvent.
 */
package io.hypersistence.optimizer.hibernate.event.query;

import io.hypersistence.optimizer.core.event.Event;

public class PassDistinctThroughEvent extends QueryEvent {

    public PassDistinctThroughEvent(String queryString) {
        super(queryString);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The three string pieces are joined at compile time into one format string, and the query
        // text is its only argument.
        return String.format(
            "The [%1$s] query uses DISTINCT to deduplicate the returned entities. " +
            "However, without setting the [hibernate.query.passDistinctThrough] JPA query hint to [false], " +
            "the underlying SQL statement will also contain DISTINCT, which will incur extra sorting and duplication removal execution stages.",
            getQueryString()
        );
    }
}
