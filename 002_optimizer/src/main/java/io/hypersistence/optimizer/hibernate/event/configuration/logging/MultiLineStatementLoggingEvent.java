/*
 * Reports hibernate.format_sql as a MINOR finding with no state of its own. The constructor passes
 * the fixed property name to the parent, and getDescription names it in advice about multi-line
 * logging.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.logging;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class MultiLineStatementLoggingEvent extends ConfigurationPropertyEvent {

    public MultiLineStatementLoggingEvent() {
        super("hibernate.format_sql");
    }

    @Override
    public Priority getPriority() {
        // The lowest rating among these logging events, because the text advises removal only for
        // log parsers without multi-line support.
        return Priority.MINOR;
    }

    @Override
    public String getDescription() {
        return String.format(
            "By enabling the [%s] configuration property, " +
            "Hibernate is going to format the SQL statement and log it on multiple lines. " +
            "You should consider removing this property " +
            "if you are using a log parser that does not support multiline parsing.",
            getConfigurationProperty()
        );
    }
}
