/*
 * Base for query findings; it keeps the query text from construction, unchanged afterwards, for
 * subclass messages.
 */
package io.hypersistence.optimizer.hibernate.event.query;

import io.hypersistence.optimizer.core.event.AbstractEvent;

public abstract class QueryEvent extends AbstractEvent {

    private final String queryString;

    public QueryEvent(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }
}
