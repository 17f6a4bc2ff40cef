/*
 * Reports a state-transition call on an entity the Session already manages, at MINOR priority. The
 * call's method name is stored here, and the class and identifier are stored in
 * ManagedEntityEvent; all three are placed into the message.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

public class EntityAlreadyManagedEvent extends ManagedEntityEvent {

    private final String entityStateTransitionMethodName;

    public EntityAlreadyManagedEvent(Class entityClass, Object entityIdentifier, String entityStateTransitionMethodName) {
        super(entityClass, entityIdentifier);
        this.entityStateTransitionMethodName = entityStateTransitionMethodName;
    }

    public String getEntityStateTransitionMethodName() {
        return entityStateTransitionMethodName;
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.MINOR;
    }

    @Override
    public String getDescription() {
        // The identifier is formatted with %s, so its toString text appears and a null identifier
        // prints as "null"; the stored method name is inserted as given in third place.
        return String.format(
            "The [%1$s] entity with the identifier value of [%2$s] is already managed by the Hibernate Session, " +
            "so you don't need to call [%3$s] for it.",
            getEntityClass().getName(), getEntityIdentifier(), entityStateTransitionMethodName
        );
    }
}
