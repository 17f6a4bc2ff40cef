/*
 * Flags hibernate.jdbc.batch_versioned_data for review at CRITICAL priority. It may also carry a
 * current and a suggested Dialect name. When both are present, getDescription adds advice to
 * upgrade the Dialect; otherwise it gives only the advice to set the property to true.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.batching;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

/**
 * {@code JdbcBatchVersionedEntitiesEvent} signifies that the value of the <strong>hibernate.jdbc.batch_versioned_data</strong>
 * configuration property should be reviewed.
 */
public class JdbcBatchVersionedEntitiesEvent extends ConfigurationPropertyEvent {

    /**
     * Dialect currently in use; null when built with the no-argument constructor.
     */
    private final String currentDialect;

    private final String suggestedDialect;

    public JdbcBatchVersionedEntitiesEvent() {
        // Delegating with two nulls makes getDescription fall back to the message that covers only
        // the property.
        this(null, null);
    }

    public JdbcBatchVersionedEntitiesEvent(String currentDialect, String suggestedDialect) {
        super("hibernate.jdbc.batch_versioned_data");
        this.currentDialect = currentDialect;
        this.suggestedDialect = suggestedDialect;
    }

    public String getCurrentDialect() {
        return currentDialect;
    }

    public String getSuggestedDialect() {
        return suggestedDialect;
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // Both names must be non-null for the upgrade text. If only one is set, for example
        // currentDialect given and suggestedDialect null, the shorter message is used.
        if(currentDialect != null && suggestedDialect != null) {
            return String.format(
                "You should consider setting the [%s] configuration property to the value of [true] as well as upgrading the Dialect from [%s] to [%s] or later, " +
                "as Hibernate can then batch updates and deletes for entities that have a @Version property. Otherwise, JDBC batch updates and deletes are disabled for the versioned entities.",
                getConfigurationProperty(), getCurrentDialect(), getSuggestedDialect());
        }
        return String.format(
            "You should consider setting the [%s] configuration property to the value of [true], " +
            "as Hibernate can then batch updates and deletes for entities that have a @Version property. Otherwise, JDBC batch updates and deletes are disabled for the versioned entities.",
            getConfigurationProperty());
    }
}
