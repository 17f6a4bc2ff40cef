/*
 * Inspects a running Hibernate 4.2 session factory and the JDBC connection behind it, and reports
 * configuration findings as events through the sender. Construction resolves a
 * DatabaseMetadataContext once, through a temporary session. That context holds the dialect
 * suggested by the database, the database and driver details with driver properties read
 * reflectively, and the default statement fetch size, and any of these may be null when resolution
 * fails. scan then queues one Action per check on the executor, in a fixed order: connection
 * provider, dialect, transaction, configuration properties and driver properties. Each check reads
 * settings from the session factory, its service registry or the shared metadata context, and
 * sends an event only when its condition holds.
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
import org.hibernate.cfg.AvailableSettings;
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
 * <code>Hibernate42ConfigurationScanner</code> - Hibernate Configuration scanner implementation for Hibernate 4.2
 *
 */
public final class Hibernate42ConfigurationScanner extends AbstractHibernate42Scanner {

    /**
     * Service registry of the session factory, taken once in the constructor and used by the
     * checks to look up the connection provider, JDBC services, batch builder and event listener
     * registry.
     */
    private final ServiceRegistryImplementor serviceRegistry;

    /**
     * Resolved once at construction and shared by several checks; each of its values may be null,
     * and the checks skip their database-specific parts in that case.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * Opens a temporary session during construction to build the metadata context, so a working
     * database connection is needed here; if resolution fails, the context is still returned, with
     * null values.
     */
    public Hibernate42ConfigurationScanner(ConfigContext context) {
        super(context);
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        this.serviceRegistry = sessionFactory.getServiceRegistry();
        this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory, serviceRegistry);
    }

    @Override
    public final int getSignature() {
        return -173352958;
    }

    /**
     * Only queues the checks: each check method wraps its work in an Action handed to the
     * executor, and the two driver property checks are not queued at all when no DatabaseInfo was
     * resolved.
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
     * Sends at most one event. A driver-manager provider gets its own event, and any provider
     * other than the data source, multi-tenant data source and user-supplied types is reported by
     * class name. A null provider, or one of those three types, sends nothing.
     */
    private void scanConnectionProvider() {

        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);

                if (connectionProvider != null) {
                    if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(new DriverManagerConnectionProviderEvent());
                    }
                    else if (!(connectionProvider instanceof DatasourceConnectionProviderImpl) &&
                        !(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) &&
                        !(connectionProvider instanceof UserSuppliedConnectionProviderImpl)) {
                        sender.send(
                            new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName())
                        );
                    }
                }
            }
        });
    }

    /**
     * Compares the configured dialect with the one the database suggested at construction. With
     * hypothetical classes, configured B extending suggested A passes the isAssignableFrom test
     * and sends nothing, while configured A with suggested B, or two unrelated classes, sends an
     * event naming both.
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Dialect configuredDialect = dialect;

                // Null when the dialect could not be resolved from the connection, which turns
                // this check off.
                Dialect databaseDialect = databaseMetadataContext.getSuggestedDialect();

                if (databaseDialect != null &&
                    !databaseDialect.getClass().equals(configuredDialect.getClass()) &&
                    !databaseDialect.getClass().isAssignableFrom(configuredDialect.getClass())) {
                    sender.send(
                        new DialectVersionEvent(
                            configuredDialect.getClass().getName(),
                            databaseDialect.getClass().getName()
                        )
                    );
                }
            }
        });
    }

    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The transaction environment is read through ReflectionUtils by the field name
                // transactionEnvironment on the session factory, so a different field name in that
                // class would break this check.
                TransactionEnvironment transactionEnvironment = (TransactionEnvironment) ReflectionUtils.getFieldValue(
                    getSessionFactory(),
                    "transactionEnvironment"
                );

                // Only the AFTER_STATEMENT release mode triggers the event, which records whether
                // the transaction factory is compatible with JTA synchronization; other modes send
                // nothing.
                if (ConnectionReleaseMode.AFTER_STATEMENT == getSessionFactory().getSettings().getConnectionReleaseMode()) {
                    sender.send(
                        new ConnectionReleaseAfterStatementEvent(
                            transactionEnvironment.getTransactionFactory().compatibleWithJtaSynchronization()
                        )
                    );
                }
            }
        });
    }

    /**
     * Each call queues its own Action, in this order.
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
     * Both checks register their Action only when a DatabaseInfo was resolved at construction.
     */
    private void scanDriverProperties() {
            scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * Three independent flags are tested, so zero to three events can be sent.
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                JdbcServices jdbcServices = serviceRegistry.getService(JdbcServices.class);

                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();

                if(sqlStatementLogger.isLogToStdout()) {
                    sender.send(
                        new ConsoleStatementLoggingEvent()
                    );
                }

                if(sqlStatementLogger.isFormat()) {
                    sender.send(
                        new MultiLineStatementLoggingEvent()
                    );
                }

                // The SQL comment flag comes from the session factory settings, unlike the two
                // flags above, which come from the statement logger of the JDBC services.
                if(getSessionFactory().getSettings().isCommentsEnabled()) {
                    sender.send(
                        new SqlCommentStatementLoggingEvent()
                    );
                }
            }
        });
    }

    /**
     * Covers two levels: Hibernate's JDBC batch settings first, then a driver-level batch
     * rewriting property for PostgreSQL and MySQL.
     */
    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);

                // The batch size is read by reflection from the builder's field named size and
                // unboxed, so that field must hold a non-null Integer.
                int jdbcBatchSize = (int) ReflectionUtils.getFieldValue(
                    batchBuilder,
                    "size"
                );

                // A size of 1 or less sends only the batch-size event and skips the ordering and
                // versioned-data checks; with a size of 30, the three remaining checks all run.
                if (jdbcBatchSize <= 1) {
                    sender.send(
                        new JdbcBatchSizeEvent()
                    );
                } else {
                    // Insert and update ordering are tested separately, so both can be reported in
                    // the same scan.
                    if(!getSessionFactory().getSettings().isOrderInsertsEnabled()) {
                        sender.send(
                            new JdbcBatchOrderInsertsEvent()
                        );
                    }

                    if(!getSessionFactory().getSettings().isOrderUpdatesEnabled()) {
                        sender.send(
                            new JdbcBatchOrderUpdatesEvent()
                        );
                    }

                    // Versioned-data batching is suggested only when the dialect test allows it,
                    // which rules out dialects whose resolved Hibernate ancestor has an
                    // Oracle-prefixed name.
                    if(!getSessionFactory().getSettings().isJdbcBatchVersionedData() && isDialectSupportingBatchVersionedEntities()) {
                        sender.send(
                            new JdbcBatchVersionedEntitiesEvent()
                        );
                    }
                }

                // The driver-level check needs the resolved DatabaseInfo; without it, only the
                // Hibernate-level events above can be sent. Database types other than PostgreSQL
                // and MySQL send nothing here.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();

                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // For PostgreSQL this key holds a String, stored either from the parsed
                        // connection URL or as String.valueOf of the query executor field, so it
                        // is parsed here. A missing key counts as false and triggers the event.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("reWriteBatchedInserts");

                        boolean reWriteBatchedInserts = false;

                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if(!reWriteBatchedInserts) {
                            sender.send(
                                new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo)
                            );
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseType)) {
                        // For MySQL the value is the object returned by the driver getter, so only
                        // a Boolean TRUE turns the event off; a missing value sends it.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("rewriteBatchedStatements"));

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
     * Chooses fetch-size advice from the configured Hibernate value and the default fetch size of
     * the driver statement captured at construction.
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Settings sessionFactorySettings = getSessionFactory().getSettings();
                Integer jdbcFetchSizeConfigurationProperty = sessionFactorySettings.getJdbcFetchSize();
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // Worked cases: default 10 with configured 10 or 5 sends INCREASE with the
                // configured value, while configured 50 sends nothing. Default 10 with nothing
                // configured sends INCREASE with 10. Default 0 or unknown with configured 100
                // sends USE_DEFAULT with 100. Default 0 with nothing configured sends nothing.
                if(defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if(jdbcFetchSizeConfigurationProperty != null) {
                        if(jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
                            sender.send(
                                new JdbcFetchSizeEvent(
                                    jdbcFetchSizeConfigurationProperty,
                                    JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.INCREASE_DEFAULT_FETCH_SIZE
                                )
                            );
                        }
                    } else {
                        sender.send(
                            new JdbcFetchSizeEvent(
                                defaultJdbcFetchSize,
                                JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.INCREASE_DEFAULT_FETCH_SIZE
                            )
                        );
                    }
                } else if(jdbcFetchSizeConfigurationProperty != null) {
                    sender.send(
                        new JdbcFetchSizeEvent(
                            jdbcFetchSizeConfigurationProperty,
                            JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE
                        )
                    );
                }

                // Independent of the fetch-size result, the setting that initializes lazy state
                // outside transactions adds a separate event.
                if (sessionFactorySettings.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(
                        new TempSessionLazyLoadingEvent()
                    );
                }
            }
        });
    }

    /**
     * Reports hbm2ddl.auto when its value contains create, drop or update as a case-sensitive
     * substring, so create-drop sends the event while validate or an unset property does not.
     */
    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConfigurationPropertyValue configurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();

                if(configurationPropertyValue != null) {
                    String schemaGenerationAction = configurationPropertyValue.getValue();

                    if(schemaGenerationAction.contains("create") ||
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

    /**
     * Sends the event unless hibernate.id.new_generator_mappings is present and parses as true.
     * Boolean.valueOf ignores case, so TRUE stops the event, while yes, false or a missing key
     * sends it.
     */
    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                String useNewIdGeneratorMappingValue = (String)
                    getSessionFactory()
                        .getProperties().get(
                        "hibernate.id.new_generator_mappings"
                    );

                if(
                    useNewIdGeneratorMappingValue == null ||
                    !Boolean.valueOf(useNewIdGeneratorMappingValue)) {
                    sender.send(
                        new PooledSequenceOptimizerEvent()
                    );
                }
            }
        });
    }

    /**
     * Returns the hbm2ddl.auto name and value pair, or null when the property is not set, so the
     * caller sends nothing.
     */
    private ConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String configurationProperty = "hibernate.hbm2ddl.auto";
        String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);

        if(configurationPropertyValue != null) {
            return new ConfigurationPropertyValue(
                configurationProperty,
                configurationPropertyValue
            );
        }

        return null;
    }

    /**
     * Sends the event, with the fixed value 2048, only when hibernate.query.plan_cache_max_size is
     * absent from the session factory properties; any value that is set suppresses it.
     */
    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if(getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
                    sender.send(
                        new DefaultQueryPlanCacheMaxSizeEvent(2048)
                    );
                }
            }
        });
    }

    /**
     * Every step is guarded, so the check sends nothing when the Envers classes cannot be loaded,
     * no Envers integrator is registered, no matching post-insert listener exists, or its
     * configuration field reads as null.
     */
    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Loading by name lets the check run when Envers is absent, since a null result
                // just skips it.
                Class<?> enversIntegratorClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.event.EnversIntegrator");

                if(enversIntegratorClass != null) {
                    Integrator enversItegrator = getIntegrator(enversIntegratorClass);
                    if(enversItegrator != null) {
                        EventListenerRegistry listenerRegistry = serviceRegistry.getService(EventListenerRegistry.class);

                        EventListenerGroup eventListenerGroup = listenerRegistry.getEventListenerGroup(EventType.POST_INSERT);

                        Class<?> enversPostInsertEventListenerClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.event.EnversPostInsertEventListenerImpl");

                        if(enversPostInsertEventListenerClass != null) {
                            Object enversConfiguration = null;

                            // Only the first post-insert listener of the Envers listener type is
                            // used; its field named enversConfiguration supplies the audit
                            // strategy.
                            for(Object listener : eventListenerGroup.listeners()) {
                                if(enversPostInsertEventListenerClass.isAssignableFrom(listener.getClass())) {
                                    enversConfiguration = ReflectionUtils.getFieldValueOrNull(listener, "enversConfiguration");
                                    break;
                                }
                            }

                            if(enversConfiguration != null) {
                                // The strategy comes from calling getAuditStrategy reflectively on
                                // that configuration object.
                                Object auditStrategy = ReflectionUtils.invokeMethod(enversConfiguration, "getAuditStrategy");

                                Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.ValidityAuditStrategy");

                                Class<?> currentAuditStrategyClass = auditStrategy.getClass();

                                // An event naming both classes is sent when the current strategy
                                // is neither the validity strategy nor a subclass of it.
                                if(!validityAuditStrategyClass.isAssignableFrom(currentAuditStrategyClass)) {
                                    sender.send(
                                        new DefaultAuditStrategyEvent(
                                            currentAuditStrategyClass.getName(),
                                            validityAuditStrategyClass.getName()
                                        )
                                    );
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Walks the registered integrators in the order the service returns them and gives back the
     * first that is an instance of the given class, or null when none matches.
     */
    private Integrator getIntegrator(Class<?> integratorClass) {
        for (final Integrator integrator : ((IntegratorService) getSessionFactory().getServiceRegistry().getService(IntegratorService.class)).getIntegrators()) {
            if(integratorClass.isInstance(integrator)) {
                return integrator;
            }
        }

        return null;
    }

    /**
     * Answers true unless the class that getFirstSuperClassFromPackage finds for the dialect in
     * org.hibernate.dialect has a simple name starting with Oracle; when no such class is found,
     * it also answers true.
     */
    private boolean isDialectSupportingBatchVersionedEntities() {
        Class<? extends Dialect> superClassDialect = ReflectionUtils.getFirstSuperClassFromPackage(dialect.getClass(), "org.hibernate.dialect");

        return superClassDialect == null || !superClassDialect.getSimpleName().startsWith("Oracle");
    }

    /**
     * Starts from an enabled cache of size 256 and overrides both from the driver properties of
     * the detected database.
     */
    private void scanStatementCachingProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    boolean statementCacheEnabled = true;

                    int statementCacheSize = 256;

                    // PostgreSQL keeps the cache enabled and parses the size from the URL property
                    // string, so preparedStatementCacheQueries=128 gives size 128.
                    if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");

                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For MySQL the cache counts as enabled only when the getter result stored
                        // under cachePrepStmts is Boolean TRUE, so a missing value means disabled;
                        // a missing size keeps 256.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts"));

                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");

                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Oracle follows the same rule with the implicit caching flag and the size
                        // stored under implicitStatementCacheSize.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled"));

                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");

                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // SQL Server values are strings copied from the connection properties, so
                        // pooling counts as enabled only when disableStatementPooling is exactly
                        // the string false; a missing key is treated as disabled.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling"));

                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");

                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // Worked cases: enabled with a size of 256 or more sends nothing, while
                    // PostgreSQL with 128, or MySQL without cachePrepStmts, sends an event
                    // carrying the flag and size. Other database types keep the defaults and never
                    // send.
                    if(!statementCacheEnabled || statementCacheSize < 256) {
                        sender.send(
                            new JdbcStatementCacheSizeEvent(
                                databaseMetadataContext.databaseInfo,
                                statementCacheEnabled,
                                statementCacheSize
                            )
                        );
                    }
                }
            });
        }
    }

    /**
     * Only SQL Server is tested. The event is sent unless sendStringParametersAsUnicode is exactly
     * the string false, so a missing key or true sends it.
     */
    private void scanBasicProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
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

    /**
     * Holds, in final fields, what the connection reported at construction: the dialect resolved
     * from the connection, the database and driver details, and the default statement fetch size.
     * Each is null when its step failed.
     */
    static final class DatabaseMetadataContext {

        private final Dialect suggestedDialect;

        /**
         * Read directly as a field by the scanner's checks; a null value turns off every check
         * that depends on database details.
         */
        private final DatabaseInfo databaseInfo;

        /**
         * The fetch size a fresh JDBC Statement reports, used as the driver default by the
         * fetching check.
         */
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
         * Resolves the three values inside one temporary session and returns a context even when
         * resolution fails; failures are logged as warnings and leave the matching value null.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory, ServiceRegistry serviceRegistry) {
            // The anonymous Work callback cannot assign to local variables of this method, so
            // these atomic references serve as holders for its results.
            final AtomicReference<Dialect> suggestedDialectHolder = new AtomicReference<>();
            final AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            final AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();

            Session temporarySession = null;
            try {
                temporarySession = sessionFactory.openTemporarySession();
                // The three steps below run in sequence on the session's JDBC connection. The
                // dialect step catches any Exception and the other two catch SQLException, so any
                // other exception ends the callback and reaches the outer catch, keeping the
                // values already set.
                temporarySession.doWork(new Work() {
                    @Override
                    public void execute(Connection connection) {
                        try {
                            DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                            ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
                            // The settings are copied and the configured dialect key removed, so
                            // the factory resolves the dialect from the connection instead of
                            // returning the configured one; the copy leaves the registry's
                            // settings untouched.
                            Map settings = new HashMap(configurationService.getSettings());
                            settings.remove(AvailableSettings.DIALECT);
                            Dialect suggestedDialect = dialectFactory.buildDialect(settings, connection);
                            suggestedDialectHolder.set(suggestedDialect);
                        } catch (Exception e) {
                            LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                        }

                        try {
                            // The base DatabaseInfo is stored before the vendor-specific
                            // enrichment, so the holder keeps it even if enrichment fails
                            // afterwards.
                            DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                            databaseInfoAtomicReference.set(databaseInfo);

                            if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                                // Vendor classes are loaded by name; when the driver is not on the
                                // classpath, enrichment is skipped and the driver properties stay
                                // as built.
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                                Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");
                                if(connectionClass != null && driverClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                    if(url != null) {
                                        // The connection URL is parsed with the driver's static
                                        // parseURL into a Properties object, and all its entries
                                        // are added to the driver properties as the strings the
                                        // caching check parses.
                                        Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(driverClass, "parseURL", url, new Properties());
                                        if(driverProperties != null) {
                                            databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
                                        }
                                    }
                                    // The reWriteBatchedInserts flag is read from the query
                                    // executor's field and stored as a string, matching how the
                                    // batching check parses it.
                                    Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                    if(queryExecutor != null) {
                                        Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
                                        if(reWriteBatchedInserts != null) {
                                            databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                        }
                                    }
                                }
                            } else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    // Each MySQL setting is read through
                                    // ReflectionUtils.invokeGetterOrNull and stored as the
                                    // returned object under the key the checks read, for example
                                    // cachePreparedStatements under cachePrepStmts.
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
                                // Oracle uses the same pattern, with statementCacheSize stored
                                // under implicitStatementCacheSize.
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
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
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    // All entries of the connection's field named
                                    // activeConnectionProperties are copied, which supplies the
                                    // string values read by the caching and Unicode checks.
                                    Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                    if(activeConnectionProperties != null) {
                                        databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) activeConnectionProperties);
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                        }

                        // Reads the fetch size a fresh Statement reports, then closes the
                        // statement in finally, ignoring any error on close.
                        Statement statement = null;
                        try {
                            statement = connection.createStatement();
                            jdbcFetchSizeHolder.set(statement.getFetchSize());
                        } catch (SQLException e) {
                            LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                        } finally {
                            try {
                                if(statement != null) {
                                    statement.close();
                                }
                            } catch (SQLException ignore) {
                            }
                        }
                    }
                });
            } catch (Exception e)  {
                // Catches failures opening the session and any exception escaping the callback;
                // values already placed in the holders are kept.
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            } finally {
                // The temporary session is closed whatever happened, and an error while closing is
                // ignored so it cannot replace the result.
                if(temporarySession != null) {
                    try {
                        temporarySession.close();
                    } catch (Exception ignore) {
                    }
                }
            }

            // Holders that were never set yield null, which the checks treat as unknown.
            return new DatabaseMetadataContext(
                suggestedDialectHolder.get(),
                databaseInfoAtomicReference.get(),
                jdbcFetchSizeHolder.get()
            );
        }
    }


    /**
     * Name and value pair of a configuration property, carried from the schema generation lookup
     * into its event.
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
     * Each metadata call sits in its own try block, so one failure is logged and leaves its
     * default (null name or version 0) while the remaining values are still read.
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

        // The driver version methods of DatabaseMetaData declare no SQLException, so they need no
        // guard.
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
