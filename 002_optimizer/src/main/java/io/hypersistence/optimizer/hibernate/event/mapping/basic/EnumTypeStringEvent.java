/*
 * Reports an enum attribute stored with EnumType.STRING as a MAJOR event, whose text compares its
 * memory footprint with EnumType.ORDINAL.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>EnumTypeStringEvent</code> - Enum Type String event
 */
public class EnumTypeStringEvent extends EntityAttributeMappingEvent {

    public EnumTypeStringEvent(Class entityClass, String entityAttribute) {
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
        // A single literal with two placeholders, attribute name first and then the class's fully
        // qualified name, so an attribute status on shop.Order yields "The [status] enum attribute
        // in the [shop.Order] entity ...".
        return String.format(
            "The [%s] enum attribute in the [%s] entity uses the EnumType.STRING strategy, which has a bigger memory footprint than EnumType.ORDINAL.",
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
