/*
 * Flags the hibernate.order_inserts property for review at CRITICAL priority, with advice to set
 * it to true. The event holds no state of its own beyond the property name handed to the
 * superclass.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.batching;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

/**
 * {@code JdbcBatchOrderInsertsEvent} signifies that the value of the <strong>hibernate.order_inserts</strong>
 * configuration property should be reviewed.
 */
public class JdbcBatchOrderInsertsEvent extends ConfigurationPropertyEvent {

    public JdbcBatchOrderInsertsEvent() {
        super("hibernate.order_inserts");
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The %s slot is filled from getConfigurationProperty, so the text names whatever property
        // the constructor passed up.
        return String.format(
            "You should consider setting the [%s] configuration property to the value of [true], as Hibernate can then reorder insert statements upon flushing the Persistence Context. " +
            "This is especially useful when cascading entity state transitions since, without reordering, the batch must be flushed when switching from one entity to another.",
            getConfigurationProperty());
    }
}
