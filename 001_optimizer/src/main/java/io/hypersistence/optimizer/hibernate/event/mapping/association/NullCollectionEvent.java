package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <p>
 * A {@code NullCollectionEvent} is emitted when a one-to-many or many-to-many association does not initialize the collection.
 * Collections should be initialized by default since an empty collection better indicates the absence of child elements,
 * rather than a null collection reference.
 * </p>
 *
 *
 */
public class NullCollectionEvent extends EntityAttributeMappingEvent {

    /**
     * Event constructor.
     *
     * @param entityClass     entity class
     * @param entityAttribute entity attribute
     */
    public NullCollectionEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * MINOR, the lowest priority among these events, since the concern is clarity of state rather
     * than generated SQL.
     */
    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MINOR;
    }

    /**
     * The literals join with no separator, so the space before the join must stay.
     */
    @Override
    public String getDescription() {
        return String.format(
            "The [%s] collection in the [%s] entity is [null] by default. You should always initialize collections since " +
            "an empty collection better indicates the absence of child elements, rather than a null collection reference.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
