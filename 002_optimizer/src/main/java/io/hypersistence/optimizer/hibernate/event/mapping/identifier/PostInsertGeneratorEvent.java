package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>PostInsertGeneratorEvent</code> - PostInsert generator event
 */
public class PostInsertGeneratorEvent extends EntityAttributeMappingEvent {

    private final String identifierStrategy;

    public PostInsertGeneratorEvent(
            Class entityClass,
            String entityAttribute,
            String identifierStrategy) {
        super(entityClass, entityAttribute);
        // The strategy name appears verbatim in brackets in the description. A null value prints
        // as "null".
        this.identifierStrategy = identifierStrategy;
    }

    /**
     * Gets the identifier strategy name.
     *
     * @return identifier strategy name
     */
    public String getIdentifierStrategy() {
        return identifierStrategy;
    }

    /**
     * Gets the event priority.
     *
     * @return event priority
     */
    @Override
    public Event.Priority getPriority() {
        // IdentityGeneratorEvent overrides this priority and the description, so changes here do
        // not reach that subclass.
        return Event.Priority.MAJOR;
    }

    /**
     * Gets the event description.
     *
     * @return event description
     */
    @Override
    public String getDescription() {
        // There are three placeholders, filled in order: attribute name, entity class name, then
        // identifier strategy.
        return String.format(
            "The [%s] identifier attribute in the [%s] entity uses the [%s] strategy, which prevents Hibernate " +
            "from enabling JDBC batch inserts.",
            getEntityAttribute(),
            getEntityClass().getName(),
            identifierStrategy
        );
    }
}
