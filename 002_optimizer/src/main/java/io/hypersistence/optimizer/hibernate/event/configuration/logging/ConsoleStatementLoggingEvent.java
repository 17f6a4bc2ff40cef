/*
 * Reports hibernate.show_sql as a CRITICAL finding with no state of its own. The constructor
 * passes the fixed property name to the parent. getDescription builds advice to drop the property
 * in favour of the org.hibernate.SQL logger at DEBUG or a DataSource logging framework.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.logging;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class ConsoleStatementLoggingEvent extends ConfigurationPropertyEvent {

    public ConsoleStatementLoggingEvent() {
        super("hibernate.show_sql");
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // Only the property name is substituted; the logger name and level are fixed text.
        return String.format(
            "By enabling the [%s] configuration property, " +
            "SQL statements are going to be printed in the console, " +
            "and that's not a good idea. " +
            "You should remove this property and set the [org.hibernate.SQL] logger on the [DEBUG] level. " +
            "Even better than Hibernate-based logging, " +
            "a JDBC DataSource logging framework (e.g., datasource-proxy) " +
            "is a much more flexible option.",
            getConfigurationProperty()
        );
    }
}
