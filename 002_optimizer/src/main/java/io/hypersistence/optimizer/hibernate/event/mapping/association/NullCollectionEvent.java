/*
 * Reports, at MINOR priority, a collection attribute that is null by default, and advises
 * initializing it so that an empty collection signals no children. Only the entity class and
 * attribute name are stored, through the base constructor.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * {@code NullCollectionEvent} represents an alert related to a collection being left null by default.
 *
 */
public class NullCollectionEvent extends EntityAttributeMappingEvent {

    public NullCollectionEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Priority getPriority() {
        return Priority.MINOR;
    }

    @Override
    public String getDescription() {
        // The two literals form one template; its slots take the attribute name and then the
        // entity's fully qualified class name.
        return String.format(
            "The [%s] collection in the [%s] entity is [null] by default. You should always initialize collections " +
            "since an empty collection better indicates the absence of child elements, rather than a null collection reference.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
