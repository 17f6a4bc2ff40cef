/*
 * Reports hibernate.query.fail_on_pagination_over_collection_fetch as a CRITICAL finding with no
 * state of its own. The constructor passes the fixed property name to the parent, and
 * getDescription names it in advice to enable the property.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.query;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class QueryPaginationCollectionFetchingEvent extends ConfigurationPropertyEvent {

    public QueryPaginationCollectionFetchingEvent() {
        super("hibernate.query.fail_on_pagination_over_collection_fetch");
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // Only the property name is substituted into this constant message.
        return String.format(
            "You should set the [%s] configuration property to the value of [true], " +
            "as Hibernate can then prevent in-memory pagination " +
            "when join fetching a child entity collection.",
            getConfigurationProperty()
        );
    }
}
