/*
 * Entity-level event, built from the entity class plus counts of its many-to-one and one-to-one
 * associations, that reports at CRITICAL priority that the entity should use @DynamicUpdate. The
 * counts are exposed through getters, but the description formats in only the entity name.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

public class SqlServerForeignKeyLockingEvent extends EntityMappingEvent {

    private final int manyToOneAssociationCount;

    private final int oneToOneAssociationCount;

    public SqlServerForeignKeyLockingEvent(Class entityClass, int manyToOneAssociationCount, int oneToOneAssociationCount) {
        super(entityClass);
        this.manyToOneAssociationCount = manyToOneAssociationCount;
        this.oneToOneAssociationCount = oneToOneAssociationCount;
    }

    public int getManyToOneAssociationCount() {
        return manyToOneAssociationCount;
    }

    public int getOneToOneAssociationCount() {
        return oneToOneAssociationCount;
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The text is fixed apart from the entity name, so the wording is the same whatever the
        // counts are.
        return String.format(
            "The [%s] entity should use the @DynamicUpdate annotation because, " +
            "otherwise, a shared lock is taken on the parent table record since the default UPDATE statement " +
            "includes the many-to-one and one-to-one Foreign Key columns.",
            getEntityName()
        );
    }
}
