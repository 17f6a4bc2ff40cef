/*
 * Reports hibernate.enable_lazy_load_no_trans as a BLOCKER finding that holds no state of its own.
 * The constructor passes the fixed property name to the parent, and getDescription reads that name
 * back to build the advice text.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.fetching;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class TempSessionLazyLoadingEvent extends ConfigurationPropertyEvent {

    public TempSessionLazyLoadingEvent() {
        super("hibernate.enable_lazy_load_no_trans");
    }

    @Override
    public Priority getPriority() {
        return Priority.BLOCKER;
    }

    @Override
    public String getDescription() {
        // The property name is the only format argument, so the text shows whatever name the
        // parent stored.
        return String.format(
            "You should not set the [%s] configuration property to the value of [true], " +
            "as Hibernate will then open a temporary Session and database transaction " +
            "to fetch each individual lazy association " +
            "that was not initialized in the original and now closed Hibernate Session. " +
            "Instead, " +
            "you should always fetch all associations that you need in the same Session " +
            "and in the context of a single database transaction.",
            getConfigurationProperty()
        );
    }
}
