/*
 * Checks a Hibernate 3.6 session factory's settings, properties and live JDBC connection, and
 * reports configuration findings by sending events. scan() hands each check to the inherited
 * executor as its own Action, and each action inspects one area and calls sender.send for every
 * finding. Some facts need a database connection: a dialect suggested from the connection, a
 * DatabaseInfo with driver properties, and the driver's default fetch size. These are gathered
 * once, when the scanner is constructed, into a DatabaseMetadataContext that all actions share.
 * Any of these facts can be null when its probe failed, so each check that uses them tests for
 * null first and stays silent otherwise.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchOrderInsertsEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchOrderUpdatesEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchSizeEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchVersionedEntitiesEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.connection.ConnectionReleaseAfterStatementEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.connection.DataSourceConnectionProviderEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.connection.DriverManagerConnectionProviderEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.dialect.DialectVersionEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.envers.DefaultAuditStrategyEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.fetching.JdbcFetchSizeEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.identifier.PooledSequenceOptimizerEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.ConsoleStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.MultiLineStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.SqlCommentStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.query.DefaultQueryPlanCacheMaxSizeEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.schema.SchemaGenerationEvent;
import io.hypersistence.optimizer.jdbc.event.batching.JdbcBatchToBulkInsertEvent;
import io.hypersistence.optimizer.jdbc.event.caching.JdbcStatementCacheSizeEvent;
import io.hypersistence.optimizer.jdbc.event.encoding.SqlServerSendStringParametersAsUnicodeEvent;
import io.hypersistence.optimizer.util.DatabaseInfo;
import io.hypersistence.optimizer.util.DatabaseType;
import io.hypersistence.optimizer.util.LogUtils;
import io.hypersistence.optimizer.util.ReflectionUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.ConnectionReleaseMode;
import org.hibernate.Session;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.DatasourceConnectionProvider;
import org.hibernate.connection.DriverManagerConnectionProvider;
import org.hibernate.connection.UserSuppliedConnectionProvider;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.resolver.DialectFactory;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.event.EventListeners;
import org.hibernate.jdbc.Work;
import org.hibernate.jdbc.util.SQLStatementLogger;

/**
 * <code>Hibernate36ConfigurationScanner</code> - Hibernate 3.6 configuration scanner
 */
public final class Hibernate36ConfigurationScanner extends AbstractHibernate36Scanner {

    /**
     * Java runs this initializer after the superclass constructor returns, so getSessionFactory()
     * must already work by then. It opens a temporary session, so constructing the scanner touches
     * the database once, and every later action reads this same snapshot.
     */
    private final DatabaseMetadataContext databaseMetadataContext = DatabaseMetadataContext.newInstance(getSessionFactory());

    public Hibernate36ConfigurationScanner(final ConfigContext config) {
        super(config);
    }

    @Override
    public final void scan() {
        // Each call below submits one or more Actions. The two driver-property checks submit
        // nothing at all when no DatabaseInfo was resolved.
        scanConnectionProvider();
        scanDialect();
        scanTransaction();
        scanConfigurationProperties();
        scanDriverProperties();
    }

    /**
     * A driver-manager provider yields DriverManagerConnectionProviderEvent, and the datasource
     * and user-supplied providers yield nothing. Any other provider class yields
     * DataSourceConnectionProviderEvent carrying that class name, and a null provider yields
     * nothing.
     */
    private void scanConnectionProvider() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider = getSessionFactory().getSettings().getConnectionProvider();
                if (connectionProvider != null) {
                    if (connectionProvider instanceof DriverManagerConnectionProvider) {
                        sender.send(new DriverManagerConnectionProviderEvent());
                    } else if (!(connectionProvider instanceof DatasourceConnectionProvider) &&
                            !(connectionProvider instanceof UserSuppliedConnectionProvider)) {
                        sender.send(new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName()));
                    }
                }
            }
        });
    }

    /**
     * Sends DialectVersionEvent only when the dialect resolved from the connection is neither the
     * configured dialect's class nor one of its superclasses. For example, if the configured
     * dialect extends the suggested one, nothing is sent; if it is a superclass of the suggested
     * one or unrelated to it, the event names both classes.
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Dialect suggestedDialect = databaseMetadataContext.getSuggestedDialect();

                if(suggestedDialect != null &&
                        !suggestedDialect.getClass().equals(dialect.getClass()) &&
                        !suggestedDialect.getClass().isAssignableFrom(dialect.getClass())) {
                    sender.send(
                        new DialectVersionEvent(
                            dialect.getClass().getName(),
                            suggestedDialect.getClass().getName()
                        )
                    );
                }
            }
        });
    }

    /**
     * Only the AFTER_STATEMENT release mode is reported. The event's flag records whether a
     * transaction manager lookup is configured.
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (ConnectionReleaseMode.AFTER_STATEMENT == getSessionFactory().getSettings().getConnectionReleaseMode()) {
                    sender.send(
                            new ConnectionReleaseAfterStatementEvent(
                                    getSessionFactory().getSettings().getTransactionManagerLookup() != null
                            )
                    );
                }
            }
        });
    }

    /**
     * These checks read only Hibernate settings and properties, and each helper submits its own
     * Action.
     */
    private void scanConfigurationProperties() {
        scanLoggingProperties();
        scanBatchingProperties();
        scanFetchingProperties();
        scanSchemaGenerationProperties();
        scanIdentifierProperties();
        scanQueryProperties();
        scanEnversProperties();
    }

    /**
     * These checks read the JDBC driver properties captured in DatabaseInfo, and both submit
     * nothing when DatabaseInfo is null.
     */
    private void scanDriverProperties() {
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * Three independent checks cover SQL echoed to standard output, formatted multi-line SQL and
     * SQL comments. Each enabled setting sends its own event, so all three may fire together.
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final SQLStatementLogger sqlStatementLogger = getSessionFactory().getSettings().getSqlStatementLogger();
                if (sqlStatementLogger.isLogToStdout()) {
                    sender.send(
                            new ConsoleStatementLoggingEvent()
                    );
                }
                if (sqlStatementLogger.isFormatSql()) {
                    sender.send(
                            new MultiLineStatementLoggingEvent()
                    );
                }
                if (getSessionFactory().getSettings().isCommentsEnabled()) {
                    sender.send(
                            new SqlCommentStatementLoggingEvent()
                    );
                }
            }
        });
    }

    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // For a batch size of 0 or 1 only JdbcBatchSizeEvent is sent. The insert-ordering,
                // update-ordering and versioned-data checks run only for sizes of 2 or more.
                if (getSessionFactory().getSettings().getJdbcBatchSize() <= 1) {
                    sender.send(
                            new JdbcBatchSizeEvent()
                    );
                } else {
                    if (!getSessionFactory().getSettings().isOrderInsertsEnabled()) {
                        sender.send(
                                new JdbcBatchOrderInsertsEvent()
                        );
                    }
                    if (!getSessionFactory().getSettings().isOrderUpdatesEnabled()) {
                        sender.send(
                                new JdbcBatchOrderUpdatesEvent()
                        );
                    }
                    // Versioned-entity batching is only suggested when
                    // isDialectSupportingBatchVersionedEntities does not classify the dialect as
                    // an Oracle one.
                    if (!getSessionFactory().getSettings().isJdbcBatchVersionedData()) {
                        if (isDialectSupportingBatchVersionedEntities()) {
                            sender.send(
                                    new JdbcBatchVersionedEntitiesEvent()
                            );
                        }
                    }
                }

                // The bulk-insert rewrite check runs whatever the batch size, but only when
                // DatabaseInfo was resolved. Only PostgreSQL and MySQL are checked.
                if(databaseMetadataContext.databaseInfo != null) {
                    final DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();

                    if (DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // newInstance stores this PostgreSQL value as a String, so it is parsed
                        // here. A missing value counts as false and sends the event, and
                        // Boolean.parseBoolean accepts only "true" in any case, so any other text
                        // also sends it.
                        final String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("reWriteBatchedInserts");
                        boolean reWriteBatchedInserts = false;

                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if(!reWriteBatchedInserts) {
                            sender.send(
                                    new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo)
                            );
                        }
                    } else if (DatabaseType.MYSQL.equals(databaseType)) {
                        // For MySQL the value is the object returned by the driver getter, so only
                        // Boolean.TRUE counts as enabled. A missing value sends the event.
                        final boolean rewriteBatchedStatements = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("rewriteBatchedStatements"));

                        if(!rewriteBatchedStatements) {
                            sender.send(
                                    new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo)
                            );
                        }
                    }
                }
            }
        });
    }

    /**
     * Compares the configured fetch size with the driver default read from a fresh Statement. With
     * a positive default of 10, a configured 10 or less sends INCREASE with the configured value,
     * a configured 50 sends nothing, and no configured value sends INCREASE with 10. When the
     * default is null, zero or negative, only a configured value is reported, with USE_DEFAULT.
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final Integer jdbcFetchSizeConfigurationProperty = getSessionFactory().getSettings().getJdbcFetchSize();
                final Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                if(defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if (jdbcFetchSizeConfigurationProperty != null) { //DEFINED
                        if (jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
                            sender.send(
                                    new JdbcFetchSizeEvent(jdbcFetchSizeConfigurationProperty, JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.INCREASE_DEFAULT_FETCH_SIZE)
                            );
                        }
                    } else { //UNDEFINED
                        sender.send(
                                new JdbcFetchSizeEvent(defaultJdbcFetchSize, JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.INCREASE_DEFAULT_FETCH_SIZE)
                        );
                    }
                } else {
                    if (jdbcFetchSizeConfigurationProperty != null) { //DEFINED
                        sender.send(
                                new JdbcFetchSizeEvent(jdbcFetchSizeConfigurationProperty, JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE)
                        );
                    }
                }

            }
        });
    }

    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Values are matched as substrings, so create-drop is caught by the first test
                // while validate passes all three. The event carries the property name and its raw
                // value.
                ConfigurationPropertyValue configurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();
                if (configurationPropertyValue != null) {
                    String schemaGenerationAction = configurationPropertyValue.getValue();
                    if (schemaGenerationAction.contains("create") ||
                            schemaGenerationAction.contains("drop") ||
                            schemaGenerationAction.contains("update")) {
                        sender.send(
                                new SchemaGenerationEvent(
                                        configurationPropertyValue.getName(),
                                        configurationPropertyValue.getValue()
                                )
                        );
                    }
                }
            }
        });
    }

    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The event is skipped only when the property holds text that Boolean.valueOf
                // reads as true, that is "true" in any case. A missing property, "false" or any
                // other text sends PooledSequenceOptimizerEvent.
                String useNewIdGeneratorMappingValue = (String) getSessionFactory().getProperties().get("hibernate.id.new_generator_mappings");

                if(useNewIdGeneratorMappingValue == null || !Boolean.valueOf(useNewIdGeneratorMappingValue)) {
                    sender.send(
                            new PooledSequenceOptimizerEvent()
                    );
                }
            }
        });
    }

    /**
     * Reads hibernate.hbm2ddl.auto from the session factory properties. It returns null when the
     * property is absent, which makes the schema check send nothing.
     */
    private ConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String configurationProperty = "hibernate.hbm2ddl.auto";
        String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);

        if (configurationPropertyValue != null) {
            return new ConfigurationPropertyValue(configurationProperty, configurationPropertyValue);
        }
        return null;
    }

    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only presence is checked: any value suppresses the event. When the property is
                // absent, the event is built with the literal 2048.
                Object queryPlanCacheMaxSoftReferences = getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_soft_references");

                if(queryPlanCacheMaxSoftReferences == null) {
                    sender.send(
                            new DefaultQueryPlanCacheMaxSizeEvent(2048)
                    );
                }
            }
        });
    }

    /**
     * Envers classes are looked up by name, and the check ends quietly when they are absent. The
     * session factory's eventListeners field is read reflectively, listeners from six event types
     * are pooled, and the first AuditEventListener supplies its verCfg field. The audit strategy
     * is then fetched from verCfg with getAuditStrategy, and an event is sent when it is not
     * ValidityAuditStrategy or a subclass of it.
     */
    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final Class enversAuditConfigurationClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.configuration.AuditConfiguration");

                if (enversAuditConfigurationClass != null) {
                    SessionFactoryImplementor sessionFactory = getSessionFactory();

                    EventListeners eventListeners = (EventListeners) ReflectionUtils.getFieldValueOrNull(sessionFactory, "eventListeners");

                    if (eventListeners != null) {
                        final Class<?> enversAuditEventListenerClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.event.AuditEventListener");

                        if (enversAuditEventListenerClass != null) {
                            Object enversConfiguration = null;
                            List<Object> listeners = new ArrayList<Object>();
                            // Order decides which listener is found first: post-insert listeners
                            // are searched before the others, and the loop stops at the first
                            // match.
                            Collections.addAll(listeners, eventListeners.getPostInsertEventListeners());
                            Collections.addAll(listeners, eventListeners.getPostUpdateEventListeners());
                            Collections.addAll(listeners, eventListeners.getPostDeleteEventListeners());
                            Collections.addAll(listeners, eventListeners.getPreCollectionUpdateEventListeners());
                            Collections.addAll(listeners, eventListeners.getPreCollectionRemoveEventListeners());
                            Collections.addAll(listeners, eventListeners.getPostCollectionRecreateEventListeners());
                            for (Object listener : listeners) {
                                // isAssignableFrom also accepts subclasses of AuditEventListener.
                                // If no listener matches or verCfg is null, nothing is sent.
                                if (enversAuditEventListenerClass.isAssignableFrom(listener.getClass())) {
                                    enversConfiguration = ReflectionUtils.getFieldValueOrNull(listener, "verCfg");
                                    break;
                                }
                            }

                            if (enversConfiguration != null) {
                                Object auditStrategy = ReflectionUtils.invokeMethod(enversConfiguration, "getAuditStrategy");
                                Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.ValidityAuditStrategy");
                                Class<?> currentAuditStrategyClass = auditStrategy.getClass();

                                if (!validityAuditStrategyClass.isAssignableFrom(currentAuditStrategyClass)) {
                                    sender.send(new DefaultAuditStrategyEvent(
                                            currentAuditStrategyClass.getName(),
                                            validityAuditStrategyClass.getName()
                                    ));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Resolves the configured dialect to an ancestor in the org.hibernate.dialect package, as
     * ReflectionUtils finds it. A simple name starting with Oracle returns false, and a null
     * result or any other name returns true.
     */
    private boolean isDialectSupportingBatchVersionedEntities() {
        Class<? extends Dialect> superClassDialect = ReflectionUtils.getFirstSuperClassFromPackage(dialect.getClass(), "org.hibernate.dialect");

        if (superClassDialect != null && superClassDialect.getSimpleName().startsWith("Oracle")) {
            // Versioned entity batching is not suggested for Oracle dialects
            return false;
        }
        return true;
    }

    /**
     * Works out whether the driver caches prepared statements and with how many entries, starting
     * from 256, which is also the threshold. The event is sent when caching is off or the size is
     * below 256. For example, MySQL with cachePrepStmts true and prepStmtCacheSize 25 sends true
     * and 25, while an unlisted database type keeps caching on at 256 and sends nothing.
     */
    private void scanStatementCachingProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    final boolean statementCacheEnabled;
                    int statementCacheSize = 256;

                    // For PostgreSQL caching always counts as on. The size comes from the URL
                    // property text, which Integer.parseInt turns into a number.
                    if (DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        final String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
                        statementCacheEnabled = true;
                        if (preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if (DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // The MySQL and Oracle values are objects the driver getters returned in
                        // newInstance, which is why they are compared with Boolean.TRUE and cast
                        // to Integer. A missing flag means caching off.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts"));
                        final Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");
                        if (prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled"));
                        final Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");
                        if (prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // SQL Server properties are strings copied from the driver. Caching counts
                        // as on only when disableStatementPooling is exactly the text false, so an
                        // absent property reports caching as off.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling"));
                        final String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");
                        if (statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    } else {
                        statementCacheEnabled = true;
                    }

                    if (!statementCacheEnabled || statementCacheSize < 256) {
                        sender.send(
                                new JdbcStatementCacheSizeEvent(databaseMetadataContext.databaseInfo, statementCacheEnabled, statementCacheSize)
                        );
                    }
                }
            });
        }
    }

    private void scanBasicProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // The event is sent unless sendStringParametersAsUnicode is exactly the
                        // text false, so an absent property also sends it.
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode"));

                        if(!sendStringParametersAsUnicodeDisabled) {
                            sender.send(
                                    new SqlServerSendStringParametersAsUnicodeEvent(databaseMetadataContext.databaseInfo)
                            );
                        }
                    }
                }
            });
        }
    }

    @Override
    public final int getSignature() {
        return -173352958;
    }

    /**
     * Holds an immutable snapshot of the connection-derived facts. Each field is null when its
     * probe failed, and the enclosing scanner reads databaseInfo directly.
     */
    final static class DatabaseMetadataContext {

        private final Dialect suggestedDialect;
        private final DatabaseInfo databaseInfo;
        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(Dialect suggestedDialect, DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.suggestedDialect = suggestedDialect;
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        Dialect getSuggestedDialect() {
            return suggestedDialect;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Opens a temporary session and runs one unit of work on its JDBC connection to fill three
         * holders. They are AtomicReferences because the anonymous Work may capture only final
         * locals and needs somewhere to store results. Each probe has its own try block, so a
         * failed dialect lookup still lets DatabaseInfo and the fetch size be read. A context is
         * always returned, with null for any value not set.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            final AtomicReference<Dialect> suggestedDialectHolder = new AtomicReference<Dialect>();
            final AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<DatabaseInfo>();
            final AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<Integer>();

            Session session = null;
            try {
                session = sessionFactory.openTemporarySession();
                session.doWork(new Work() {
                    @Override
                    public void execute(Connection connection) {
                        // Suggested dialect
                        try {
                            // Removing the dialect from a new Properties copy leaves the session
                            // factory's own properties unchanged. Without a configured dialect,
                            // DialectFactory must resolve one from the connection.
                            Properties properties = new Properties();
                            properties.putAll(sessionFactory.getProperties());
                            //Remove any assigned dialect since we're interested in suggesting one
                            properties.remove(org.hibernate.cfg.Environment.DIALECT);

                            suggestedDialectHolder.set(DialectFactory.buildDialect(properties, connection));
                        } catch (Exception e) {
                            LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                        }

                        //Database Information
                        try {
                            DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                            databaseInfoAtomicReference.set(databaseInfo);

                            // Driver classes are looked up by name, so a driver missing from the
                            // classpath is not needed. When a lookup returns null, that database's
                            // extra properties are not collected.
                            if (DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                                final Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                                final Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");
                                if(connectionClass != null && driverClass != null) {
                                    // The driver's static parseURL turns the URL into properties,
                                    // which are merged into driverProperties. The query executor's
                                    // reWriteBatchedInserts field is stored afterwards as a
                                    // String, so it replaces any URL value and matches the String
                                    // cast in scanBatchingProperties.
                                    final Connection dbConnection = connection.unwrap(connectionClass);
                                    //get properties set on connectionURL
                                    final String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                    if(url != null) {
                                        final Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(driverClass, "parseURL", url, new Properties());
                                        if(driverProperties != null) {
                                            databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
                                        }
                                    }
                                    //get extra properties
                                    final Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                    if(queryExecutor != null) {
                                        final Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
                                        if(reWriteBatchedInserts != null) {
                                            databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                        }
                                    }
                                }
                            } else if (DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                                final Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
                                if(connectionClass != null) {
                                    final Connection dbConnection = connection.unwrap(connectionClass);
                                    // Values are stored as the getters returned them, under the
                                    // keys the checks read: cachePrepStmts, prepStmtCacheSize and
                                    // rewriteBatchedStatements. A null result leaves the key
                                    // unset.
                                    final Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull(dbConnection, "cachePreparedStatements");
                                    if(cachePreparedStatements != null) {
                                        databaseInfo.getDriverProperties().put("cachePrepStmts", cachePreparedStatements);
                                    }
                                    final Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "preparedStatementCacheSize");
                                    if(preparedStatementCacheSize != null) {
                                        databaseInfo.getDriverProperties().put("prepStmtCacheSize", preparedStatementCacheSize);
                                    }
                                    final Object rewriteBatchedStatements = ReflectionUtils.invokeGetterOrNull(dbConnection, "rewriteBatchedStatements");
                                    if(rewriteBatchedStatements != null) {
                                        databaseInfo.getDriverProperties().put("rewriteBatchedStatements", rewriteBatchedStatements);
                                    }
                                }
                            } else if (DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                                final Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");
                                if(connectionClass != null) {
                                    final Connection dbConnection = connection.unwrap(connectionClass);
                                    // The driver's statementCacheSize is stored under
                                    // implicitStatementCacheSize, the key that
                                    // scanStatementCachingProperties reads for Oracle.
                                    final Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(dbConnection, "implicitCachingEnabled");
                                    if(implicitCachingEnabled != null) {
                                        databaseInfo.getDriverProperties().put("implicitCachingEnabled", implicitCachingEnabled);
                                    }
                                    final Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "statementCacheSize");
                                    if(implicitStatementCacheSize != null) {
                                        databaseInfo.getDriverProperties().put("implicitStatementCacheSize", implicitStatementCacheSize);
                                    }
                                }
                            } else if (DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
                                final Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                                if(connectionClass != null) {
                                    final Connection dbConnection = connection.unwrap(connectionClass);
                                    // The connection's activeConnectionProperties field is copied
                                    // whole, so the SQL Server checks read the driver's own string
                                    // values, such as disableStatementPooling.
                                    final Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                    if(activeConnectionProperties != null) {
                                        databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) activeConnectionProperties);
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            // Only SQLException, for example from getMetaData or unwrap, is caught
                            // here. DatabaseInfo is stored before the database-specific steps, so
                            // it stays set with fewer driver properties when one of those steps
                            // fails.
                            LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                        }

                        // Default fetch size
                        Statement statement = null;
                        try {
                            // A new Statement's fetch size is the driver default before any
                            // setFetchSize call. The statement is closed in finally, and close
                            // errors are ignored.
                            statement = connection.createStatement();
                            jdbcFetchSizeHolder.set(statement.getFetchSize());
                        } catch (SQLException e) {
                            LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                        } finally {
                            try {
                                if (statement != null) statement.close();
                            } catch (SQLException e) {

                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Reached for failures outside the per-probe handlers, such as opening the
                // session. Values already stored in the holders are still returned below, and the
                // session is closed with close errors ignored.
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            } finally {
                try {
                    if (session != null) session.close();
                } catch (Exception e) {

                }
            }

            return new DatabaseMetadataContext(suggestedDialectHolder.get(), databaseInfoAtomicReference.get(), jdbcFetchSizeHolder.get());
        }
    }

    /**
     * Holds a configuration property's name and value pair, and is built only with a non-null
     * value.
     */
    private static class ConfigurationPropertyValue {
        private final String name;
        private final String value;

        ConfigurationPropertyValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * Reads each metadata value in its own try, so a driver that rejects one call still yields the
     * rest. A failed name stays null and a failed version stays 0.
     */
    private static DatabaseInfo getDatabaseInfo(DatabaseMetaData databaseMetaData) {
        String databaseName = null;
        int databaseMajorVersion = 0;
        int databaseMinorVersion = 0;
        String driverName = null;

        try {
            databaseName = databaseMetaData.getDatabaseProductName();
        } catch (SQLException ignore) {
            //not supported by the JDBC driver
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseProductName. Some database checks will be disabled.");
        }

        try {
            databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
        } catch (SQLException ignore) {
            //not supported by the JDBC driver
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMajorVersion. Some database checks will be disabled.");
        }

        try {
            databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
        } catch (SQLException ignore) {
            //not supported by the JDBC driver
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMinorVersion. Some database checks will be disabled.");
        }

        try {
            driverName = databaseMetaData.getDriverName();
        } catch (SQLException ignore) {
            //not supported by the JDBC driver
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDriverName. Some database checks will be disabled.");
        }

        // JDBC declares no SQLException for the two driver version getters, so they need no
        // handler.
        int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
        int driverMinorVersion = databaseMetaData.getDriverMinorVersion();

        return new DatabaseInfo(
            databaseName,
            databaseMajorVersion,
            databaseMinorVersion,
            driverName,
            driverMajorVersion,
            driverMinorVersion
        );
    }
}
