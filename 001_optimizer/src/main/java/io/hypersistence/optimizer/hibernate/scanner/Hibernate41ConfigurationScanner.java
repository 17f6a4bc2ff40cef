/*
 * Inspects a built Hibernate session factory and its JDBC connection, and reports configuration
 * findings as events. The constructor opens one temporary session to collect a suggested dialect,
 * the database type with its driver properties, and the driver's default fetch size into a
 * DatabaseMetadataContext that later checks read. scan() queues one Action per check on the
 * inherited executor. Each Action reads Hibernate settings, registry services or private fields
 * through ReflectionUtils, then passes any finding to the inherited sender. Checks that need
 * database metadata do nothing when the matching context value is null, which is what a failed
 * lookup leaves behind.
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
import io.hypersistence.optimizer.hibernate.event.configuration.fetching.TempSessionLazyLoadingEvent;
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

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.ConnectionReleaseMode;
import org.hibernate.Session;
import org.hibernate.cfg.Settings;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.batch.spi.BatchBuilder;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.engine.jdbc.spi.SqlStatementLogger;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.transaction.spi.TransactionEnvironment;
import org.hibernate.event.service.spi.EventListenerGroup;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.integrator.spi.IntegratorService;
import org.hibernate.jdbc.Work;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.config.spi.ConfigurationService;
import org.hibernate.service.jdbc.connections.internal.DatasourceConnectionProviderImpl;
import org.hibernate.service.jdbc.connections.internal.DriverManagerConnectionProviderImpl;
import org.hibernate.service.jdbc.connections.internal.UserSuppliedConnectionProviderImpl;
import org.hibernate.service.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.jdbc.connections.spi.DataSourceBasedMultiTenantConnectionProviderImpl;
import org.hibernate.service.jdbc.dialect.spi.DialectFactory;
import org.hibernate.service.spi.ServiceRegistryImplementor;

/**
 * {@link Hibernate41ConfigurationScanner} is responsible for monitoring the Hibernate configuration.
 *
 */
public final class Hibernate41ConfigurationScanner
        extends AbstractHibernate41Scanner {

    /**
     * The service registry
     */
    private final ServiceRegistryImplementor serviceRegistry;

    /**
     * Database metadata aspects
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * The metadata context is built once, here, and every Action created later reads this same
     * instance, so no check queries the database again. getSessionFactory() is called only after
     * super(context) has run, so the base class is set up before it is used.
     */
    public Hibernate41ConfigurationScanner(ConfigContext context) {
        super(context);
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        this.serviceRegistry = sessionFactory.getServiceRegistry();
        this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory, serviceRegistry);
    }

    /**
     * Checks are submitted in a fixed order: connection provider, dialect, transaction, Hibernate
     * properties, then driver properties. Whether they also run in that order depends on the
     * inherited executor.
     */
    @Override
    public final void scan() {
        scanConnectionProvider();
        scanDialect();
        scanTransaction();
        scanConfigurationProperties();
        scanDriverProperties();
    }

    /**
     * Checks the connection provider
     */
    private void scanConnectionProvider() {
        // A null provider produces no event. The DriverManager-based provider gets its own event.
        // Any provider other than the three built-in DataSource, multi-tenant or user-supplied
        // implementations is reported by class name, for example a third-party pooling provider.
        // The three built-in ones produce nothing.
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
                if (connectionProvider != null) {
                    if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(new DriverManagerConnectionProviderEvent());
                    } else if(
                            !(connectionProvider instanceof DatasourceConnectionProviderImpl) &&
                                    !(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) &&
                                    !(connectionProvider instanceof UserSuppliedConnectionProviderImpl)
                    ) {
                        sender.send(new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName()));
                    }
                }
            }
        });
    }

    /**
     * Checks the Hibernate Dialect version
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The suggested dialect may be null if resolving it from the connection failed,
                // and then nothing is sent.
                Dialect suggestedDialect = databaseMetadataContext.getSuggestedDialect();

                // Reports only when the configured dialect is neither the suggested class nor a
                // subclass of it. If configured C extends suggested S, then S.isAssignableFrom(C)
                // is true and nothing is sent. If configured S is the parent of suggested C, then
                // C.isAssignableFrom(S) is false and the event is sent.
                if(suggestedDialect != null &&
                        !suggestedDialect.getClass().equals(dialect.getClass()) &&
                        !suggestedDialect.getClass().isAssignableFrom(dialect.getClass())) {
                    sender.send(new DialectVersionEvent(
                            dialect.getClass().getName(),
                            suggestedDialect.getClass().getName()
                    ));
                }
            }
        });
    }

    /**
     * Checks the transaction-defining configuration properties
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The transaction environment is taken from a private session factory field by
                // reflection. Its transaction factory supplies the JTA-synchronization flag that
                // the event carries.
                TransactionEnvironment transactionEnvironment = (TransactionEnvironment) ReflectionUtils.getFieldValue(
                        getSessionFactory(),
                        "transactionEnvironment"
                );

                // Only the AFTER_STATEMENT release mode is reported. Every other mode sends
                // nothing.
                if(ConnectionReleaseMode.AFTER_STATEMENT == getSessionFactory().getSettings().getConnectionReleaseMode()) {
                    sender.send(new ConnectionReleaseAfterStatementEvent(
                            transactionEnvironment.getTransactionFactory().compatibleWithJtaSynchronization()
                    ));
                }
            }
        });
    }

    /**
     * Checks the Hibernate configuration properties
     */
    private void scanConfigurationProperties() {
        // Each of these queues its own Action, so the property checks don't depend on one another.
        scanLoggingProperties();
        scanBatchingProperties();
        scanFetchingProperties();
        scanSchemaGenerationProperties();
        scanIdentifierProperties();
        scanQueryProperties();
        scanEnversProperties();
    }

    /**
     * Checks the JDBC driver properties
     */
    private void scanDriverProperties() {
        // Both return without queuing anything when the database info could not be resolved.
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * Checks the statement logging settings
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                JdbcServices jdbcServices = serviceRegistry.getService(JdbcServices.class);

                // Three independent flags, each reported on its own: logging SQL to standard out,
                // formatting SQL over several lines, and adding SQL comments.
                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();

                if (sqlStatementLogger.isLogToStdout()) {
                    sender.send(new ConsoleStatementLoggingEvent());
                }

                if (sqlStatementLogger.isFormat()) {
                    sender.send(new MultiLineStatementLoggingEvent());
                }

                if(getSessionFactory().getSettings().isCommentsEnabled()) {
                    sender.send(new SqlCommentStatementLoggingEvent());
                }
            }
        });
    }

    /**
     * Checks the batching properties
     */
    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The batch size is read from the BatchBuilder's private size field by reflection
                // and unboxed to an int.
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
                int jdbcBatchSize = (Integer) ReflectionUtils.getFieldValue(batchBuilder, "size");
                // A size of 0 or 1 means statements aren't batched, so only the batch-size event
                // is sent and the ordering and versioned checks are skipped. With size 30 and
                // insert ordering off, JdbcBatchOrderInsertsEvent is sent.
                if (jdbcBatchSize <= 1) {
                    //JDBC batching is disabled
                    sender.send(new JdbcBatchSizeEvent());
                } else {
                    if (!getSessionFactory().getSettings().isOrderInsertsEnabled()) {
                        //The hibernate.order_inserts property is not enabled
                        sender.send(new JdbcBatchOrderInsertsEvent());
                    }

                    if (!getSessionFactory().getSettings().isOrderUpdatesEnabled()) {
                        //The hibernate.order_updates property is not enabled
                        sender.send(new JdbcBatchOrderUpdatesEvent());
                    }

                    // Versioned-data batching is reported as missing only when the dialect isn't
                    // judged to be an Oracle one by isDialectSupportingBatchVersionedEntities.
                    if(!getSessionFactory().getSettings().isJdbcBatchVersionedData() &&
                            isDialectSupportingBatchVersionedEntities()) {
                        //JDBC batching is not enabled for versioned entities
                        sender.send(new JdbcBatchVersionedEntitiesEvent());
                    }
                }

                // The bulk-insert rewrite check runs whatever the batch size is, but only when
                // database info was resolved.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();

                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // For POSTGRESQL the value is the String stored by
                        // DatabaseMetadataContext.newInstance. A missing value counts as false, so
                        // the event is sent unless the value parses as true; Boolean.parseBoolean
                        // ignores case.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("reWriteBatchedInserts");

                        boolean reWriteBatchedInserts = false;

                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if(!reWriteBatchedInserts) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
                        }
                    }
                    else if(DatabaseType.MYSQL.equals(databaseType)) {
                        // For MYSQL the stored value is the object the driver getter returned.
                        // Only Boolean.TRUE counts as enabled, so an absent or any other value
                        // sends the event.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("rewriteBatchedStatements")
                        );

                        if(!rewriteBatchedStatements) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks the fetching properties
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Settings sessionFactorySettings = getSessionFactory().getSettings();
                Integer jdbcFetchSizeConfigurationProperty = sessionFactorySettings.getJdbcFetchSize();

                // The default comes from a fresh Statement and is null if that lookup failed. With
                // default 10: configured 5 sends INCREASE with 5, configured 50 sends nothing, and
                // nothing configured sends INCREASE with 10. With default 0 or null and configured
                // 100, USE_DEFAULT is sent with 100.
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();
                if(defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if(jdbcFetchSizeConfigurationProperty != null) {
                        if(jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
                            sender.send(new JdbcFetchSizeEvent(
                                    jdbcFetchSizeConfigurationProperty,
                                    JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.INCREASE_DEFAULT_FETCH_SIZE
                            ));
                        }
                    } else {
                        sender.send(new JdbcFetchSizeEvent(
                                defaultJdbcFetchSize,
                                JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.INCREASE_DEFAULT_FETCH_SIZE
                        ));
                    }
                } else if(jdbcFetchSizeConfigurationProperty != null) {
                    sender.send(new JdbcFetchSizeEvent(
                            jdbcFetchSizeConfigurationProperty,
                            JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE
                    ));
                }
                // The settings method is looked up by name and may be absent, in which case the
                // lazy-loading check is skipped. When it exists, its Boolean result decides
                // whether TempSessionLazyLoadingEvent is sent.
                Method isInitializeLazyStateOutsideTransactionsEnabledMethod = ReflectionUtils.getMethodOrNull(
                        sessionFactorySettings,
                        "isInitializeLazyStateOutsideTransactionsEnabled"

                );
                if(isInitializeLazyStateOutsideTransactionsEnabledMethod != null &&
                        (Boolean) ReflectionUtils.invokeMethod(sessionFactorySettings, isInitializeLazyStateOutsideTransactionsEnabledMethod)) {
                    sender.send(new TempSessionLazyLoadingEvent());
                }
            }
        });
    }

    /**
     * Checks the schema generation properties
     */
    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConfigurationPropertyValue configurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();
                if (configurationPropertyValue != null) {

                    String schemaGenerationAction = configurationPropertyValue.getValue();
                    // Matching is by substring, so create, create-drop and update all trigger the
                    // event, while validate or none do not. The event carries both the property
                    // key and its raw value.
                    if (
                            schemaGenerationAction.contains("create") ||
                                    schemaGenerationAction.contains("drop") ||
                                    schemaGenerationAction.contains("update")
                    ) {
                        sender.send(new SchemaGenerationEvent(configurationPropertyValue.getName(), configurationPropertyValue.getValue()));
                    }
                }
            }
        });
    }

    /**
     * Checks the identifier round-trip optimization
     */
    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                String useNewIdGeneratorMappingValue = (String) getSessionFactory()
                        .getProperties()
                        .get("hibernate.id.new_generator_mappings");

                // Boolean.valueOf ignores case, so only the value true in some casing suppresses
                // the event. A missing key or any other text sends PooledSequenceOptimizerEvent.
                if(useNewIdGeneratorMappingValue == null || !Boolean.valueOf(useNewIdGeneratorMappingValue)) {
                    sender.send(new PooledSequenceOptimizerEvent());
                }
            }
        });
    }

    /**
     * Gets the schema generation configuration property, if set
     */
    private ConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        // Returns null when hibernate.hbm2ddl.auto is not among the session factory properties,
        // which the schema check treats as nothing to report.
        String configurationProperty = "hibernate.hbm2ddl.auto";
        String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);
        if(configurationPropertyValue != null) {
            return new ConfigurationPropertyValue(configurationProperty, configurationPropertyValue);
        }
        return null;
    }

    /**
     * Immutable key/value pair, so the schema check can hand both the property name and its value
     * to the event.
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
     * Checks the query plan cache settings
     */
    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only the absence of the key matters. When it is missing, the event is sent with
                // the constant 2048. Any value that is set, whatever it is, suppresses the event.
                if(getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
                    sender.send(
                            new DefaultQueryPlanCacheMaxSizeEvent(2048)
                    );
                }
            }
        });
    }

    /**
     * Checks the Envers audit strategy
     */
    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Envers classes are looked up by name. The check ends quietly when the integrator
                // class isn't loadable or no matching integrator is registered with the session
                // factory.
                Class enversIntegratorClass = ReflectionUtils.getClassOrNull(
                        "org.hibernate.envers.event.EnversIntegrator"
                );
                if(enversIntegratorClass != null) {
                    Integrator enversItegrator = getIntegrator(enversIntegratorClass);
                    if(enversItegrator != null) {
                        EventListenerRegistry listenerRegistry = serviceRegistry.getService(EventListenerRegistry.class);

                        EventListenerGroup eventListenerGroup = listenerRegistry.getEventListenerGroup(EventType.POST_INSERT);
                        Class enversPostInsertEventListenerClass =
                                ReflectionUtils.getClassOrNull("org.hibernate.envers.event.EnversPostInsertEventListenerImpl");
                        if(enversPostInsertEventListenerClass != null) {
                            Object enversConfiguration = null;

                            // Takes the enversConfiguration field from the first POST_INSERT
                            // listener that is the Envers post-insert listener or a subclass of
                            // it. If no listener matches or the field is absent,
                            // enversConfiguration stays null and nothing is sent.
                            for (Object listener : eventListenerGroup.listeners()) {
                                if (enversPostInsertEventListenerClass.isAssignableFrom(listener.getClass())) {
                                    enversConfiguration = ReflectionUtils.getFieldValueOrNull(listener, "enversConfiguration");
                                    break;
                                }
                            }
                            if (enversConfiguration != null) {
                                Object auditStrategy = ReflectionUtils.invokeMethod(enversConfiguration, "getAuditStrategy");
                                Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.ValidityAuditStrategy");

                                Class<?> currentAuditStrategyClass = auditStrategy.getClass();
                                // Any audit strategy that is not ValidityAuditStrategy or a
                                // subclass of it is reported, with the current and the validity
                                // strategy class names.
                                if(!validityAuditStrategyClass.isAssignableFrom(currentAuditStrategyClass)) {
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
     * Linear scan of the registered integrators. Returns the first one that is an instance of the
     * given class, or null when none is, including when the list is empty.
     */
    private Integrator getIntegrator(Class integratorClass) {
        Iterable<Integrator> integrators = getSessionFactory().getServiceRegistry().getService( IntegratorService.class ).getIntegrators();
        for(Integrator integrator : integrators) {
            if(integratorClass.isInstance( integrator )) {
                return integrator;
            }
        }
        return null;
    }

    /**
     * Judges the dialect by the first class from the org.hibernate.dialect package that
     * ReflectionUtils finds in its hierarchy, so a custom subclass is judged by its built-in
     * parent. A null result, or a simple name not starting with Oracle, counts as supporting
     * batched versioned data. A parent whose name begins with Oracle returns false.
     */
    private boolean isDialectSupportingBatchVersionedEntities() {
        Class<? extends Dialect> superClassDialect = ReflectionUtils.getFirstSuperClassFromPackage(
                dialect.getClass(),
                "org.hibernate.dialect"
        );
        return superClassDialect == null || !superClassDialect.getSimpleName().startsWith("Oracle");
    }

    private void scanStatementCachingProperties() {
        // Checked before queuing, so no Action is created at all when database info is missing.
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {

                @Override
                public void execute() {
                    // Defaults assume an enabled cache of 256 entries, which is also the threshold
                    // the final test uses. A database type not matched by any branch keeps these
                    // defaults and so never reports.
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;

                    // For POSTGRESQL the cache is treated as enabled, and the size comes from the
                    // URL-parsed String. For example, "128" parses to 128, which is below 256, so
                    // the event is sent with enabled true and size 128.
                    if (DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries =
                            (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if (DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For MYSQL the cache counts as enabled only if the stored value is
                        // Boolean.TRUE. The size is cast to Integer, matching the type the driver
                        // getter stored.
                        statementCacheEnabled = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts")
                        );
                        Integer prepStmtCacheSize =
                            (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Same pattern as MYSQL, using the Oracle driver keys that newInstance
                        // stored.
                        statementCacheEnabled = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled")
                        );
                        Integer prepStmtCacheSize = (Integer)
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For SQLSERVER the cache counts as enabled only when
                        // disableStatementPooling is exactly the string false. If the property is
                        // missing, the cache counts as disabled and the event is sent.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling")
                        );
                        String statementPoolingCacheSize = (String)
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // Sends the event for a disabled cache of any size, or for an enabled cache
                    // smaller than 256. An enabled cache with 300 entries sends nothing.
                    if((!statementCacheEnabled) || statementCacheSize < 256) {
                        sender.send(new JdbcStatementCacheSizeEvent(
                                databaseMetadataContext.databaseInfo,
                                statementCacheEnabled,
                                statementCacheSize
                        ));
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
                    // An event is sent unless sendStringParametersAsUnicode is exactly the string
                    // false, so an absent property also sends it. Other database types never send
                    // it.
                    if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode")
                        );
                        if(!sendStringParametersAsUnicodeDisabled) {
                            sender.send(new SqlServerSendStringParametersAsUnicodeEvent(
                                    databaseMetadataContext.databaseInfo)
                            );
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds what one pass over the connection learned. Any field may be null when its lookup
     * failed, and the checks above test for null before using a value.
     */
    static final class DatabaseMetadataContext {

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
         * Opens a temporary session and runs one Work on its connection. The anonymous Work can
         * only capture effectively final locals, so the results leave the callback through the
         * AtomicReference holders.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory, ServiceRegistry serviceRegistry) {
            AtomicReference<Dialect> suggestedDialectHolder = new AtomicReference<>();
            AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();

            Session temporarySession = null;
            try {
                // An exception while opening the session or running the Work is logged by the
                // outer catch. The context is still returned, with whichever holders had been set
                // before the failure.
                temporarySession = sessionFactory.openTemporarySession();
                temporarySession.doWork(new Work() {
                    @Override
                    public void execute(Connection connection)  {
                        // Each of the three lookups has its own try, so a failure to resolve the
                        // dialect doesn't stop the database info or fetch size from being read.
                        try {
                            DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                            ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
                            // Copies the settings and drops hibernate.dialect, so the
                            // DialectFactory resolves a dialect from the connection instead of
                            // returning the configured one. The removal touches only the copy.
                            Map settings = new HashMap(configurationService.getSettings());
                            settings.remove("hibernate.dialect");

                            suggestedDialectHolder.set(dialectFactory.buildDialect(settings, connection));
                        } catch (Exception e) {
                            LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                        }

                        try {
                            // getDatabaseInfo swallows failures of its individual metadata calls,
                            // so databaseInfo is set here unless getMetaData itself throws.
                            DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                            databaseInfoAtomicReference.set(databaseInfo);

                            // Each database branch unwraps the connection to a driver class found
                            // by name and adds its settings to the driver properties, under the
                            // keys the scan methods read. If the class isn't loadable, that branch
                            // adds nothing.
                            if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                                Class<? extends Connection> connectionClass =  ReflectionUtils.getClassOrNull(
                                        "org.postgresql.jdbc.PgConnection");
                                Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");

                                if(connectionClass != null && driverClass != null) {
                                    // The driver's own parseURL turns the connection URL into
                                    // Properties, so URL parameters land in the driver properties
                                    // as Strings.
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                    if(url != null) {
                                        Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(
                                                driverClass, "parseURL", url, new Properties()
                                        );
                                        if(driverProperties != null) {
                                            databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
                                        }
                                    }
                                    // The runtime reWriteBatchedInserts value is stored as a
                                    // String, replacing any URL-parsed one, because
                                    // scanBatchingProperties parses it with Boolean.parseBoolean.
                                    Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                    if(queryExecutor != null) {
                                        Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
                                        if(reWriteBatchedInserts != null) {
                                            databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                        }
                                    }
                                }
                            } else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                                Class<? extends Connection> connectionClass =  ReflectionUtils.getClassOrNull(
                                        "com.mysql.jdbc.ConnectionProperties");

                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    // Values are stored as the returned objects under
                                    // cachePrepStmts, prepStmtCacheSize and
                                    // rewriteBatchedStatements, the keys the caching and batching
                                    // checks read and compare against Boolean.TRUE or cast to
                                    // Integer.
                                    Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull(dbConnection, "cachePreparedStatements");
                                    if(cachePreparedStatements != null) {
                                        databaseInfo.getDriverProperties().put("cachePrepStmts", cachePreparedStatements);
                                    }

                                    Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "preparedStatementCacheSize");
                                    if(preparedStatementCacheSize != null) {
                                        databaseInfo.getDriverProperties().put("prepStmtCacheSize", preparedStatementCacheSize);
                                    }

                                    Object rewriteBatchedStatements = ReflectionUtils.invokeGetterOrNull(dbConnection, "rewriteBatchedStatements");
                                    if(rewriteBatchedStatements != null) {
                                        databaseInfo.getDriverProperties().put("rewriteBatchedStatements", rewriteBatchedStatements);
                                    }
                                }
                            } else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                                Class<? extends Connection> connectionClass =  ReflectionUtils.getClassOrNull(
                                        "oracle.jdbc.OracleConnection");

                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    // Stored under implicitCachingEnabled and
                                    // implicitStatementCacheSize, which
                                    // scanStatementCachingProperties reads as a Boolean and an
                                    // Integer.
                                    Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(dbConnection, "implicitCachingEnabled");
                                    if(implicitCachingEnabled != null) {
                                        databaseInfo.getDriverProperties().put("implicitCachingEnabled", implicitCachingEnabled);
                                    }

                                    Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "statementCacheSize");
                                    if(implicitStatementCacheSize != null) {
                                        databaseInfo.getDriverProperties().put("implicitStatementCacheSize", implicitStatementCacheSize);
                                    }
                                }
                            } else if(DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
                                Class<? extends Connection> connectionClass =  ReflectionUtils.getClassOrNull(
                                        "com.microsoft.sqlserver.jdbc.SQLServerConnection");

                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    // The whole activeConnectionProperties field is copied, so
                                    // these settings arrive as Strings, which the scanners compare
                                    // to the string false or parse as int.
                                    Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                    if(activeConnectionProperties != null) {
                                        databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) activeConnectionProperties);
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                        }

                        Statement statement = null;
                        try {
                            // A new Statement's fetch size gives the driver's default for
                            // statements. The statement is closed in finally, and a failure to
                            // close is ignored.
                            statement = connection.createStatement();
                            jdbcFetchSizeHolder.set(statement.getFetchSize());
                        } catch (SQLException e) {
                            LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                        } finally {
                            try {
                                if(statement != null) {
                                    statement.close();
                                }
                            } catch (SQLException ignore) {}
                        }
                    }
                });
            } catch (Exception e) {
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            } finally {
                if(temporarySession != null) {
                    temporarySession.close();
                }
            }

            return new DatabaseMetadataContext(
                suggestedDialectHolder.get(),
                databaseInfoAtomicReference.get(),
                jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Each metadata call that declares SQLException has its own try, so one failure leaves only
     * that value at null or 0 and the rest are still read. The JDBC driver version getters don't
     * declare SQLException, so they are called directly.
     */
    private static DatabaseInfo getDatabaseInfo(DatabaseMetaData databaseMetaData) {
        String databaseName = null;
        int databaseMajorVersion = 0;
        int databaseMinorVersion = 0;
        String driverName = null;

        try {
            databaseName = databaseMetaData.getDatabaseProductName();
        } catch (SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseProductName. Some database checks will be disabled.");
        }

        try {
            databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
        } catch (SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMajorVersion. Some database checks will be disabled.");
        }

        try {
            databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
        } catch (SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMinorVersion. Some database checks will be disabled.");
        }

        try {
            driverName = databaseMetaData.getDriverName();
        } catch (SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDriverName. Some database checks will be disabled.");
        }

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

    /**
     * Returns the same fixed int on every call, independent of configuration and scan results.
     */
    @Override
    public final int getSignature() {
        return -173352958;
    }
}
