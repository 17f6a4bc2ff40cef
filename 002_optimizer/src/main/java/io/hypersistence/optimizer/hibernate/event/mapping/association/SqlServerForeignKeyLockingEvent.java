/*
 * Reports, at CRITICAL priority, an entity whose default UPDATE includes its foreign key columns,
 * and advises @DynamicUpdate to avoid a shared lock on the parent row. It extends the entity-level
 * base rather than the attribute-level one, so it names only the entity class. The many-to-one and
 * one-to-one association counts passed to the constructor are exposed through getters, but
 * getDescription does not use them.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;

/**
 * {@code SqlServerForeignKeyLockingEvent} represents an alert related to the SQL Server Foreign Key locking.
 *
 */
public class SqlServerForeignKeyLockingEvent extends EntityMappingEvent {
    /**
     * The many-to-one association count
     */
    private final int manyToOneAssociationCount;

    /**
     * The one-to-one association count
     */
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
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The single %s slot takes the entity's fully qualified class name.
        return String.format(
            "The [%s] entity should use the @DynamicUpdate annotation because, otherwise, a shared lock is taken on the parent table record " +
            "since the default UPDATE statement includes the many-to-one and one-to-one Foreign Key columns.",
            getEntityClass().getName()
        );
    }
}
