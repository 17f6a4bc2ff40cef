/*
 * Reports the query plan cache size setting as a CRITICAL finding that carries the default maximum
 * size so the advice can quote it. The constructor picks which property name to pass to the parent
 * by checking the running Hibernate version. getDescription then fills in both the chosen name and
 * the stored size.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.query;

import io.hypersistence.optimizer.hibernate.HibernateVersion;
import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class DefaultQueryPlanCacheMaxSizeEvent extends ConfigurationPropertyEvent {

    private final int defaultQueryPlanCacheMaxSize;

    /**
     * The version check runs once, at construction, so later calls to getConfigurationProperty
     * return the name chosen here.
     */
    public DefaultQueryPlanCacheMaxSizeEvent(int defaultQueryPlanCacheMaxSize) {
        //4.1 and later
        super(HibernateVersion.isCurrentVersionAtLeast(HibernateVersion.ORM_41)
                ? "hibernate.query.plan_cache_max_size"
                //before 4.1
                : "hibernate.query.plan_cache_max_soft_references");
        // The size is stored as given, with no range check; zero or a negative number would be
        // printed unchanged.
        this.defaultQueryPlanCacheMaxSize = defaultQueryPlanCacheMaxSize;
    }

    public int getDefaultQueryPlanCacheMaxSize() {
        return defaultQueryPlanCacheMaxSize;
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // The arguments go in order: first the name, then the size, so a stored size of 2048 reads
        // "default query plan cache size is [2048]".
        return String.format(
            "You should set the [%s] configuration property to a value that allows you to hold " +
            "all JPQL, Criteria API, or SQL queries executed with Hibernate. " +
            "The default query plan cache size is [%d] and might not be enough " +
            "for a non-trivial application.",
            getConfigurationProperty(),
            getDefaultQueryPlanCacheMaxSize()
        );
    }
}
