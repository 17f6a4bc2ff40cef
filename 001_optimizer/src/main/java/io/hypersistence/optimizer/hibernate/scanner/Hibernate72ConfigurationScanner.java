/*
 * Checks a built Hibernate session factory's settings, services and live JDBC connection metadata,
 * and sends an event for each finding worth reporting. The constructor captures the session
 * factory options, the service registry and a DatabaseMetadataContext. That context opens one
 * temporary session to read database metadata, driver properties and the default statement fetch
 * size, and every check then shares it. scan runs the connection-provider, dialect, transaction,
 * configuration-property and driver-property checks in that order. Each check is wrapped in an
 * Action handed to the inherited executor and reports through the inherited sender. Parts that
 * need database details are skipped when the metadata could not be read.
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
import org.hibernate.engine.jdbc.connections.internal.DataSourceConnectionProvider;
import org.hibernate.engine.jdbc.connections.internal.DriverManagerConnectionProvider;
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
 * <code>Hibernate72ConfigurationScanner</code> - Hibernate configuration scanner
 */
public final class Hibernate72ConfigurationScanner extends AbstractHibernateScanner {

    /**
     * Options of the built session factory, read by the transaction, logging, batching, fetching
     * and query checks.
     */
    private final SessionFactoryOptions sessionFactoryOptions;
    private final ServiceRegistryImplementor serviceRegistry;
    /**
     * Built once at construction. Its database info and fetch size are null when reading the
     * connection failed, and the checks treat null as "unknown" and skip the related findings.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * Building the metadata context opens a temporary session, so a scanner needs a session
     * factory that can hand out connections. newInstance catches any exception there, so
     * construction still succeeds with an empty context instead of failing.
     */
    public Hibernate72ConfigurationScanner(ConfigContext context) {
        super( context );

        SessionFactoryImplementor sessionFactory = getSessionFactory();
        sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
        serviceRegistry = sessionFactory.getServiceRegistry();
        databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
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
        // The provider is looked up in the service registry; a null result produces no event at
        // all.
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
                if(connectionProvider != null) {
                    // A DriverManagerConnectionProvider gets its own event. DataSource-based,
                    // multi-tenant DataSource-based and user-supplied providers are accepted
                    // silently. Any other provider type falls through to the second event unless
                    // it is the Quarkus provider.
                    if(connectionProvider instanceof DriverManagerConnectionProvider) {
                        sender.send(new Connection5390468036Event());
                    } else if(!(connectionProvider instanceof DataSourceConnectionProvider) &&
                            !(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) &&
                            !(connectionProvider instanceof UserSuppliedConnectionProviderImpl)) {

                            // The class is looked up by name, so the check works whether or not
                            // that library is on the classpath. A null lookup result means the
                            // provider cannot be of that type.
                            Class<? extends ConnectionProvider> quarkusConnectionProviderClass =
                                    ReflectionUtils.getClassOrNull("io.quarkus.hibernate.orm.runtime.customized.QuarkusConnectionProvider");

                            if(quarkusConnectionProviderClass != null && quarkusConnectionProviderClass.isInstance(connectionProvider)) {
                                return;
                            }
                        sender.send(new Connection9903031104Event());
                    }
                }
            }
        });
    }

    private void scanDialect() {
        // Compares the configured dialect with the one Hibernate would pick from the live database
        // metadata, and reports when they differ.
        executor.execute(new Action() {
            @Override
            public void execute() {
                Dialect suggestedDialect = getSuggestedDialect();

                // The classes must match exactly. A configured dialect that is a subclass of the
                // suggested one still counts as a mismatch.
                if(suggestedDialect != null && !suggestedDialect.getClass().equals(dialect.getClass())) {
                    DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();

                    // Without resolution info there is no database evidence behind the suggestion,
                    // so nothing is reported.
                    if(dialectResolutionInfo != null) {
                        sender.send(new Dialect5088476391Event());
                    }
                }
            }
        });
    }

    /**
     * Asks Hibernate's DialectFactory to resolve a dialect from the captured database metadata, as
     * if no dialect had been configured. Returns null when no metadata was read or when resolution
     * throws a HibernateException.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource =
                databaseMetadataContext.getDialectResolutionInfoSource();

        if(dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService =
                        serviceRegistry.getService(ConfigurationService.class);

                DialectFactory dialectFactory = serviceRegistry.getService(
                        DialectFactory.class
                );

                // The settings are copied first so the configuration service's own map is left
                // untouched. The explicit "hibernate.dialect" entry is then removed, because the
                // factory would otherwise return the configured dialect instead of resolving one
                // from the metadata.
                Map settings = new HashMap<>(configurationService.getSettings());
                settings.remove("hibernate.dialect");
                return dialectFactory.buildDialect(
                        settings,
                        dialectResolutionInfoSource
                );
            } catch (HibernateException e) {
                // The failure is downgraded to a warning. scanDialect then sees null and reports
                // nothing.
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }

        return null;
    }

    private void scanTransaction() {
        // Two independent findings: a connection release mode of AFTER_STATEMENT, and auto-commit
        // left to the session on a resource-local setup.
        executor.execute(new Action() {
            @Override
            public void execute() {
                TransactionCoordinatorBuilder transactionCoordinatorBuilder =
                        serviceRegistry.getService(TransactionCoordinatorBuilder.class);

                // The coordinator builder is taken from the registry and used without a null
                // check, so this check relies on Hibernate always registering one.
                boolean isJta = transactionCoordinatorBuilder.isJta();
                if (ConnectionReleaseMode.AFTER_STATEMENT ==
                        sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()) {
                    sender.send(new Connection1641560279Event());
                }

                // Under JTA the container controls transactions, so only non-JTA setups are
                // checked for the provider-disables-auto-commit hint.
                if(!isJta && !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit()) {
                    sender.send(new Connection9071557016Event());
                }
            }
        });
    }

    private void scanConfigurationProperties() {
        // Each sub-scan queues its own Action. A failure in one does not stop the others from
        // being queued.
        scanLoggingProperties();
        scanBatchingProperties();
        scanFetchingProperties();
        scanSchemaGenerationProperties();
        scanQueryProperties();
        scanEnversProperties();
    }

    private void scanDriverProperties() {
        // Both driver-property checks need the database info and queue nothing when it is missing.
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    private void scanLoggingProperties() {
        // Three independent findings come from Hibernate's SQL statement logger and options:
        // output to standard out, formatted SQL, and SQL comments. Any combination may fire.
        executor.execute(new Action() {
            @Override
            public void execute() {
                JdbcServices jdbcServices = serviceRegistry.getService(JdbcServices.class);
                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();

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
        // Checks the JDBC batch size configured in Hibernate, then the driver-level batch
        // rewriting for PostgreSQL and MySQL.
        executor.execute(new Action() {
            @Override
            public void execute() {
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);

                // Only the built-in BatchBuilderImpl exposes the batch size, so a custom
                // BatchBuilder skips the Hibernate batching findings entirely.
                if(batchBuilder instanceof BatchBuilderImpl) {
                    BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;
                    // A batch size of 0 or 1 means batching is off, which is reported instead of
                    // the ordering flags. For example, size 1 gives the size event only, while
                    // size 30 with insert ordering off gives the insert-ordering event.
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

                // The driver-rewrite check runs even when the Hibernate batch size check fired,
                // since it depends only on the database type.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();

                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // For PostgreSQL, the value is stored as a String by
                        // DatabaseMetadataContext, so it is parsed here. An absent key counts as
                        // false and produces the event.
                        String reWriteBatchedInsertsValue =
                                (String) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                        "reWriteBatchedInserts"
                                );

                        boolean reWriteBatchedInserts = false;
                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if(!reWriteBatchedInserts) {
                            sender.send(new JdbcBatch243537492Event());
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseType)) {
                        // For MySQL, the stored value is compared against Boolean.TRUE, so only a
                        // Boolean true counts as enabled. A missing key or any other value
                        // produces the event.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                        "rewriteBatchedStatements"
                                )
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
        // Compares Hibernate's configured fetch size with the driver's default Statement fetch
        // size captured at construction.
        executor.execute(new Action() {
            @Override
            public void execute() {

                Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();

                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // With a positive driver default, an unset Hibernate value or one no larger than
                // the default is reported. For example, default 10 with configured 10 gives the
                // event, while configured 100 does not. With no or zero default, any explicitly
                // configured value is reported.
                if(defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if(jdbcFetchSizeConfigurationProperty != null) {
                        if(jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
                            sender.send(new Fetch2162256056Event());
                        }
                    }
                    else {
                        sender.send(new Fetch2162256056Event());
                    }
                } else if(jdbcFetchSizeConfigurationProperty != null) {
                    sender.send(new Fetch2162256056Event());
                }

                // Independent of the fetch size: loading lazy associations outside a transaction
                // is reported on its own.
                if(sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(new Fetch8467734827Event());
                }
            }
        });
    }

    private void scanSchemaGenerationProperties() {
        // Reports the first schema-generation property found, provided it resolves to an action
        // that creates, drops or updates the schema.
        executor.execute(new Action() {
            @Override
            public void execute() {
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue =
                        getSchemaGenerationConfigurationPropertyValue();

                if(schemaGenerationConfigurationPropertyValue != null) {
                    SchemaGenerationEvent event = null;

                    // Any other action, such as NONE or VALIDATE, leaves event null and nothing is
                    // sent.
                    switch (schemaGenerationConfigurationPropertyValue.getSchemaGenerationAction()) {
                        case DROP:
                        case CREATE:
                        case CREATE_ONLY:
                        case CREATE_DROP:
                        case UPDATE: {
                            event = new SchemaGenerationEvent(
                                    schemaGenerationConfigurationPropertyValue.getName(),
                                    schemaGenerationConfigurationPropertyValue.getValue()
                            );
                            break;
                        }
                    }

                    if(event != null) {
                        sender.send(event);
                    }
                }
            }
        });
    }

    private void scanQueryProperties() {
        // Four independent query findings. The dialect-specific one applies only to Oracle, SQL
        // Server and DB2 dialects, including their subclasses.
        executor.execute(new Action() {
            @Override
            public void execute() {
                if(dialect instanceof OracleDialect || dialect instanceof SQLServerDialect || dialect instanceof DB2Dialect) {
                    ValueHandlingMode valueHandlingMode = sessionFactoryOptions.getCriteriaValueHandlingMode();
                    // For those dialects, criteria literals are expected to be bound as
                    // parameters. Any other value handling mode, such as INLINE, is reported.
                    if(valueHandlingMode != ValueHandlingMode.BIND) {
                        sender.send(new Query1277017085Event());
                    }
                }

                if(!sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
                    sender.send(new Query2468924130Event());
                }

                if(!sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
                    sender.send(new Query7786258879Event());
                }

                // Only the presence of the key in the session factory properties is checked. An
                // explicit value of any size suppresses the event, and relying on the default
                // triggers it.
                if(getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
                    sender.send(new Query3924404891Event());
                }
            }
        });
    }

    private void scanEnversProperties() {
        // Envers is reached entirely through reflection, so the check runs without a compile-time
        // dependency on it. It does nothing when the class or the service is missing.
        executor.execute(new Action() {
            @Override
            public void execute() {
                Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull(
                        "org.hibernate.envers.boot.internal.EnversService"
                );

                if(enversServiceClass != null) {
                    Service enversService = getSessionFactory()
                            .getServiceRegistry()
                            .getService(enversServiceClass);

                    if(enversService != null) {
                        // The service's enabled flag is read reflectively. An audit strategy is
                        // only inspected when auditing is actually on.
                        boolean enversEnabled = (boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");
                        if (enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils.getClass(
                                    "org.hibernate.envers.strategy.internal.ValidityAuditStrategy"
                            );
                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();
                            // isAssignableFrom accepts the validity strategy and any subclass of
                            // it. Every other strategy class is reported.
                            if (!validityAuditStrategyClass.isAssignableFrom(currentAuditStrategyClass)) {
                                sender.send(new Envers1668896576Event());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the first schema-generation property present in the session factory properties, or
     * null when none is set.
     */
    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String[] configurationProperties = new String[] {
                "hibernate.hbm2ddl.auto",
                "javax.persistence.schema-generation.database.action",
                "javax.persistence.schema-generation.scripts.action",
                "jakarta.persistence.schema-generation.database.action",
                "jakarta.persistence.schema-generation.scripts.action"
        };

        // The array order sets precedence. For example, when both hibernate.hbm2ddl.auto and a
        // jakarta.persistence action are set, only the hbm2ddl value is considered.
        for (String configurationProperty : configurationProperties) {
            String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);

            if( configurationPropertyValue != null ) {
                return new SchemaGenerationConfigurationPropertyValue(
                        configurationProperty,
                        configurationPropertyValue
                );
            }
        }

        return null;
    }

    private Dialect getDialectSupportingBatchVersionedEntities() {

        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();

        if(dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();

            if("oracle".equalsIgnoreCase(databaseName)) {
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ?
                        new OracleDialect(DatabaseVersion.make(dialectResolutionInfo.getDatabaseMajorVersion())) :
                        null;
            }

            LogUtils.LOGGER.error("The " + databaseName + " database is not known to break JDBC batching when " +
                    "using optimistic locking. This might indicate a bug in this framework!");
        }

        return null;
    }

    private void scanStatementCachingProperties() {
        // The database check happens before queuing, so no Action is created at all when the
        // metadata is unknown.
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    boolean statementCacheEnabled = true;
                    // These defaults apply when a driver property is absent. Cache on with size
                    // 256 passes the check, so an unknown or other database type never reports.
                    int statementCacheSize = 256;

                    if (DatabaseType.POSTGRESQL.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())
                    ) {
                        String preparedStatementCacheQueries =
                                (String) databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("preparedStatementCacheQueries");

                        if (preparedStatementCacheQueries != null) {
                            // The PostgreSQL property arrives as a String from URL parsing. A
                            // value such as "128" becomes 128, which is below 256 and is reported.
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if (DatabaseType.MYSQL.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())
                    ) {
                        // For MySQL, caching is off unless the driver reported a Boolean true. The
                        // cache size is only overridden when the driver supplied a value.
                        statementCacheEnabled = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("cachePrepStmts")
                        );

                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("prepStmtCacheSize");

                        if (prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.ORACLE.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())
                    ) {
                        // For Oracle, the captured implicit-caching flag and statement cache size
                        // are read under the keys newInstance stored them with.
                        statementCacheEnabled = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("implicitCachingEnabled")
                        );

                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("implicitStatementCacheSize");

                        if (prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.SQLSERVER.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())
                    ) {
                        // SQL Server properties are copied as strings, so pooling counts as
                        // enabled only when disableStatementPooling is exactly "false". An absent
                        // key means disabled and is reported.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("disableStatementPooling")
                        );

                        String statementPoolingCacheSize =
                                (String) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("statementPoolingCacheSize");

                        if (statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // Either condition alone reports. For example, cache enabled with size 100 is
                    // reported, and cache disabled with size 500 is reported too.
                    if (!statementCacheEnabled || statementCacheSize < 256) {
                        sender.send(new JdbcCache8914970511Event());
                    }
                }
            });
        }
    }

    private void scanBasicProperties() {
        // Only SQL Server is examined, and only when its metadata was captured.
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if (DatabaseType.SQLSERVER.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())
                    ) {
                        // Unicode sending counts as disabled only when the copied property is the
                        // string "false". An absent key or "true" means strings are sent as
                        // Unicode, which is reported.
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("sendStringParametersAsUnicode")
                        );

                        if (!sendStringParametersAsUnicodeDisabled) {
                            sender.send(new JdbcEncoding475515599Event());
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds what one temporary connection revealed: database and driver info, driver properties
     * enriched per vendor, and the default Statement fetch size. The scanner's checks share one
     * instance.
     */
    static final class DatabaseMetadataContext {
        private final DatabaseInfo databaseInfo;

        /**
         * This field and the one below are filled lazily on first request. Both stay null whenever
         * databaseInfo is null.
         */
        private DialectResolutionInfoSource dialectResolutionInfoSource;

        private DialectResolutionInfo dialectResolutionInfo;

        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            // Creates the source once and caches it. Later calls return the same instance, or null
            // when the database info is unknown.
            if(dialectResolutionInfoSource == null && databaseInfo != null) {
                dialectResolutionInfoSource = new BasicDialectResolutionInfoSource (databaseInfo);
            }
            return dialectResolutionInfoSource;
        }

        DialectResolutionInfo getDialectResolutionInfo() {
            // Caches the first resolution info obtained from the source, so repeated dialect
            // checks share one object.
            if(dialectResolutionInfo == null && databaseInfo != null) {
                dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Opens a temporary session and reads everything through its JDBC connection inside
         * doWork. The session is closed by try-with-resources. Any exception from opening, working
         * or closing is logged, and the context is built from whatever was captured before the
         * failure.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {

            // The lambda cannot assign local variables of this method, so results leave the doWork
            // callback through these holders. Both stay null if the callback never stores a value.
            AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();

            try (SessionImplementor temporarySession = sessionFactory.openTemporarySession()) {
                temporarySession.doWork(connection -> {
                    try {
                        // The info is stored before any vendor-specific probing. A later failure
                        // therefore still leaves the basic metadata available.
                        DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                        databaseInfoAtomicReference.set(databaseInfo);

                        // For PostgreSQL, driver properties come from reparsing the connection URL
                        // with the driver's own parser. That makes URL options such as
                        // preparedStatementCacheQueries visible to the checks.
                        if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                            Class<? extends java.sql.Connection> connectionClass =
                                    ReflectionUtils.getClassOrNull(
                                            "org.postgresql.jdbc.PgConnection"
                                    );

                            Class driverClass =
                                    ReflectionUtils.getClassOrNull(
                                            "org.postgresql.Driver"
                                    );

                            // Both driver classes must be loadable. Otherwise the PostgreSQL
                            // driver properties stay as the DatabaseInfo default provides them.
                            if(connectionClass != null && driverClass != null) {
                                java.sql.Connection dbConnection = connection.unwrap(connectionClass);
                                String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                if (url != null) {
                                    Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(
                                            driverClass,
                                            "parseURL",
                                            url,
                                            new Properties()
                                    );
                                    if (driverProperties != null) {
                                        // The raw cast lets the Properties entries be copied into
                                        // the driver property map, which the checks read as Object
                                        // values.
                                        databaseInfo.getDriverProperties().putAll(
                                                (Map<? extends String, ? extends Object>) (Map) driverProperties
                                        );
                                    }
                                }

                                // This runs after the URL merge, so a reWriteBatchedInserts value
                                // read from the live query executor overwrites any URL-derived
                                // entry. It is stored as a String because the batching check
                                // parses it.
                                Object queryExecutor = ReflectionUtils.getFieldValueOrNull(
                                        dbConnection,
                                        "queryExecutor"
                                );

                                if(queryExecutor != null) {
                                    Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(
                                            queryExecutor,
                                            "reWriteBatchedInserts"
                                    );
                                    if (reWriteBatchedInserts != null) {
                                        databaseInfo.getDriverProperties().put(
                                                "reWriteBatchedInserts",
                                                String.valueOf(reWriteBatchedInserts)
                                        );
                                    }
                                }
                            }
                        } else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()){
                            // For MySQL, properties are read from the connection's property set at
                            // runtime. When this connection type cannot be loaded, a second type
                            // with bean getters is tried instead.
                            Class<? extends java.sql.Connection> connectionClass =
                                    ReflectionUtils.getClassOrNull(
                                            "com.mysql.cj.jdbc.JdbcConnection"
                                    );

                            if(connectionClass != null) {
                                java.sql.Connection dbConnection = connection.unwrap(connectionClass);
                                // Each property is only stored when the property set and its
                                // lookup method are found, and the runtime property object is
                                // non-null. The stored entry is whatever the property's value
                                // getter returns.
                                Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");

                                if(propertySet != null) {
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
                                        if (runtimeProperty != null) {
                                            databaseInfo.getDriverProperties()
                                                    .put(
                                                            "cachePrepStmts",
                                                            ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                    );
                                        }

                                        runtimeProperty = ReflectionUtils.invokeMethod(
                                                propertySet,
                                                getBooleanPropertyMethod,
                                                "prepStmtCacheSize"
                                        );
                                        if (runtimeProperty != null) {
                                            databaseInfo.getDriverProperties()
                                                    .put(
                                                            "prepStmtCacheSize",
                                                            ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                    );
                                        }

                                        runtimeProperty = ReflectionUtils.invokeMethod(
                                                propertySet,
                                                getBooleanPropertyMethod,
                                                "rewriteBatchedStatements"
                                        );
                                        if (runtimeProperty != null) {
                                            databaseInfo.getDriverProperties()
                                                    .put(
                                                            "rewriteBatchedStatements",
                                                            ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                    );
                                        }
                                    }
                                }
                            } else {
                                // This fallback maps the getter names onto the same keys the
                                // primary path uses (cachePrepStmts, prepStmtCacheSize,
                                // rewriteBatchedStatements), so the caching and batching checks
                                // read both paths alike.
                                connectionClass =
                                        ReflectionUtils.getClassOrNull(
                                                "com.mysql.jdbc.ConnectionProperties"
                                        );

                                if(connectionClass != null) {
                                    java.sql.Connection dbConnection = connection.unwrap(connectionClass);

                                    Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull(
                                            dbConnection,
                                            "cachePreparedStatements"
                                    );

                                    if (cachePreparedStatements != null) {
                                        databaseInfo.getDriverProperties()
                                                .put(
                                                        "cachePrepStmts",
                                                        cachePreparedStatements
                                                );
                                    }

                                    Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull(
                                            dbConnection,
                                            "preparedStatementCacheSize"
                                    );

                                    if (preparedStatementCacheSize != null) {
                                        databaseInfo.getDriverProperties()
                                                .put(
                                                        "prepStmtCacheSize",
                                                        preparedStatementCacheSize
                                                );
                                    }

                                    Object rewriteBatchedStatements = ReflectionUtils.invokeGetterOrNull(
                                            dbConnection,
                                            "rewriteBatchedStatements"
                                    );

                                    if (rewriteBatchedStatements != null) {
                                        databaseInfo.getDriverProperties()
                                                .put(
                                                        "rewriteBatchedStatements",
                                                        rewriteBatchedStatements
                                                );
                                    }
                                }
                            }
                        } else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()){
                            // For Oracle, implicit statement caching settings are read from the
                            // unwrapped connection's getters.
                            Class<? extends java.sql.Connection> connectionClass =
                                    ReflectionUtils.getClassOrNull(
                                            "oracle.jdbc.OracleConnection"
                                    );

                            if(connectionClass != null) {
                                java.sql.Connection dbConnection = connection.unwrap(connectionClass);
                                Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,
                                        "implicitCachingEnabled"
                                );

                                if(implicitCachingEnabled != null) {
                                    databaseInfo.getDriverProperties()
                                            .put(
                                                    "implicitCachingEnabled",
                                                    implicitCachingEnabled
                                            );
                                }

                                // The driver's statementCacheSize getter is stored under the key
                                // implicitStatementCacheSize, which is the name
                                // scanStatementCachingProperties reads.
                                Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,
                                        "statementCacheSize"
                                );

                                if (implicitStatementCacheSize != null) {
                                    databaseInfo.getDriverProperties()
                                            .put(
                                                    "implicitStatementCacheSize",
                                                    implicitStatementCacheSize
                                            );
                                }
                            }
                        } else if(DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()){
                            // For SQL Server, the driver's active connection properties are copied
                            // wholesale as strings. That covers disableStatementPooling,
                            // statementPoolingCacheSize and sendStringParametersAsUnicode.
                            Class<? extends java.sql.Connection> connectionClass =
                                    ReflectionUtils.getClassOrNull(
                                            "com.microsoft.sqlserver.jdbc.SQLServerConnection"
                                    );

                            if(connectionClass != null) {
                                java.sql.Connection dbConnection = connection.unwrap(connectionClass);
                                Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(
                                        dbConnection,
                                        "activeConnectionProperties"
                                );

                                if(activeConnectionProperties != null) {
                                    databaseInfo.getDriverProperties()
                                            .putAll((Map<? extends String, ? extends Object>) (Map) activeConnectionProperties);
                                }
                            }
                        }
                    } catch (SQLException e) {
                        // A SQLException anywhere above leaves any already stored database info in
                        // place. The fetch size probe below still runs.
                        LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                    }

                    // The fetch size is read from a fresh Statement, so it reflects the driver or
                    // connection default rather than any Hibernate setting.
                    Statement statement = null;
                    try {
                        statement = connection.createStatement();
                        jdbcFetchSizeHolder.set(statement.getFetchSize());
                    }
                    catch (SQLException e) {
                        LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                    }
                    finally {
                        // The statement is closed even when getFetchSize failed, and an exception
                        // from close is swallowed so it cannot hide the captured value.
                        try {
                            if (statement != null) {
                                statement.close();
                            }
                        } catch (SQLException ignore) {}
                    }
                });
            } catch (Exception e) {
                // Catches failures from opening or closing the temporary session as well as
                // unchecked exceptions from reflection. The context below may then hold nulls.
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            }

            return new DatabaseMetadataContext(
                    databaseInfoAtomicReference.get(),
                    jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Adapts a captured DatabaseInfo to Hibernate's dialect resolution API, so DialectFactory can
     * resolve a dialect without opening another connection.
     */
    private static final class BasicDialectResolutionInfoSource implements DialectResolutionInfoSource {
        private final DatabaseInfo databaseInfo;

        private BasicDialectResolutionInfoSource(DatabaseInfo databaseInfo) {
            this.databaseInfo = databaseInfo;
        }

        @Override
        public DialectResolutionInfo getDialectResolutionInfo() {
            // Each call builds a new copy. DatabaseMetadataContext caches the first one it gets.
            return new BasicDialectResolutionInfo ( databaseInfo );
        }
    }

    /**
     * Copies every captured metadata field into a subclass that also implements
     * DialectResolutionInfo. The DatabaseInfo accessors then serve as the Hibernate interface
     * methods.
     */
    private static final class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {
        private BasicDialectResolutionInfo(DatabaseInfo databaseInfo) {
            super(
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
     * An immutable name/value pair for a configuration property read from the session factory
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
     * Pairs a schema-generation property with the Hibernate schema Action parsed from its value
     * when constructed.
     */
    private static final class SchemaGenerationConfigurationPropertyValue extends ConfigurationPropertyValue {
        private final org.hibernate.tool.schema.Action schemaGenerationAction;

        SchemaGenerationConfigurationPropertyValue(String name, String value) {
            super(name, value);
            // Only names starting with "jakarta.persistence" use the JPA parser. The
            // javax-prefixed names and hibernate.hbm2ddl.auto go through the hbm2ddl parser.
            this.schemaGenerationAction = name.startsWith("jakarta.persistence") ?
                    org.hibernate.tool.schema.Action.interpretJpaSetting(value) :
                    org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(value);
        }

        org.hibernate.tool.schema.Action getSchemaGenerationAction() {
            return schemaGenerationAction;
        }
    }

    /**
     * Reads each metadata value separately, so one failing call only blanks that field. A failed
     * name or version becomes null, and a failed number becomes 0.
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
        } catch(SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseProductName. Some database checks will be disabled.");
        }
        try {
            databaseVersion = databaseMetaData.getDatabaseProductVersion();
        } catch(SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseProductVersion. Some database checks will be disabled.");
        }

        try {
            databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
        } catch(SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMajorVersion. Some database checks will be disabled.");
        }

        try {
            databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
        } catch(SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMinorVersion. Some database checks will be disabled.");
        }

        try {
            driverName = databaseMetaData.getDriverName();
        } catch(SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDriverName. Some database checks will be disabled.");
        }

        // The two driver version getters declare no SQLException in JDBC, so they are read without
        // try blocks.
        int driverMajorVersion = databaseMetaData.getDriverMajorVersion();

        int driverMinorVersion = databaseMetaData.getDriverMinorVersion();

        try {
            sqlKeywords = databaseMetaData.getSQLKeywords();
        } catch(SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getSQLKeywords. Some database checks will be disabled.");
        }
        // Driver properties are not read here. newInstance adds the vendor-specific ones to this
        // object's map afterwards.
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
