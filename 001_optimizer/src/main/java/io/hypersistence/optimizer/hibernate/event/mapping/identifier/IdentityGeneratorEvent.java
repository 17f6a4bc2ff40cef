/*
 * Refines the post-insert identifier finding for the IDENTITY strategy. A flag recording whether
 * the database supports sequences sets both the priority and which advice is added after the
 * shared batch insert warning.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;

/**
 * <code>IdentityGeneratorEvent</code> occurs when the identifier uses the
 * IDENTITY strategy.
 *
 */
public class IdentityGeneratorEvent extends PostInsertGeneratorEvent {

    /**
     * Decides both the priority level and which closing sentence the description gets.
     */
    private final boolean sequenceSupport;

    public IdentityGeneratorEvent(Class entityClass, String entityAttribute, String identifierStrategy, boolean supportsSequences) {
        super(entityClass, entityAttribute, identifierStrategy);
        this.sequenceSupport = supportsSequences;
    }

    public boolean isSequenceSupport() {
        return sequenceSupport;
    }

    @Override
    public Priority getPriority() {
        // The priority depends on the flag: supportsSequences=true gives CRITICAL because a
        // SEQUENCE switch is available, and false gives MINOR.
        return sequenceSupport ? Priority.CRITICAL : Priority.MINOR;
    }

    @Override
    public String getDescription() {
        // The strategy name comes from the parent's getter. The base sentence is formatted before
        // anything is appended, so the advice added below is plain text and is never treated as a
        // template.
        StringBuilder descriptionBuilder = new StringBuilder(String.format(
            "The [%s] identifier attribute in the [%s] entity uses the [%s] strategy, which prevents Hibernate from enabling JDBC batch inserts.",
            getEntityAttribute(),
            getEntityName(),
            getIdentifierStrategy()
        ));

        // Exactly one of the two closing sentences is added, chosen by sequenceSupport.
        if ( sequenceSupport ) {
            descriptionBuilder.append(" Consider using the SEQUENCE identifier strategy instead.");
        } else {
            descriptionBuilder.append(" Since the database does not support the SEQUENCE identifier strategy, you need to use plain JDBC or some other data access framework to batch insert statements.");
        }

        return descriptionBuilder.toString();
    }
}
