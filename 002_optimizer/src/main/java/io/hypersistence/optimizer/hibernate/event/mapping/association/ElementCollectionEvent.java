/*
 * Reports, at MAJOR priority, any element collection attribute. Its description says that child
 * elements can only be changed from the parent side after fetching the collection, and it
 * recommends a bidirectional one-to-many association.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * {@code ElementCollectionEvent} represents an alert related to any element collection association.
 *
 */
public class ElementCollectionEvent extends EntityAttributeMappingEvent {

    public ElementCollectionEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Priority getPriority() {
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // The two literals are joined into one template with two %s slots, filled by the attribute
        // name and then by the entity's fully qualified class name.
        return String.format(
            "The [%s] element-collection in the [%s] entity requires all child operations to be executed from the parent side, hence, if you want to add or remove a child element, you always need to fetch the collection. " +
                "Consider using a bidirectional one-to-many association instead which allows you to operate on the @ManyToOne side without having to fetch the collection in the parent entity.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
