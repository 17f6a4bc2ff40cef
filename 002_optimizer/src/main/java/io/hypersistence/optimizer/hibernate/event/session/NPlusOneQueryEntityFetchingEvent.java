/*
 * Reports an entity fetched repeatedly within one Session, at CRITICAL priority. It keeps the
 * class and the list of fetched identifiers, and the message reports the list's size as the fetch
 * count.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

import java.util.List;

public class NPlusOneQueryEntityFetchingEvent extends SessionEvent {

    private final Class entityClass;
    private final List<Object> entityIdentifiers;

    public NPlusOneQueryEntityFetchingEvent(Class entityClass, List<Object> entityIdentifiers) {
        this.entityClass = entityClass;
        // The caller's list reference is stored as it is, so later changes to that list change the
        // count reported.
        this.entityIdentifiers = entityIdentifiers;
    }

    public Class getEntityClass() {
        return entityClass;
    }

    public List<Object> getEntityIdentifiers() {
        return entityIdentifiers;
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The count is getEntityIdentifiers().size(); three identifiers give "fetched [3] times",
        // and a null list fails with a NullPointerException here.
        return String.format(
            "The [%1$s] entity has been fetched [%2$d] times during the lifetime of the current Session. " +
            "You should reduce the number of query executions by using the JOIN FETCH clause.",
            getEntityClass().getName(), getEntityIdentifiers().size()
        );
    }
}
