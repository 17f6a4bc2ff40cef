/*
 * Reports an identifier generated after the insert as a MAJOR finding. Its text states that the
 * named strategy prevents JDBC batch inserts, and IdentityGeneratorEvent extends it.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>PostInsertGeneratorEvent</code> occurs when the identifier uses a strategy that evaluates during
 * the post-insert phase of the current executing Persistence Context.
 *
 */
public class PostInsertGeneratorEvent extends EntityAttributeMappingEvent {

    /**
     * The strategy name as given by the caller. It is inserted as-is as the third placeholder and
     * is exposed to subclasses through getIdentifierStrategy.
     */
    private final String identifierStrategy;

    public PostInsertGeneratorEvent(Class entityClass, String entityAttribute, String identifierStrategy) {
        super(entityClass, entityAttribute);
        this.identifierStrategy = identifierStrategy;
    }

    public String getIdentifierStrategy() {
        return identifierStrategy;
    }

    @Override
    public Priority getPriority() {
        // MAJOR here; IdentityGeneratorEvent overrides this with CRITICAL or MINOR.
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // The placeholders take the attribute name, the entity name, then the strategy name; a
        // null strategy is printed as the text null.
        return String.format(
            "The [%s] identifier attribute in the [%s] entity uses the [%s] strategy, which prevents Hibernate from enabling JDBC batch inserts.",
            getEntityAttribute(),
            getEntityName(),
            identifierStrategy
        );
    }
}
