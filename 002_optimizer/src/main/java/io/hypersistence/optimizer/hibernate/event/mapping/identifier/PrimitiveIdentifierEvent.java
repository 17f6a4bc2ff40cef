/*
 * Reports an identifier attribute declared with a primitive type as an event ranked MINOR, keeping
 * that primitive class so the description can name both it and its wrapper type.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;
import io.hypersistence.optimizer.util.ReflectionUtils;

/**
 * <code>PrimitiveIdentifierEvent</code> - Primitive Identifier Attribute event
 */
public class PrimitiveIdentifierEvent extends EntityAttributeMappingEvent {

    /**
     * Assigned once in the constructor, then read by getIdentifierClass and getDescription.
     */
    private Class identifierClass;

    public PrimitiveIdentifierEvent(
            Class entityClass,
            String entityAttribute,
            Class identifierClass) {
        super(entityClass, entityAttribute);
        this.identifierClass = identifierClass;
    }

    /**
     * Gets the identifier attribute class.
     *
     * @return identifier attribute class
     */
    public Class getIdentifierClass() {
        return identifierClass;
    }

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
        // The third placeholder uses getSimpleName, so long.class gives long, while the fourth
        // uses the fully qualified name of the class ReflectionUtils.getWrapperClass returns for
        // identifierClass.
        return String.format(
            "The [%s] identifier attribute in the [%s] entity uses a primitive type [%s]. Consider using a Wrapper instead [%s].",
            getEntityAttribute(),
            getEntityClass().getName(),
            identifierClass.getSimpleName(),
            ReflectionUtils.getWrapperClass(identifierClass).getName()
        );
    }
}
