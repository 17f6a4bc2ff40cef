/*
 * Reports a schema generation setting as a BLOCKER finding. Unlike the fixed-name events, the
 * caller supplies both the property name and the value that was found. The constructor passes the
 * name to the parent and keeps the value. getDescription puts both into advice to replace schema
 * management by Hibernate with an incremental migration tool.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.schema;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class SchemaGenerationEvent extends ConfigurationPropertyEvent {

    /**
     * The offending value as seen by the caller, quoted in the description.
     */
    private final String configurationPropertyValue;

    /**
     * Neither argument is checked; a null value would be rendered as "null" by String.format.
     */
    public SchemaGenerationEvent(String configurationProperty, String configurationPropertyValue) {
        super(configurationProperty);
        this.configurationPropertyValue = configurationPropertyValue;
    }

    public String getConfigurationPropertyValue() {
        return configurationPropertyValue;
    }

    @Override
    public Priority getPriority() {
        return Priority.BLOCKER;
    }

    @Override
    public String getDescription() {
        // Argument order matters: the first %s receives the property name and the second the
        // value, so the value create yields "to the value of [create]".
        return String.format(
            "You should not set the [%s] configuration property to the value of [%s], " +
            "as Hibernate will then manage the database schema for you. " +

            "Instead, " +
            "you should use an incremental schema migration tool (e.g., Flyway, Liquibase), " +
            "which allows you to use any database-specific DDL construct. " +
            "By storing the migration scripts in the Version Control System along with the application source code, " +
            "you will always remember why a certain schema change was done.",
            getConfigurationProperty(),
            getConfigurationPropertyValue()
        );
    }
}
