/*
 * Reports an identifier attribute that uses a post-insert generation strategy, extending
 * PostInsertGeneratorEvent with a flag telling whether the database supports sequences. The flag
 * drives both the priority and the advice appended to the base sentence, so the same mapping ranks
 * differently depending on the database.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;

/**
 * <code>IdentityGeneratorEvent</code> - Identity generator event
 */
public class IdentityGeneratorEvent extends PostInsertGeneratorEvent {

    private final boolean sequenceSupport;

    public IdentityGeneratorEvent(
            Class entityClass,
            String entityAttribute,
            String identifierStrategy,
            boolean supportsSequences) {
        super(entityClass, entityAttribute, identifierStrategy);
        this.sequenceSupport = supportsSequences;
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
        // This overrides the base MAJOR rank: true gives CRITICAL, since a switch to SEQUENCE is
        // possible, and false gives MINOR.
        return sequenceSupport ? Event.Priority.CRITICAL : Event.Priority.MINOR;
    }

    /**
     * Gets the event description.
     *
     * @return event description
     */
    @Override
    public String getDescription() {

        // This starts from the same sentence PostInsertGeneratorEvent builds, with the strategy
        // read through getIdentifierStrategy, then appends exactly one of two follow-up sentences
        // chosen by sequenceSupport.
        StringBuilder descriptionBuilder = new StringBuilder(
            String.format(
                "The [%s] identifier attribute in the [%s] entity uses the [%s] strategy, which prevents Hibernate from enabling JDBC batch inserts.",
                getEntityAttribute(),
                getEntityClass().getName(),
                getIdentifierStrategy()
            )
        );

        if(sequenceSupport) {
            descriptionBuilder.append(" Consider using the SEQUENCE identifier strategy instead.");
        } else {
            descriptionBuilder.append(
                " Since the database does not support the SEQUENCE identifier strategy, you need " +
                "to use plain JDBC or some other data access framework to batch insert statements."
            );
        }

        return descriptionBuilder.toString();
    }
}
