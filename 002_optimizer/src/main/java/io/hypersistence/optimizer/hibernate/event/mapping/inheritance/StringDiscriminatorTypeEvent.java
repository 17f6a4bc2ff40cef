/*
 * Reports an entity whose inheritance discriminator is mapped as a string column, at MAJOR
 * priority. The class is handed to EntityMappingEvent and read back through getEntityClass to name
 * the entity in the message.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.inheritance;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

public class StringDiscriminatorTypeEvent extends EntityMappingEvent {

    public StringDiscriminatorTypeEvent(Class entityClass) {
        super(entityClass);
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // The message uses the class's fully qualified name, because getName is called rather than
        // getSimpleName.
        return String.format(
            "The [%s] entity uses a DiscriminatorType.STRING column. " +
            "Consider using DiscriminatorType.INTEGER as it's more compact.",
            getEntityClass().getName()
        );
    }
}
