/*
 * Suggests, at MAJOR priority, replacing the configured Dialect with one closer to the database
 * server version. One constructor records the database name and its major and minor version; the
 * other leaves those three null. getDescription picks the detailed or the short message depending
 * on whether both version numbers are present.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.dialect;

import io.hypersistence.optimizer.core.event.AbstractEvent;

/**
 * {@code DialectVersionEvent} signifies that you should set the <strong>hibernate.dialect</strong>
 * configuration property to a version that matches the current database server version.
 */
public class DialectVersionEvent extends AbstractEvent {

    private final String currentDialect;

    private final String suggestedDialect;

    private final String databaseName;

    /**
     * Boxed so that null can mean the version is unknown. The five-argument constructor autoboxes
     * its int arguments, so they are never null when that constructor is used.
     */
    private final Integer databaseMajorVersion;

    private final Integer databaseMinorVersion;

    public DialectVersionEvent(String currentDialect, String suggestedDialect, String databaseName, int databaseMajorVersion, int databaseMinorVersion) {
        this.currentDialect = currentDialect;
        this.suggestedDialect = suggestedDialect;
        this.databaseName = databaseName;
        this.databaseMajorVersion = databaseMajorVersion;
        this.databaseMinorVersion = databaseMinorVersion;
    }

    /**
     * Leaves the database details null, which steers getDescription to the message without a
     * server version.
     */
    public DialectVersionEvent(String currentDialect, String suggestedDialect) {
        this.currentDialect = currentDialect;
        this.suggestedDialect = suggestedDialect;
        this.databaseName = null;
        this.databaseMajorVersion = null;
        this.databaseMinorVersion = null;
    }

    public String getCurrentDialect() {
        return currentDialect;
    }

    public String getSuggestedDialect() {
        return suggestedDialect;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public Integer getDatabaseMajorVersion() {
        return databaseMajorVersion;
    }

    public Integer getDatabaseMinorVersion() {
        return databaseMinorVersion;
    }

    @Override
    public Priority getPriority() {
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // With databaseName PostgreSQL, major 12 and minor 1, the detailed text ends with
        // [PostgreSQL 12.1]; the two %d slots take the Integer values directly.
        return databaseMajorVersion != null && databaseMinorVersion != null ?                       
           String.format(
            "Your application is using the [%s] Hibernate-specific Dialect. " +
            "Consider using the [%s] instead, as it's closer to your current database server version [%s %d.%d].",
            currentDialect, suggestedDialect, databaseName, databaseMajorVersion, databaseMinorVersion
           ) :
           String.format(
            "Your application is using the [%s] Hibernate-specific Dialect. " +
            "Consider using the [%s] instead, as it's closer to your current database server version.",
            currentDialect, suggestedDialect
           );
    }
}
