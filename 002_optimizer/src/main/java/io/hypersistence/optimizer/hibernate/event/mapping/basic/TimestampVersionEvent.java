/*
 * Reports an entity attribute whose version is mapped to a timestamp column as an event ranked
 * CRITICAL, with text recommending an integer-based column for concurrency control.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>TimestampVersionEvent</code> - Timestamp @Version event
 */
public class TimestampVersionEvent extends EntityAttributeMappingEvent {

    public TimestampVersionEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * Gets the event priority.
     *
     * @return event priority
     */
    @Override
    public Event.Priority getPriority() {
        // This rank is higher than the MINOR rank that AbstractVersionColumnSizeEvent gives.
        return Event.Priority.CRITICAL;
    }

    /**
     * Gets the event description.
     *
     * @return event description
     */
    @Override
    public String getDescription() {
        // The two placeholders receive the attribute name and then the fully qualified entity
        // class name; the rest of the message is fixed text.
        return String.format(
                "The [%s] attribute in the [%s] entity is mapped to a timestamp column. " +
                        "Physical clocks are not reliable for concurrency control (e.g., NTP, leap seconds, timestamp granularity). " +
                        "Consider using an integer-based column instead.",
                getEntityAttribute(),
                getEntityClass().getName()
        );
    }
}
