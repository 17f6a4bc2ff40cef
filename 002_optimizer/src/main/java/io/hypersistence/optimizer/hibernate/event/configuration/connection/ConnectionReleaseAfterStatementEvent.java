/*
 * Reports that connections are released after each statement and names the property that controls
 * this. It picks between two property names and two recommended values by whether HibernateVersion
 * reports the current version as at least ORM_52. The jta flag, fixed at construction, decides the
 * priority (MAJOR for JTA, BLOCKER otherwise) and which of two messages getDescription returns.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.connection;

import io.hypersistence.optimizer.hibernate.HibernateVersion;
import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

/**
 * {@code ConnectionReleaseAfterStatementEvent} signifies that connections are released after every statement
 * and that the connection handling or release mode configuration property should be set to release them
 * after the transaction instead.
 */
public class ConnectionReleaseAfterStatementEvent extends ConfigurationPropertyEvent {

    private final boolean jta;

    public ConnectionReleaseAfterStatementEvent(boolean jta) {
        // The version check runs once here, so the property name stored in the superclass stays
        // the same for this event. handling_mode is used from ORM_52 on, and release_mode before
        // it.
        super (
            HibernateVersion.isCurrentVersionAtLeast(HibernateVersion.ORM_52) ?
            "hibernate.connection.handling_mode" :
            "hibernate.connection.release_mode"
        );
        this.jta = jta;
    }

    public boolean isJta() {
        return jta;
    }

    @Override
    public Priority getPriority() {
        return jta ? Priority.MAJOR : Priority.BLOCKER;
    }

    @Override
    public String getDescription() {
        // Each branch repeats the same version check to pick the value:
        // delayed_acquisition_and_release_after_transaction goes with handling_mode, and
        // after_transaction goes with release_mode, so the recommended value matches the property
        // name.
        if(jta) {
            return String.format(
                "By default, when using JTA transactions, connections are released after every statement execution. " +
                "If the underlying JTA transaction manager works well if the connection is released only after the transaction is committed or rolled back, " +
                "then you should set the [%s] configuration property to the value of [%s].",
                getConfigurationProperty(),
                HibernateVersion.isCurrentVersionAtLeast(HibernateVersion.ORM_52) ?
                "delayed_acquisition_and_release_after_transaction" :
                "after_transaction"
            );
        }
        return String.format(
            "The AFTER_STATEMENT ConnectionReleaseMode should never be used with RESOURCE_LOCAL transactions. " +
            "Not only that it affects performance, but it can also lead to connections being released prior to committing them. " +
            "For this reason, you should set the [%s] configuration property to the value of [%s]",
            getConfigurationProperty(),
            HibernateVersion.isCurrentVersionAtLeast(HibernateVersion.ORM_52) ?
            "delayed_acquisition_and_release_after_transaction" :
            "after_transaction"
        );
    }
}
