/*
 * Reports a query whose result List reached a given size, keeping that size next to the query
 * string and ranking the event CRITICAL.
 */
package io.hypersistence.optimizer.hibernate.event.query;

import io.hypersistence.optimizer.core.event.Event;

/**
 * <code>QueryResultListSizeEvent</code> defines queries returning a large number of results.
 *
 */
public class QueryResultListSizeEvent extends QueryEvent {

	private final int resultListSize;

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
        // The indexed placeholders take the query string first and the size second; e.g. query
        // "from Post" with 5000 rows gives "The [from Post] query returned a List with [5000]
        // entries."
        return String.format(
			"The [%1$s] query returned a List with [%2$d] entries. " +
				"You should avoid fetching large result sets as they can impact both the user experience and resource usage.",
			getQueryString(),
			getResultListSize()
		);
    }
}
