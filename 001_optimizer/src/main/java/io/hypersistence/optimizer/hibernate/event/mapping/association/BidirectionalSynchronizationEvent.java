/*
 * Reports, at CRITICAL priority, a bidirectional association that lacks one or both of the add and
 * remove methods that keep its two sides in sync. The constructor records the other entity class
 * and which methods are missing. getDescription builds a format pattern from those two flags and
 * fills it with the attribute, the entity name and details of the other class.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;
import io.hypersistence.optimizer.util.StringUtils;

/**
 * A {@code BidirectionalSynchronizationEvent} is emitted when a bidirectional association
 * does not contain the add or remove methods which synchronize both sides of this relationship.
 *
 */
public class BidirectionalSynchronizationEvent extends EntityAttributeMappingEvent {

    private final Class<?> otherEntityClass;

    /**
     * True when no add method was found; together with removeMethodMissing it selects the
     * suggestion sentence.
     */
    private final boolean addMethodMissing;

    private final boolean removeMethodMissing;

    public BidirectionalSynchronizationEvent(
            Class entityClass,
            String entityAttribute,
            Class<?> otherEntityClass,
            boolean addMethodMissing,
            boolean removeMethodMissing
    ) {
        super(entityClass, entityAttribute);
        this.otherEntityClass = otherEntityClass;
        this.addMethodMissing = addMethodMissing;
        this.removeMethodMissing = removeMethodMissing;
    }

    public Class<?> getOtherEntityClass() {
        return otherEntityClass;
    }

    public boolean isAddMethodMissing() {
        return addMethodMissing;
    }

    public boolean isRemoveMethodMissing() {
        return removeMethodMissing;
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        StringBuilder descriptionBuilder = new StringBuilder(
            "The [%1$s] bidirectional association in the [%2$s] entity requires both ends to be synchronized. "
        );
        // When neither flag is set, only the first sentence is produced.
        if(addMethodMissing && removeMethodMissing) {
            descriptionBuilder.append("Consider adding the [add%3$s(%4$s %5$s)] and [remove%3$s(%4$s %5$s)] synchronization methods.");
        } else if(addMethodMissing) {
            descriptionBuilder.append("Only the [remove%3$s(%4$s %5$s)] could be found. Consider adding the [add%3$s(%4$s %5$s)]  synchronization method as well.");
        } else if(removeMethodMissing) {
            descriptionBuilder.append("Only the [add%3$s(%4$s %5$s)] could be found. Consider adding the [remove%3$s(%4$s %5$s)]  synchronization method as well.");
        }
        // %3$s is the other class's simple name, %4$s its full name and %5$s the simple name after
        // StringUtils.toCamelCase; for other class com.example.Tag, the add method renders as
        // addTag(com.example.Tag x), where x is that camel-cased name.
        return String.format(
            descriptionBuilder.toString(),
            getEntityAttribute(),
            getEntityName(),
            otherEntityClass.getSimpleName(),
            otherEntityClass.getName(),
            StringUtils.toCamelCase(otherEntityClass.getSimpleName())
        );
    }
}
