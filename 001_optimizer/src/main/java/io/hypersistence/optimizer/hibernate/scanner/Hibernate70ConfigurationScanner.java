/*
 * Checks a Hibernate session factory's options, its registered services and the JDBC driver's live
 * connection properties, and sends an event for each setting it flags. The constructor captures
 * the factory options and service registry, and builds one DatabaseMetadataContext from a
 * temporary session to read database metadata, driver properties and the default fetch size. scan
 * hands each check to the inherited executor as an Action, and every Action reads that shared
 * state and reports through the inherited sender. The batching, statement-cache and encoding
 * checks read back the driver property map filled in newInstance, so the keys and value types
 * written there must match the ones they read.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchOrderInsertsEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchOrderUpdatesEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchSizeEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.connection.Connection1641560279Event;
import io.hypersistence.optimizer.hibernate.event.configuration.connection.Connection5390468036Event;
import io.hypersistence.optimizer.hibernate.event.configuration.connection.Connection9071557016Event;
import io.hypersistence.optimizer.hibernate.event.configuration.connection.Connection9903031104Event;
import io.hypersistence.optimizer.hibernate.event.configuration.dialect.Dialect5088476391Event;
import io.hypersistence.optimizer.hibernate.event.configuration.envers.Envers1668896576Event;
import io.hypersistence.optimizer.hibernate.event.configuration.fetching.Fetch2162256056Event;
import io.hypersistence.optimizer.hibernate.event.configuration.fetching.Fetch8467734827Event;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.ConsoleStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.Logging2720157041Event;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.Logging8303339181Event;
import io.hypersistence.optimizer.hibernate.event.configuration.query.Query1277017085Event;
import io.hypersistence.optimizer.hibernate.event.configuration.query.Query2468924130Event;
import io.hypersistence.optimizer.hibernate.event.configuration.query.Query3924404891Event;
import io.hypersistence.optimizer.hibernate.event.configuration.query.Query7786258879Event;
import io.hypersistence.optimizer.hibernate.event.configuration.schema.SchemaGenerationEvent;
import io.hypersistence.optimizer.jdbc.event.batching.JdbcBatch243537492Event;
import io.hypersistence.optimizer.jdbc.event.caching.JdbcCache8914970511Event;
import io.hypersistence.optimizer.jdbc.event.encoding.JdbcEncoding475515599Event;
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
import org.hibernate.HibernateException;
import org.hibernate.boot.spi.SessionFactoryOptions;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.config.spi.ConfigurationService;
import org.hibernate.engine.jdbc.batch.internal.BatchBuilderImpl;
import org.hibernate.engine.jdbc.batch.spi.BatchBuilder;
import org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl;
import org.hibernate.engine.jdbc.connections.internal.DriverManagerConnectionProviderImpl;
import org.hibernate.engine.jdbc.connections.internal.UserSuppliedConnectionProviderImpl;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.jdbc.connections.spi.DataSourceBasedMultiTenantConnectionProviderImpl;
import org.hibernate.engine.jdbc.dialect.spi.DialectFactory;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfoSource;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.engine.jdbc.spi.SqlStatementLogger;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.criteria.ValueHandlingMode;
import org.hibernate.resource.transaction.spi.TransactionCoordinatorBuilder;
import org.hibernate.service.Service;
import org.hibernate.service.spi.ServiceRegistryImplementor;

/**
 * The superclass supplies getSessionFactory, executor, sender and dialect, which the checks below
 * use without further setup.
 */
public final class Hibernate70ConfigurationScanner extends AbstractHibernateScanner {

    /**
     * Taken once at construction and read by the transaction, logging, batching, fetching and
     * query checks.
     */
    private final SessionFactoryOptions sessionFactoryOptions;
    /**
     * The checks look up services here, such as ConnectionProvider, JdbcServices, BatchBuilder and
     * DialectFactory, each time their Action runs rather than at construction.
     */
    private final ServiceRegistryImplementor serviceRegistry;
    /**
     * Built eagerly, so a database connection is opened before any check runs. Its DatabaseInfo
     * and fetch size are null when they could not be read, and the checks test for that.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    public Hibernate70ConfigurationScanner(ConfigContext context) {
        super(context);
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        this.sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
        this.serviceRegistry = sessionFactory.getServiceRegistry();
        // newInstance catches its own failures, so construction still succeeds when the database
        // cannot be reached, and later checks see null metadata instead.
        this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
    }

    @Override
    public final void scan() {
        scanConnectionProvider();
        scanDialect();
        scanTransaction();
        scanConfigurationProperties();
        scanDriverProperties();
    }

    private void scanConnectionProvider() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Looked up inside the Action. A null provider skips the whole check.
                final ConnectionProvider connectionProvider =
                        serviceRegistry.getService(ConnectionProvider.class);

                if(connectionProvider != null) {
                    // The driver-manager provider gets its own event. The data-source,
                    // multi-tenant and user-supplied providers pass without any event.
                    if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(new Connection5390468036Event());
                    } else if (!(
                            connectionProvider instanceof DatasourceConnectionProviderImpl ||
                                    connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl ||
                                    connectionProvider instanceof UserSuppliedConnectionProviderImpl
                    )) {
                        // Any other provider class is flagged unless it is an instance of this
                        // class. The class is loaded by name, so the check still works when it is
                        // absent; a null from getClassOrNull means the provider is flagged.
                        Class<? extends ConnectionProvider> quarkusConnectionProviderClass =
                                ReflectionUtils.getClassOrNull(
                                        "io.quarkus.hibernate.orm.runtime.customized.QuarkusConnectionProvider"
                                );

                        if (quarkusConnectionProviderClass == null || !quarkusConnectionProviderClass.isInstance(connectionProvider)) {
                            sender.send(new Connection9903031104Event());
                        }
                    }
                }
            }
        });
    }

    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Resolves the dialect that the connected database's metadata would select,
                // independent of the configured one.
                Dialect suggestedDialect = getSuggestedDialect();

                // Compares exact classes, so a configured subclass of the suggested dialect still
                // counts as different and raises the event. A null suggestion, caused by missing
                // metadata or a failed resolution, skips the check.
                if(suggestedDialect != null && !suggestedDialect.getClass().equals(dialect.getClass())) {
                    DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
                    // Resolution info is null only when no DatabaseInfo was read, and in that case
                    // no event is sent.
                    if(dialectResolutionInfo != null) {
                        sender.send(new Dialect5088476391Event());
                    }
                }
            }
        });
    }

    private Dialect getSuggestedDialect() {
        // Null when no DatabaseInfo was read, in which case no dialect is suggested.
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();

        if (dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);

                DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                // Works on a copy so the configuration service's own settings map stays untouched.
                Map settings = new HashMap( configurationService.getSettings() );
                // Without the explicit hibernate.dialect key, the factory has to pick a dialect
                // from the resolution info source. That is what makes the result comparable with
                // the configured dialect in scanDialect.
                settings.remove("hibernate.dialect");
                return dialectFactory.buildDialect(
                        settings,
                        dialectResolutionInfoSource
                );
            } catch (HibernateException e) {
                // A resolution failure is logged and turned into a null result instead of failing
                // the Action.
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }

        return null;
    }

    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The builder must be registered, because isJta is called on it without a null
                // check.
                final TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(
                        TransactionCoordinatorBuilder.class
                );

                final boolean isJta = transactionCoordinatorBuilder.isJta();

                // Flags configurations that release the physical connection after every statement.
                if(ConnectionReleaseMode.AFTER_STATEMENT == sessionFactoryOptions
                        .getPhysicalConnectionHandlingMode()
                        .getReleaseMode()
                ) {
                    sender.send(new Connection1641560279Event());
                }

                // Only non-JTA setups are checked. The event is sent when the options do not
                // declare that the connection provider already disables auto-commit.
                if (
                        !isJta &&
                                (!sessionFactoryOptions.doesConnectionProviderDisableAutoCommit())
                ) {
                    sender.send(new Connection9071557016Event());
                }
            }
        });
    }

    private void scanConfigurationProperties() {
        // Six independent checks. None of them reads state written by another, so their order only
        // affects the order of the events.
        scanLoggingProperties();
        scanBatchingProperties();
        scanFetchingProperties();
        scanSchemaGenerationProperties();
        scanQueryProperties();
        scanEnversProperties();
    }

    private void scanDriverProperties() {
        // Both of these return without submitting anything when no DatabaseInfo was read.
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The three flags are tested separately, so one session factory can produce up to
                // three logging events.
                final JdbcServices jdbcServices = serviceRegistry.getService(JdbcServices.class);
                final SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();
                if(sqlStatementLogger.isLogToStdout()) {
                    sender.send(new ConsoleStatementLoggingEvent());
                }
                if(sqlStatementLogger.isFormat()) {
                    sender.send(new Logging2720157041Event());
                }
                if(sessionFactoryOptions.isCommentsEnabled()) {
                    sender.send(new Logging8303339181Event());
                }
            }
        });
    }

    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only BatchBuilderImpl exposes the batch size. Any other builder skips the size
                // and ordering checks but still reaches the driver check below.
                final BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);

                if(batchBuilder instanceof BatchBuilderImpl) {
                    BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;

                    // A batch size of 0 or 1 sends only the size event. With a size of, say, 30,
                    // the insert-ordering and update-ordering options are checked instead, and
                    // each one that is off sends its own event.
                    if(batchBuilderImpl.getJdbcBatchSize() <= 1) {
                        sender.send(new JdbcBatchSizeEvent());
                    } else {
                        if(!sessionFactoryOptions.isOrderInsertsEnabled()) {
                            sender.send(new JdbcBatchOrderInsertsEvent());
                        }

                        if(!sessionFactoryOptions.isOrderUpdatesEnabled()) {
                            sender.send(new JdbcBatchOrderUpdatesEvent());
                        }
                    }
                }

                // Driver-level batch rewriting is checked whatever the Hibernate batch size is.
                // Database types other than these two send nothing here.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // newInstance stores this value as a String, from either the parsed URL or
                        // the query executor's field, hence the cast and parseBoolean. An absent
                        // key means false and sends the event.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("reWriteBatchedInserts");
                        boolean reWriteBatchedInserts = false;
                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if(!reWriteBatchedInserts) {
                            sender.send(new JdbcBatch243537492Event());
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseType)) {
                        // The MySQL values are stored exactly as the driver getter returned them,
                        // so only a Boolean TRUE counts. A missing key sends the event.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get("rewriteBatchedStatements")
                        );

                        if(!rewriteBatchedStatements) {
                            sender.send(new JdbcBatch243537492Event());
                        }
                    }
                }
            }
        });
    }

    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Both values may be null: the option when hibernate.jdbc.fetch_size is unset, and
                // the driver default when the Statement probe in newInstance failed.
                Integer jdbcFetchSize = sessionFactoryOptions.getJdbcFetchSize();
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // Worked cases: with a driver default of 10, an unset option or a value of 10
                // sends the event, while 50 sends nothing. With a default of 0 or an unknown
                // default, only an explicitly set option sends it.
                if (defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if (jdbcFetchSize != null){
                        if (jdbcFetchSize <= defaultJdbcFetchSize) {
                            // The hibernate.jdbc.fetch_size is not greater than the driver default
                            sender.send(new Fetch2162256056Event());
                        }
                    } else {
                        // The hibernate.jdbc.fetch_size is not set
                        sender.send(new Fetch2162256056Event());
                    }
                } else {
                    if(jdbcFetchSize != null) {
                        // The driver default fetch size is unknown or not positive
                        sender.send(new Fetch2162256056Event());
                    }
                }

                // Flags configurations that allow lazy state to be initialized outside a
                // transaction.
                if(sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(new Fetch8467734827Event());
                }
            }
        });
    }

    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when none of the five schema-generation properties is set, which skips the
                // check.
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue =
                        getSchemaGenerationConfigurationPropertyValue();

                if(schemaGenerationConfigurationPropertyValue != null) {
                    SchemaGenerationEvent event = null;

                    // DROP, the three CREATE variants and UPDATE each build an event carrying the
                    // property name and raw value. Any other action, such as NONE or VALIDATE,
                    // leaves the event null.
                    switch ( schemaGenerationConfigurationPropertyValue.getSchemaGenerationAction() ) {
                        case DROP:
                            event = new SchemaGenerationEvent(
                                    schemaGenerationConfigurationPropertyValue.getName(),
                                    schemaGenerationConfigurationPropertyValue.getValue()
                            );
                            break;
                        case CREATE:
                        case CREATE_ONLY:
                        case CREATE_DROP:
                            event = new SchemaGenerationEvent(
                                    schemaGenerationConfigurationPropertyValue.getName(),
                                    schemaGenerationConfigurationPropertyValue.getValue()
                            );
                            break;
                        case UPDATE:
                            event = new SchemaGenerationEvent(
                                    schemaGenerationConfigurationPropertyValue.getName(),
                                    schemaGenerationConfigurationPropertyValue.getValue()
                            );
                            break;
                        default:
                            break;
                    }


                    if(event != null) {
                        sender.send(event);
                    }
                }
            }
        });
    }

    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // instanceof also matches subclasses of these three dialect classes.
                if(
                        dialect instanceof OracleDialect ||
                                dialect instanceof SQLServerDialect ||
                                dialect instanceof DB2Dialect
                ) {
                    ValueHandlingMode valueHandlingMode = sessionFactoryOptions.getCriteriaValueHandlingMode();

                    // Any mode other than BIND, including null, sends the event.
                    if(valueHandlingMode != ValueHandlingMode.BIND) {
                        sender.send(new Query1277017085Event());
                    }
                }

                if(! sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
                    sender.send(new Query2468924130Event());
                }

                if(! sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
                    sender.send(new Query7786258879Event());
                }

                // Only presence is tested. Any value under this key, however small, suppresses the
                // event.
                if(getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
                    sender.send(new Query3924404891Event());
                }
            }
        });
    }

    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Loaded by name so the check runs without Envers on the classpath. A missing
                // class or an unregistered service skips it.
                Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull(
                    "org.hibernate.envers.boot.internal.EnversService"
                );

                if (enversServiceClass != null) {
                    Service enversService = getSessionFactory().getServiceRegistry().getService(
                        enversServiceClass
                    );

                    if (enversService != null) {
                        // The flag is unboxed from a reflective call to the service's isEnabled
                        // method.
                        boolean enversEnabled = (Boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");

                        if (enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils
                                    .getClass("org.hibernate.envers.strategy.internal.ValidityAuditStrategy");
                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();

                            // isAssignableFrom accepts the validity strategy or any subclass of
                            // it. Any other strategy sends the event.
                            if (!validityAuditStrategyClass.isAssignableFrom(currentAuditStrategyClass)) {
                                sender.send(new Envers1668896576Event());
                            }
                        }
                    }
                }
            }
        });
    }

    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        // Properties are tried in this order and the first non-null value wins. For example, with
        // both hibernate.hbm2ddl.auto and a jakarta database action set, only the hbm2ddl one is
        // reported.
        for(String configurationProperty : new String[] {
                "hibernate.hbm2ddl.auto",
                "javax.persistence.schema-generation.database.action",
                "javax.persistence.schema-generation.scripts.action",
                "jakarta.persistence.schema-generation.database.action",
                "jakarta.persistence.schema-generation.scripts.action"
        }) {
            // Cast to String, so a non-String value under one of these keys throws
            // ClassCastException inside the Action.
            String configurationPropertyValue = (String) getSessionFactory()
                    .getProperties()
                    .get(configurationProperty);

            if(configurationPropertyValue != null) {
                return new SchemaGenerationConfigurationPropertyValue(
                        configurationProperty,
                        configurationPropertyValue
                );
            }
        }

        return null;
    }

    private Dialect getDialectSupportingBatchVersionedEntities() {
        // Returns null without logging when no DatabaseInfo was read.
        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();

        if(dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();

            // Matches the name case-insensitively. A major version of 19 yields an OracleDialect
            // built for version 19, while 11 yields null.
            if("oracle".equalsIgnoreCase(databaseName)) {
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ? new OracleDialect(DatabaseVersion.make(Integer.valueOf(dialectResolutionInfo.getDatabaseMajorVersion()))) : null;
            }

            // Any other database name is logged as an error and the method returns null.
            LogUtils.LOGGER.error(
                    "The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. This might indicate a bug in this framework!"
            );
        }

        return null;
    }

    private void scanStatementCachingProperties() {
        // Checked before submitting, so no Action is created when metadata is missing.
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // These defaults let an unknown database type pass: caching is on and the size
                    // of 256 equals the threshold rather than falling below it.
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;

                    if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Stored as a String from the parsed URL. A non-numeric value makes
                        // parseInt throw inside the Action. Caching stays assumed on for this
                        // database type.
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Both MySQL driver paths in newInstance store values under these keys.
                        // Only a Boolean TRUE enables caching, and the size must be an Integer for
                        // the cast.
                        statementCacheEnabled = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts")
                        );
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // implicitStatementCacheSize holds the result of the driver's
                        // statementCacheSize getter, which newInstance stores under this name.
                        statementCacheEnabled = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled")
                        );
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                "implicitStatementCacheSize"
                        );
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Caching counts as enabled only when disableStatementPooling is exactly
                        // the String false. When the key is absent, caching counts as disabled and
                        // the event is sent.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling")
                        );
                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties()
                            .get("statementPoolingCacheSize");
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // Example: a PostgreSQL cache of 128 queries sends the event, while 256 or
                    // more with caching on does not.
                    if(!statementCacheEnabled || statementCacheSize < 256) {
                        sender.send(new JdbcCache8914970511Event());
                    }
                }
            });
        }
    }

    private void scanBasicProperties() {

        if (databaseMetadataContext.databaseInfo != null) {
            executor.execute(
                new Action() {
                    @Override
                    public void execute() {
                        // Only SQL Server is checked. The event is sent unless
                        // sendStringParametersAsUnicode is exactly the String false, so a missing
                        // key also sends it.
                        if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                            boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode")
                            );
                            if (!sendStringParametersAsUnicodeDisabled) {
                                sender.send(new JdbcEncoding475515599Event());
                            }
                        }
                    }
                }
            );
        }
    }

    /**
     * Holds what newInstance read from one temporary connection. The dialect resolution source and
     * info are created on first request and then reused.
     */
    static final class DatabaseMetadataContext {
        /**
         * Null when metadata could not be read. Both lazy getters and the driver checks test it
         * first.
         */
        private final DatabaseInfo databaseInfo;

        private DialectResolutionInfoSource dialectResolutionInfoSource;

        private DialectResolutionInfo dialectResolutionInfo;

        /**
         * The driver default from Statement.getFetchSize, or null when that probe failed.
         */
        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        /**
         * Creates the source at most once, and only when DatabaseInfo exists; otherwise every call
         * returns null.
         */
        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            if (dialectResolutionInfoSource == null && databaseInfo != null) {
                dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(databaseInfo);
            }
            return dialectResolutionInfoSource;
        }

        DialectResolutionInfo getDialectResolutionInfo() {
            if (dialectResolutionInfo == null && databaseInfo != null) {
                // The source builds a fresh info object on each call, so caching it here gives
                // every check the same instance.
                dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            // AtomicReference serves as a mutable holder because the doWork lambda can only
            // capture effectively final locals. Whatever was set before a failure survives into
            // the returned context.
            AtomicReference<DatabaseInfo> databaseInfo = new AtomicReference<>();
            AtomicReference<Integer> jdbcFetchSize = new AtomicReference<>();
            // try-with-resources closes the temporary session once the work completes or fails.
            try (SessionImplementor session = sessionFactory.openTemporarySession()) {
                session.doWork(connection -> {
                    try {
                        // The info is stored before any driver-specific probing, so a later
                        // SQLException from an unwrap keeps the basic metadata.
                        DatabaseInfo databaseInfoObject = getDatabaseInfo(connection.getMetaData());
                        databaseInfo.set(databaseInfoObject);
                        // Each database type below unwraps the connection to a driver class loaded
                        // by name. When that class is missing, the probing for that type is
                        // skipped.
                        if (DatabaseType.POSTGRESQL == databaseInfoObject.getDatabaseType()) {
                            Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
                                "org.postgresql.jdbc.PgConnection"
                            );
                            Class driverClass = ReflectionUtils.getClassOrNull(
                                "org.postgresql.Driver"
                            );

                            if (connectionClass != null && driverClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                // The driver's static parseURL re-parses the connection URL into a
                                // fresh Properties object, and its entries are merged into the
                                // driver properties.
                                String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                if (url != null) {
                                    Properties driverProperties =
                                        (Properties) ReflectionUtils.invokeStaticMethodOrNull(
                                            driverClass,
                                            "parseURL",
                                            url,
                                            new Properties()
                                        );

                                    if (driverProperties != null) {
                                        databaseInfoObject.getDriverProperties().putAll(
                                            (Map<? extends String, ? extends Object>) (Map) driverProperties
                                        );
                                    }
                                }

                                // Read after the URL merge, so the live executor field overrides
                                // any reWriteBatchedInserts value taken from the URL.
                                // String.valueOf keeps the value a String, which is what
                                // scanBatchingProperties casts it to.
                                Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                if (queryExecutor != null) {
                                    Object reWriteBatchedInserts =
                                        ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");

                                    if (reWriteBatchedInserts != null) {
                                        databaseInfoObject.getDriverProperties().put(
                                                "reWriteBatchedInserts",
                                                String.valueOf(reWriteBatchedInserts)
                                        );
                                    }
                                }
                            }
                        } else if (DatabaseType.MYSQL == databaseInfoObject.getDatabaseType()) {
                            // The first driver class tried. Here properties are queried by name
                            // through the property set's getBooleanProperty, and each runtime
                            // property's value getter supplies what is stored.
                            Class<? extends Connection> connectionClass =ReflectionUtils.getClassOrNull(
                                "com.mysql.cj.jdbc.JdbcConnection"
                            );

                            if (connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);

                                Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");

                                if (propertySet != null) {
                                    Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(
                                        propertySet,
                                        "getBooleanProperty",
                                        String.class
                                    );

                                    if (getBooleanPropertyMethod != null) {
                                        Object runtimeProperty = ReflectionUtils.invokeMethod(
                                            propertySet,
                                            getBooleanPropertyMethod,
                                            "cachePrepStmts"
                                        );
                                        // A null runtime property leaves the key absent, which the
                                        // checks treat as disabled or as the default size.
                                        if (runtimeProperty != null) {
                                            databaseInfoObject.getDriverProperties().put(
                                                    "cachePrepStmts",
                                                    ReflectionUtils.invokeGetter(
                                                            runtimeProperty,
                                                            "value"
                                                    )
                                            );
                                        }

                                        runtimeProperty = ReflectionUtils.invokeMethod(
                                            propertySet,
                                            getBooleanPropertyMethod,
                                            "prepStmtCacheSize"
                                        );
                                        if (runtimeProperty != null) {
                                            databaseInfoObject.getDriverProperties().put(
                                                    "prepStmtCacheSize",
                                                    ReflectionUtils.invokeGetter(
                                                            runtimeProperty,
                                                            "value"
                                                    )
                                            );
                                        }

                                        runtimeProperty = ReflectionUtils.invokeMethod(
                                            propertySet,
                                            getBooleanPropertyMethod,
                                            "rewriteBatchedStatements"
                                        );
                                        if (runtimeProperty != null) {
                                            databaseInfoObject.getDriverProperties().put(
                                                    "rewriteBatchedStatements",
                                                    ReflectionUtils.invokeGetter(
                                                            runtimeProperty,
                                                            "value"
                                                    )
                                            );
                                        }
                                    }
                                }
                            } else {
                                // Used when the first class is absent. Its plain getters are
                                // stored under the same keys, cachePrepStmts, prepStmtCacheSize
                                // and rewriteBatchedStatements, so the checks read one key set for
                                // both paths.
                                connectionClass = ReflectionUtils.getClassOrNull(
                                    "com.mysql.jdbc.ConnectionProperties"
                                );

                                if (connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);

                                    Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,
                                        "cachePreparedStatements"
                                    );
                                    if (cachePreparedStatements != null) {
                                        databaseInfoObject.getDriverProperties().put(
                                            "cachePrepStmts",
                                            cachePreparedStatements
                                        );
                                    }

                                    Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,
                                        "preparedStatementCacheSize"
                                    );
                                    if (preparedStatementCacheSize != null) {
                                        databaseInfoObject.getDriverProperties().put(
                                            "prepStmtCacheSize",
                                            preparedStatementCacheSize
                                        );
                                    }

                                    Object rewriteBatchedStatements = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,
                                        "rewriteBatchedStatements"
                                    );
                                    if (rewriteBatchedStatements != null) {
                                        databaseInfoObject.getDriverProperties().put(
                                            "rewriteBatchedStatements",
                                            rewriteBatchedStatements
                                        );
                                    }
                                }
                            }
                        } else if (DatabaseType.ORACLE == databaseInfoObject.getDatabaseType()) {
                            // The statementCacheSize getter is stored under
                            // implicitStatementCacheSize, the key scanStatementCachingProperties
                            // reads.
                            Class<? extends Connection> connectionClass =ReflectionUtils.getClassOrNull(
                                "oracle.jdbc.OracleConnection"
                            );

                            if (connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);

                                Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(
                                    dbConnection,
                                    "implicitCachingEnabled"
                                );

                                if (implicitCachingEnabled != null) {
                                    databaseInfoObject.getDriverProperties().put("implicitCachingEnabled", implicitCachingEnabled);
                                }

                                Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,
                                        "statementCacheSize"
                                );

                                if (implicitStatementCacheSize != null) {
                                    databaseInfoObject.getDriverProperties().put("implicitStatementCacheSize", implicitStatementCacheSize);
                                }
                            }
                        } else if (DatabaseType.SQLSERVER == databaseInfoObject.getDatabaseType()) {
                            Class<? extends Connection> connectionClass =ReflectionUtils.getClassOrNull(
                                "com.microsoft.sqlserver.jdbc.SQLServerConnection"
                            );

                            if (connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);

                                // The driver's whole active property set is copied as it is. The
                                // SQL Server checks compare its values with the String form of
                                // false.
                                Properties activeConnectionProperties =
                                    (Properties) ReflectionUtils.getFieldValueOrNull(
                                        dbConnection,
                                        "activeConnectionProperties"
                                    );

                                if (activeConnectionProperties != null) {
                                    databaseInfoObject.getDriverProperties().putAll(
                                        (Map<? extends String, ? extends Object>) (Map) activeConnectionProperties
                                    );
                                }
                            }
                        }
                    }
                    catch (SQLException ignore) {
                        // A metadata failure does not stop the fetch-size probe below, which runs
                        // on the same connection.
                        LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                    }

                    Statement statement = null;
                    try {
                        // A throwaway Statement reports the driver's default fetch size. It is
                        // closed in finally, and any failure to close is ignored.
                        statement = connection.createStatement();
                        jdbcFetchSize.set(statement.getFetchSize());
                    } catch (SQLException ignore) {
                        LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                    } finally {
                        try {
                            if(statement != null) {
                                statement.close();
                            }
                        } catch (SQLException ignore) {
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure, including a failure to open the session, is logged. The context is
                // still built from whatever the holders contain, possibly null for both.
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            }
            return new DatabaseMetadataContext(databaseInfo.get(), jdbcFetchSize.get());
        }
    }

    /**
     * Adapts DatabaseInfo for DialectFactory. Each getDialectResolutionInfo call copies the eight
     * metadata values into a new BasicDialectResolutionInfo.
     */
    private static final class BasicDialectResolutionInfoSource implements DialectResolutionInfoSource {

        private final DatabaseInfo databaseInfo;

        private BasicDialectResolutionInfoSource(DatabaseInfo databaseInfo) {
            this.databaseInfo = databaseInfo;
        }

        @Override
        public DialectResolutionInfo getDialectResolutionInfo() {
            return new BasicDialectResolutionInfo(
                databaseInfo.getDatabaseName(),
                databaseInfo.getDatabaseVersion(),
                databaseInfo.getDatabaseMajorVersion(),
                databaseInfo.getDatabaseMinorVersion(),
                databaseInfo.getDriverName(),
                databaseInfo.getDriverMajorVersion(),
                databaseInfo.getDriverMinorVersion(),
                databaseInfo.getSQLKeywords()
            );
        }
    }

    /**
     * Adds no members, so DatabaseInfo's methods or the interface's defaults must supply every
     * method DialectResolutionInfo requires.
     */
    private static final class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {

        private BasicDialectResolutionInfo(
                String databaseName,
                String databaseVersion,
                int databaseMajorVersion,
                int databaseMinorVersion,
                String driverName,
                int driverMajorVersion,
                int driverMinorVersion,
                String sqlKeywords) {

            super(
                databaseName,
                databaseVersion,
                databaseMajorVersion,
                databaseMinorVersion,
                driverName,
                driverMajorVersion,
                driverMinorVersion,
                sqlKeywords
            );
        }
    }

    /**
     * A name and value pair for a configuration property, as read from the session factory
     * properties.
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
     * Pairs the property with the schema action parsed from its value, computed once at
     * construction.
     */
    private static final class SchemaGenerationConfigurationPropertyValue extends ConfigurationPropertyValue {
        private final org.hibernate.tool.schema.Action schemaGenerationAction;

        SchemaGenerationConfigurationPropertyValue(String name, String value) {
            super(name, value);

            // Only names starting with jakarta.persistence use the JPA interpretation;
            // hibernate.hbm2ddl.auto and the javax names use the hbm2ddl interpretation.
            schemaGenerationAction = name.startsWith("jakarta.persistence") ?
                    org.hibernate.tool.schema.Action.interpretJpaSetting(value) :
                    org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(value);
        }

        org.hibernate.tool.schema.Action getSchemaGenerationAction() {
            return schemaGenerationAction;
        }
    }

    /**
     * Each metadata call has its own try, so a failure leaves only that value at its default of
     * null or 0 and logs a warning, while the remaining values are still read.
     */
    private static DatabaseInfo getDatabaseInfo(DatabaseMetaData databaseMetaData) {
        String databaseName = null;
        String databaseVersion = null;
        int databaseMajorVersion = 0;
        int databaseMinorVersion = 0;
        String driverName = null;
        String sqlKeywords = null;

        try {
            databaseName = databaseMetaData.getDatabaseProductName();
        } catch (SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseProductName. Some database checks will be disabled.");
        }
        try {
            databaseVersion = databaseMetaData.getDatabaseProductVersion();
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
        // In JDBC, getDriverMajorVersion and getDriverMinorVersion declare no SQLException, so
        // they need no try.
        int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
        int driverMinorVersion = databaseMetaData.getDriverMinorVersion();
        try {
            sqlKeywords = databaseMetaData.getSQLKeywords();
        } catch (SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDriverName. Some database checks will be disabled.");
        }
        // Always returns an object, even when every call failed, so this method never hands
        // newInstance a null DatabaseInfo.
        return new DatabaseInfo(
            databaseName,
            databaseVersion,
            databaseMajorVersion,
            databaseMinorVersion,
            driverName,
            driverMajorVersion,
            driverMinorVersion,
            sqlKeywords
        );
    }
}
