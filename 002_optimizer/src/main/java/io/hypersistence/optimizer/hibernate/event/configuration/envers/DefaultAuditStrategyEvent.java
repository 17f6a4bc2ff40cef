/*
 * Recommends, at MAJOR priority, changing the Envers org.hibernate.envers.audit_strategy property
 * from the strategy class in use to a suggested one. The caller supplies both class names, which
 * are held as given. getDescription combines them with the property name into one sentence.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.envers;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

/**
 * {@code DefaultAuditStrategyEvent} signifies that you should review the <strong>org.hibernate.envers.audit_strategy</strong>
 * configuration property.
 */
public class DefaultAuditStrategyEvent extends ConfigurationPropertyEvent {

    private final String currentAuditStrategyClass;
    private final String suggestedAuditStrategyClass;

    public DefaultAuditStrategyEvent(String currentAuditStrategyClass, String suggestedAuditStrategyClass) {
        super("org.hibernate.envers.audit_strategy");
        this.currentAuditStrategyClass = currentAuditStrategyClass;
        this.suggestedAuditStrategyClass = suggestedAuditStrategyClass;
    }

    public String getCurrentAuditStrategyClass() {
        return currentAuditStrategyClass;
    }

    public String getSuggestedAuditStrategyClass() {
        return suggestedAuditStrategyClass;
    }

    @Override
    public Priority getPriority() {
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // Argument order matters here: the current class fills the first slot, the property name
        // the second and the suggested class the third, giving "using the [A] ... setting the
        // [org.hibernate.envers.audit_strategy] configuration property to the value of [B]".
        return
        String.format(
            "Your application is using the [%s] Hibernate Envers strategy. " +
            "Consider setting the [%s] configuration property to the value of [%s] instead, " +
            "as it can generate more efficient audit log queries.",
            currentAuditStrategyClass, getConfigurationProperty(), suggestedAuditStrategyClass
        );
    }
}
