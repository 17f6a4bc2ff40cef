/*
 * Reports hibernate.use_sql_comments as a CRITICAL finding with no state of its own. The
 * constructor passes the fixed property name to the parent. getDescription names it in advice that
 * the comments add network overhead and hurt statement caching.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.logging;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class SqlCommentStatementLoggingEvent extends ConfigurationPropertyEvent {

    public SqlCommentStatementLoggingEvent() {
        super("hibernate.use_sql_comments");
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The property name fills the single %s; the rest of the message is constant.
        return String.format(
            "By enabling the [%s] configuration property, " +
            "Hibernate is going to append an SQL comment to the auto-generated statements. " +
            "You should remove this property since, " +
            "besides increasing the networking overhead, it can also affect " +
            "the effectiveness of the statement caching mechanism.",
            getConfigurationProperty()
        );
    }
}
