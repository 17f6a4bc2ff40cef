package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <p>
 * A {@code ManyToManyCascadeRemoveEvent} is emitted when a many-to-many association uses <strong>CascadeType.REMOVE</strong>.
 * </p>
 *
 *
 */
public class ManyToManyCascadeRemoveEvent extends EntityAttributeMappingEvent {

    /**
     * Event constructor.
     *
     * @param entityClass     entity class
     * @param entityAttribute entity attribute
     */
    public ManyToManyCascadeRemoveEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    /**
     * Built on every call. The second literal continues the first sentence after its trailing
     * space.
     */
    @Override
    public String getDescription() {
        return String.format(
            "The [%s] many-to-many association in the [%s] entity cascades the REMOVE operation. " +
            "Cascading the REMOVE operation is not needed since the other side is also a parent association.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
