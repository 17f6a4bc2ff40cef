package io.hypersistence.optimizer.hibernate.event.mapping.equality;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

/**
 * <code>EqualsHashCodeEvent</code> - Equals/HashCode event
 */
public class EqualsHashCodeEvent extends EntityMappingEvent {

    private final String entityStateTransitionMethodName;

    /**
     * The method name is used only inside the description text. It is not validated.
     */
    public EqualsHashCodeEvent(Class entityClass, String entityStateTransitionMethodName) {
        super(entityClass);
        this.entityStateTransitionMethodName = entityStateTransitionMethodName;
    }

    /**
     * Gets the entity state transition method name.
     *
     * @return entity state transition method name
     */
    public String getEntityStateTransitionMethodName() {
        return entityStateTransitionMethodName;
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
        // The explicit indexes %1$s and %2$s bind each argument by position. A null method name
        // prints as "null" rather than throwing.
        return String.format(
            "The [%1$s] entity class does not define proper equals and hashCode method implementations. " +
            "For instance, if you add this entity to a [java.util.HashSet], " +
            "after calling [%2$s] on the entity, you won't be able to find it using the [contains] [java.util.Collection] method.",
            getEntityClass().getName(),
            entityStateTransitionMethodName
        );
    }
}
