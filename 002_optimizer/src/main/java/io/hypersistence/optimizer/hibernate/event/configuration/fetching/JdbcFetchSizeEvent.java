/*
 * Reports the hibernate.jdbc.fetch_size setting as a CRITICAL finding. The finding carries the
 * fetch size that was seen and one of two recommended strategies. The constructor passes the fixed
 * property name to the parent and stores both values. getDescription then switches on the strategy
 * to build the advice text, filling in the property name and, for the increase case, the current
 * fetch size.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.fetching;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class JdbcFetchSizeEvent extends ConfigurationPropertyEvent {

    /**
     * Selects which advice getDescription returns: remove the property, or raise its value above
     * the stored size.
     */
    public enum JdbcFetchSizeOptimalStrategy {
        USE_DEFAULT_FETCH_SIZE,
        INCREASE_DEFAULT_FETCH_SIZE
    }

    private final int fetchSize;

    private final JdbcFetchSizeOptimalStrategy optimalStrategy;

    public JdbcFetchSizeEvent(int fetchSize, JdbcFetchSizeOptimalStrategy optimalStrategy) {
        super("hibernate.jdbc.fetch_size");
        this.fetchSize = fetchSize;
        this.optimalStrategy = optimalStrategy;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public JdbcFetchSizeOptimalStrategy getOptimalStrategy() {
        return optimalStrategy;
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // A null strategy makes this switch throw NullPointerException before any case or the
        // default is reached.
        switch (optimalStrategy) {
            case USE_DEFAULT_FETCH_SIZE:
                return String.format(
                    "If you set the [%s] configuration property, " +
                    "then Hibernate might use multiple database network roundtrips to fetch a JDBC ResultSet " +
                    "and transform it into a List of entities, DTOs or scalar types. Therefore, " +
                    "you should remove this configuration property.",
                    getConfigurationProperty()
                );
            // The stored size is shown in the text; a fetch size of 10 gives "the current value of
            // [10]".
            case INCREASE_DEFAULT_FETCH_SIZE:
                return String.format(
                    "If you set the [%s] configuration property to a value greater than the current value of [%d], " +
                    "then Hibernate will use fewer database network roundtrips to fetch a JDBC ResultSet " +
                    "and transform it to a List of entities, DTOs or scalar types.",
                    getConfigurationProperty(),
                    getFetchSize()
                );
            // A constant added to the enum without its own case here lands in this branch and
            // throws.
            default:
                throw new UnsupportedOperationException(
                    "The " + optimalStrategy + " is not supported!"
                );
        }
    }
}
