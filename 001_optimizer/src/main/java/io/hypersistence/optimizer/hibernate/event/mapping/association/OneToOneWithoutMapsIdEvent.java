/*
 * Reports, at CRITICAL priority, a one-to-one association that uses its own foreign key instead of
 * @MapsId. The message names the attribute and the entity.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * A {@code OneToOneWithoutMapsIdEvent} is emitted when a one-to-one association does not use the @MapsId annotation.
 *
 */
public class OneToOneWithoutMapsIdEvent extends EntityAttributeMappingEvent {

    public OneToOneWithoutMapsIdEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The first placeholder takes the attribute name and the second takes the value of
        // getEntityName.
        return String.format(
            "The [%s] one-to-one association in the [%s] entity is using a separate Foreign Key to reference the parent record. " +
            "Consider using @MapsId so that the identifier is shared with the parent row.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
