/*
 * Reports that the Session flushes in AUTO mode, at CRITICAL priority. It builds fixed advice
 * text, then chooses the closing sentence from the running Hibernate version, which is checked
 * once when the event is created.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.HibernateVersion;

public class FlushModeAutoEvent extends SessionEvent {

    /**
     * The check is evaluated once for each instance, when the field is initialised, so
     * getDescription never repeats it.
     */
    private final boolean supportsSessionFactoryFlushMode =
        HibernateVersion.isCurrentVersionAtLeast(HibernateVersion.ORM_52);

    public FlushModeAutoEvent() {}

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        StringBuilder descriptionBuilder = new StringBuilder()
            .append("The Hibernate Session uses the legacy [FlushMode.AUTO] strategy, ")
            .append("that does not guarantee read-your-writes consistency for native SQL queries. ")
            .append("When using the default [FlushMode.AUTO], Hibernate does not flush the Persistence Context prior to executing an SQL query, ")
            .append("so the pending entity changes will not be visible to the query execution. ")
            .append("Consider setting the current Session or Query [flushMode] property to the value of [ALWAYS]");

        // From ORM_52 on, the message also suggests the configuration setting, ending "...value of
        // [always]."; on earlier versions the sentence just closes with ".".
        if(supportsSessionFactoryFlushMode) {
            descriptionBuilder.append(", or add the [org.hibernate.flushMode] Hibernate configuration setting with the value of [always].");
        } else {
            descriptionBuilder.append(".");
        }

        return descriptionBuilder.toString();
    }
}
