/*
 * Flags hibernate.jdbc.batch_size for review at CRITICAL priority, asking for a value above 1 so
 * statements run in batches. It has no fields of its own, only the fixed property name given to
 * the superclass.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.batching;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

/**
 * {@code JdbcBatchSizeEvent} signifies that the value of the <strong>hibernate.jdbc.batch_size</strong>
 * configuration property should be reviewed.
 */
public class JdbcBatchSizeEvent extends ConfigurationPropertyEvent {

    public JdbcBatchSizeEvent() {
        super("hibernate.jdbc.batch_size");
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // Only the property name is substituted here; the suggested range of 5 to 30 is fixed
        // text.
        return String.format(
            "If you set the [%s] configuration property to a value greater than 1 (usually between 5 and 30), " +
            "Hibernate can then execute SQL statements in batches, therefore reducing the number of database network roundtrips.",
            getConfigurationProperty());
    }
}
