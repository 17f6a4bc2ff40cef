/*
 * Reports, at CRITICAL priority, the child side of a one-to-one association that references its
 * parent through a separate foreign key, and suggests @MapsId so the identifier is shared. The
 * entity class and attribute name are the only state, and getDescription formats them into its
 * message.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * {@code OneToOneWithoutMapsIdEvent} represents an alert related to the one-to-one child-side not making use of @MapsId.
 *
 */
public class OneToOneWithoutMapsIdEvent extends EntityAttributeMappingEvent {

    public OneToOneWithoutMapsIdEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The three literals are joined into one template; the attribute name fills the first slot
        // and the entity's fully qualified class name fills the second.
        return String.format(
            "The [%s] one-to-one association in the [%s] entity " +
                "is using a separate Foreign Key to reference the parent record. " +
                "Consider using @MapsId so that the identifier is shared with the parent row.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
