/*
 * Reports an identifier attribute that uses the TABLE generator as an event ranked CRITICAL, and
 * records whether the database supports sequences so the description can suggest an alternative
 * the database allows.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>TableGeneratorEvent</code> - Table generator event
 */
public class TableGeneratorEvent extends EntityAttributeMappingEvent {

    private final boolean sequenceSupport;

    public TableGeneratorEvent(
            Class entityClass,
            String entityAttribute,
            boolean sequenceSupport) {
        super(entityClass, entityAttribute);
        this.sequenceSupport = sequenceSupport;
    }

    /**
     * Checks if the database supports the SEQUENCE identifier generator.
     *
     * @return sequence support flag
     */
    public boolean isSequenceSupport() {
        return sequenceSupport;
    }

    /**
     * Gets the event priority.
     *
     * @return event priority
     */
    @Override
    public Event.Priority getPriority() {
        // Unlike IdentityGeneratorEvent, the rank stays CRITICAL whatever sequenceSupport holds;
        // the flag changes only the advice text.
        return Event.Priority.CRITICAL;
    }

    /**
     * Gets the event description.
     *
     * @return event description
     */
    @Override
    public String getDescription() {

        // The base sentence is formatted first, so only the attribute and class names are
        // substituted and the appended advice stays plain text.
        StringBuilder descriptionBuilder = new StringBuilder(
            String.format(
                "The [%s] identifier attribute in the [%s] entity uses the TABLE strategy, which does not scale very well.",
                getEntityAttribute(),
                getEntityClass().getName()
            )
        );

        // With sequence support the advice is SEQUENCE; without it the fallback is IDENTITY, and
        // the sentence notes that IDENTITY gives up JDBC batch inserts.
        if(sequenceSupport) {
            descriptionBuilder.append(" Consider using the SEQUENCE identifier strategy instead.");
        } else {
            descriptionBuilder.append(
                " Consider using the IDENTITY identifier strategy instead, even if it does not allow JDBC batch inserts."
            );
        }

        return descriptionBuilder.toString();
    }
}
