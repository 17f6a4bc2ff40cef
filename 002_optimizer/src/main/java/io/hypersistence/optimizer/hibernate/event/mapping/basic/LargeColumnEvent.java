/*
 * Reports an entity attribute mapped to a large column type, ranked MAJOR. Besides the class and
 * attribute, it keeps whether the attribute is updatable and whether the entity uses dynamic
 * updates, and getDescription uses these two flags to decide whether to add advice about
 * @DynamicUpdate.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>LargeColumnEvent</code> - Large Column event
 */
public class LargeColumnEvent extends EntityAttributeMappingEvent {

    private final boolean updatable;
    private final boolean dynamicUpdate;

    public LargeColumnEvent(Class entityClass, String entityAttribute, boolean updatable, boolean dynamicUpdate) {
        super(entityClass, entityAttribute);
        this.updatable = updatable;
        this.dynamicUpdate = dynamicUpdate;
    }

    /**
     * Flag indicating if the attribute is updatable.
     *
     * @return updatable flag
     */
    public boolean isUpdatable() {
        return updatable;
    }

    /**
     * Flag indicating if the entity uses dynamic updates.
     * @return DynamicUpdate flag
     */
    public boolean isDynamicUpdate() {
        return dynamicUpdate;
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
        // Each line-ending backslash in this text block suppresses the line break, so the three
        // lines form one paragraph, and the closing quotes on the last content line leave no
        // trailing newline.
        StringBuilder descriptionBuilder = new StringBuilder("""
            The [%s] attribute in the [%s] entity is mapped to a large column type. Consider using either compact types or moving the large columns to separate tables \
            or using multiple entities mapped to the same database table so that you can choose which properties are to be fetched from the database based on the entity type. \
            You should use the @Basic(fetch=LAZY) annotation and activate the bytecode enhancement lazy loading mechanism as, otherwise, the column is fetched eagerly when loading the entity.""");

        // The advice is added only when the column can change and updates are not already dynamic:
        // updatable=true with dynamicUpdate=false appends it, while any other combination leaves
        // the text unchanged.
        if(updatable && !dynamicUpdate) {
            descriptionBuilder.append(
                " You should use the @DynamicUpdate annotation so that the UPDATE statement contains only the columns " +
                "that have been modified by the currently running Persistence Context.");
        }
        // Formatting runs after the append, so the whole built string is the pattern; the appended
        // sentence has no % signs, leaving two placeholders.
        return String.format(
            descriptionBuilder.toString(),
            getEntityAttribute(),
            getEntityClass().getName()
        );
    }
}
