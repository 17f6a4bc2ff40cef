/*
 * Flags the hibernate.order_updates property for review at CRITICAL priority, advising the value
 * true so update statements can be reordered. Its only data is the property name passed to the
 * superclass.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.batching;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

/**
 * {@code JdbcBatchOrderUpdatesEvent} signifies that the value of the <strong>hibernate.order_updates</strong>
 * configuration property should be reviewed.
 */
public class JdbcBatchOrderUpdatesEvent extends ConfigurationPropertyEvent {

    public JdbcBatchOrderUpdatesEvent() {
        super("hibernate.order_updates");
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The property name is read back through getConfigurationProperty rather than repeated, so
        // message and constructor agree.
        return String.format(
            "You should consider setting the [%s] configuration property to the value of [true], as Hibernate can then reorder update statements upon flushing the Persistence Context. " +
            "This is especially useful when cascading entity state transitions since, without reordering, the batch must be flushed when switching from one entity to another.",
            getConfigurationProperty());
    }
}
