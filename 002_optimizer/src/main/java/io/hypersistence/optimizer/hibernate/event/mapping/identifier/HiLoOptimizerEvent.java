/*
 * Reports an identifier attribute that uses the hilo optimizer as an event ranked MAJOR, with text
 * recommending the pooled or pooled-lo optimizer strategies instead.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>HiLoOptimizerEvent</code> - HiLo Optimizer event
 */
public class HiLoOptimizerEvent extends EntityAttributeMappingEvent {

    /**
     * Only the entity class and the identifier attribute name are passed on; no optimizer settings
     * are kept by this event.
     */
    public HiLoOptimizerEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * Gets the event priority.
     *
     * @return event priority
     */
    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }

    /**
     * Gets the event description.
     *
     * @return event description
     */
    @Override
    public String getDescription() {
        // The attribute name fills the first placeholder and the entity class's getName result the
        // second; the rest of the message is fixed.
        return String.format(
            "The [%s] identifier attribute in the [%s] entity uses the hilo optimizer strategy, " +
            "which is not interoperable with other systems unaware of this strategy. " +
            "Consider using the pooled or pooled-lo identifier optimizer strategies instead.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
