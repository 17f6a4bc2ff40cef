package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>AbstractVersionColumnSizeEvent</code> - Abstract @Version column size event
 */
public abstract class  AbstractVersionColumnSizeEvent extends EntityAttributeMappingEvent {

    /**
     * The constructor is package-private, so only subclasses in this package can extend this
     * class.
     */
    AbstractVersionColumnSizeEvent(
            Class entityClass,
            String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * Gets the @Version byte count.
     *
     * @return @Version byte count
     */
    protected abstract int getVersionColumnByteCount();

    /**
     * Gets the event priority.
     *
     * @return event priority
     */
    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MINOR;
    }

    /**
     * Gets the event description.
     *
     * @return event description
     */
    @Override
    public String getDescription() {
        // The third %s receives the int from getVersionColumnByteCount(). A subclass returning
        // Integer.BYTES produces "4-byte numeric column", and one returning Long.BYTES produces
        // "8-byte numeric column".
        return String.format(
                "The [%s] attribute in the [%s] entity is mapped to a %s-byte numeric column. " +
                        "If the entity is rarely changed, consider using a more compact integer column type (e.g., smallint).",
                getEntityAttribute(),
                getEntityClass().getName(),
                getVersionColumnByteCount()
        );
    }
}
