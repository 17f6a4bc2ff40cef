/*
 * Reports, at CRITICAL priority, a bidirectional association on an entity attribute whose
 * synchronization methods are incomplete, and names the entity on the other side. The two flags
 * passed to the constructor choose which advice getDescription appends to a shared opening
 * sentence. The resulting template is then filled by one String.format call from the attribute,
 * the owning entity and the other entity class.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;
import io.hypersistence.optimizer.util.StringUtils;

/**
 * {@code BidirectionalSynchronizationEvent} represents an alert related to a bidirectional association
 * missing its synchronization methods.
 *
 */
public class BidirectionalSynchronizationEvent extends EntityAttributeMappingEvent {
    /**
     * The entity class on the other side of the association.
     */
    private Class<?> otherEntityClass;

    /**
     * Flags for which of the add and remove methods is absent; only getDescription reads them.
     */
    private boolean addMethodMissing;
    private boolean removeMethodMissing;

    public BidirectionalSynchronizationEvent(
            Class entityClass,
            String entityAttribute,
            Class<?> otherEntityClass,
            boolean addMethodMissing,
            boolean removeMethodMissing) {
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
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        StringBuilder descriptionBuilder = new StringBuilder(
            "The [%1$s] bidirectional association in the [%2$s] entity requires both ends to be synchronized. "
        );

        // If neither flag is set, nothing is appended, and the description ends after the opening
        // sentence.
        if(addMethodMissing && removeMethodMissing) {
            descriptionBuilder.append("Consider adding the [add%3$s(%4$s %5$s)] and [remove%3$s(%4$s %5$s)] synchronization methods.");
        } else if(addMethodMissing) {
            descriptionBuilder.append("Only the [remove%3$s(%4$s %5$s)] could be found. Consider adding the [add%3$s(%4$s %5$s)]  synchronization method as well.");
        } else if(removeMethodMissing) {
            descriptionBuilder.append("Only the [add%3$s(%4$s %5$s)] could be found. Consider adding the [remove%3$s(%4$s %5$s)]  synchronization method as well.");
        }

        // Positional indexes let each argument appear several times. For an other class with the
        // simple name Comment, %3$s gives Comment, %4$s gives its fully qualified name, and %5$s
        // gives whatever StringUtils.toCamelCase returns for Comment.
        return String.format(
            descriptionBuilder.toString(),
            getEntityAttribute(),
            getEntityClass().getName(),
            otherEntityClass.getSimpleName(),
            otherEntityClass.getName(),
            StringUtils.toCamelCase(otherEntityClass.getSimpleName())
        );
    }
}
