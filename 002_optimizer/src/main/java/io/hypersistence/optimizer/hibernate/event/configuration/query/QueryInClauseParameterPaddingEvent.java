/*
 * Reports hibernate.query.in_clause_parameter_padding as a MAJOR finding with no state of its own.
 * The constructor passes the fixed property name to the parent. getDescription builds advice to
 * enable padding, so that queries with varying IN list sizes share cached statements.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.query;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class QueryInClauseParameterPaddingEvent extends ConfigurationPropertyEvent {

    public QueryInClauseParameterPaddingEvent() {
        super("hibernate.query.in_clause_parameter_padding");
    }

    @Override
    public Priority getPriority() {
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // The single %s takes the property name; the value true is fixed text.
        return String.format(
            "You should set the [%s] configuration property to the value of [true], " +
            "as Hibernate entity queries can then make better use of " +
            "statement caching and fewer entity queries " +
            "will have to be compiled while varying the number of parameters " +
            "passed to the in query clause.",
            getConfigurationProperty()
        );
    }
}
