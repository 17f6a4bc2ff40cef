/*
 * Reports hibernate.criteria.literal_handling_mode as a MAJOR finding with no state of its own.
 * The constructor passes the fixed property name to the parent. getDescription builds advice to
 * set it to BIND, so that Criteria literals become bind parameters and execution plans can be
 * reused.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.query;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class CriteriaQueryLiteralHandlingModeEvent extends ConfigurationPropertyEvent {

    public CriteriaQueryLiteralHandlingModeEvent() {
        super("hibernate.criteria.literal_handling_mode");
    }

    @Override
    public Priority getPriority() {
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // Only the property name is substituted; the recommended value BIND is part of the fixed
        // text.
        return String.format(
            "You should set the [%s] configuration property to the value of [BIND], " +
            "as Hibernate can then use bind parameter values " +
            "instead of inlining the literal value. " +
            "This strategy gives you a better chance to reuse an already generated SQL execution plan " +
            "when varying the literal value.",
            getConfigurationProperty()
        );
    }
}
