/*
 * Inspects a built Hibernate session factory and its database connection, and reports
 * configuration findings by sending event objects. The constructor reads the factory options and
 * service registry. Through a temporary session it also reads JDBC metadata, driver-specific
 * properties and the default statement fetch size into a DatabaseMetadataContext. scan() then
 * hands each check to the inherited executor as an Action; each check reads the shared options,
 * services or context and sends zero or more events through the inherited sender. Checks that need
 * database details do nothing when the metadata could not be read, and nested helpers adapt that
 * metadata to Hibernate's dialect resolution.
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
 * <code>Hibernate71ConfigurationScanner</code> - Hibernate Configuration Scanner
 */
public final class Hibernate71ConfigurationScanner extends AbstractHibernateScanner {

    /**
     * Options of the scanned session factory, read by the transaction, logging, batching, fetching
     * and query checks.
     */
    private final SessionFactoryOptions sessionFactoryOptions;

    /**
     * Registry used to look up the ConnectionProvider, ConfigurationService, DialectFactory,
     * TransactionCoordinatorBuilder, JdbcServices and BatchBuilder services for the checks.
     */
    private final ServiceRegistryImplementor serviceRegistry;

    /**
     * Database facts gathered once in the constructor and shared by all checks; its DatabaseInfo
     * stays null when the metadata could not be read, and the driver-level checks then skip
     * themselves.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    public Hibernate71ConfigurationScanner(ConfigContext context) {
        super(context);
        // getSessionFactory() is inherited, so the superclass constructor must have run before
        // this line.
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
        serviceRegistry = sessionFactory.getServiceRegistry();
        // Opens a temporary session and JDBC connection during construction, so the metadata is
        // read once per scanner. Failures are logged inside newInstance and yield a context with
        // null parts instead of propagating.
        databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
    }

    @Override
    public final void scan() {
        // Checks are scheduled in this order: connection, dialect and transaction first, then
        // Hibernate settings, then JDBC driver settings; each schedules its own Action or Actions.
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
                // When the registry has no ConnectionProvider, nothing is sent.
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);

                if(connectionProvider != null) {
                    // The driver-manager provider sends Connection5390468036Event.
                    // Datasource-based, multi-tenant datasource and user-supplied providers send
                    // nothing. Any other provider sends Connection9903031104Event unless it is the
                    // Quarkus provider.
                    if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(new Connection5390468036Event());
                    } else if ((!(connectionProvider instanceof DatasourceConnectionProviderImpl)) &&
                        (!(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl)) &&
                        (!(connectionProvider instanceof UserSuppliedConnectionProviderImpl))) {

                        // The class is looked up by name, so the Quarkus dependency is optional;
                        // when it is absent the result is null, and every unlisted provider then
                        // sends the event.
                        Class<? extends ConnectionProvider> quarkusConnectionProviderClass = ReflectionUtils.getClassOrNull("io.quarkus.hibernate.orm.runtime.customized.QuarkusConnectionProvider");

                        if ( quarkusConnectionProviderClass != null && quarkusConnectionProviderClass.isInstance( connectionProvider ) ) {
                            // nothing to do
                        }
                        else {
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
                // Sends Dialect5088476391Event when the dialect Hibernate would resolve from
                // metadata alone has a different class than the configured one. The comparison is
                // by exact class, so a subclass of the suggested dialect still counts as
                // different.
                Dialect suggestedDialect = getSuggestedDialect();
                if(suggestedDialect != null && !suggestedDialect.getClass().equals(dialect.getClass())) {
                    DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
                    if(dialectResolutionInfo != null) {
                        sender.send(new Dialect5088476391Event());
                    }
                }
            }
        });
    }

    /**
     * Returns null when no metadata was collected or Hibernate cannot build a dialect from it; in
     * the second case the HibernateException is logged as a warning, not thrown.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();
        if(dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
                DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                // Removing the explicit dialect setting makes DialectFactory resolve from the
                // metadata source instead of echoing the configured dialect. Working on a copy
                // leaves the registry's own settings map untouched.
                Map settings = new HashMap(configurationService.getSettings());
                settings.remove("hibernate.dialect");
                return dialectFactory.buildDialect(settings, dialectResolutionInfoSource);
            } catch (HibernateException e) {
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }
        return null;
    }

    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // JTA is read up front because the auto-commit check below applies only to non-JTA
                // setups.
                TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(TransactionCoordinatorBuilder.class);
                boolean isJta = transactionCoordinatorBuilder.isJta();

                // Sends Connection1641560279Event only when connections are released after each
                // statement; other release modes send nothing here.
                if(ConnectionReleaseMode.AFTER_STATEMENT == sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()) {
                    sender.send(new Connection1641560279Event());
                }

                // Sends Connection9071557016Event for a non-JTA coordinator whose connection
                // provider is not declared to disable auto-commit; JTA setups skip this check.
                if (!isJta && !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit()) {
                    sender.send(new Connection9071557016Event());
                }
            }
        });
    }

    private void scanConfigurationProperties() {
        scanLoggingProperties();
        scanBatchingProperties();
        scanFetchingProperties();
        scanSchemaGenerationProperties();
        scanQueryProperties();
        scanEnversProperties();
    }

    private void scanDriverProperties() {
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                JdbcServices jdbcServices = serviceRegistry.getService(JdbcServices.class);
                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();
                // The three flags are tested independently, so one run can send zero to three
                // events.
                if (sqlStatementLogger.isLogToStdout()) {
                    sender.send(new ConsoleStatementLoggingEvent());
                }
                if (sqlStatementLogger.isFormat()) {
                    sender.send(new Logging2720157041Event());
                }
                if (sessionFactoryOptions.isCommentsEnabled()) {
                    sender.send(new Logging8303339181Event());
                }
            }
        });
    }

    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Batch size and insert/update ordering are checked only when the service is the
                // built-in BatchBuilderImpl; any other builder skips to the driver checks below.
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
                if(batchBuilder instanceof BatchBuilderImpl) {
                    BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;
                    // A size of 0 or 1 sends JdbcBatchSizeEvent and skips the ordering checks. For
                    // example, size 1 sends one event; size 30 with neither ordering flag on sends
                    // two ordering events.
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

                // The driver rewrite check runs regardless of the batch size result and is skipped
                // only when no database info was collected.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // newInstance stores this PostgreSQL value as a String. A missing entry
                        // counts as false, so without the driver flag JdbcBatch243537492Event is
                        // sent.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("reWriteBatchedInserts");
                        boolean reWriteBatchedInserts = false;
                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if(!reWriteBatchedInserts) {
                            sender.send(new JdbcBatch243537492Event());
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseType)) {
                        // For MySQL only a Boolean TRUE counts as enabled; a missing entry or any
                        // other object sends the same JdbcBatch243537492Event. Other database
                        // types get no rewrite check.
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
                // The configured size may be null when unset; the default comes from a Statement
                // created in newInstance and is null when it could not be read.
                Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();
                // With a positive driver default, the event is sent when no size is configured or
                // the configured size does not exceed the default. For example, default 10 with 10
                // configured sends it, while 50 configured does not. With no usable default, only
                // a configured size sends it.
                if(defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if(jdbcFetchSizeConfigurationProperty != null) {
                        if(jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
                            sender.send(new Fetch2162256056Event());
                        }
                    } else {
                        sender.send(new Fetch2162256056Event());
                    }
                } else {
                    if(jdbcFetchSizeConfigurationProperty != null) {
                        sender.send(new Fetch2162256056Event());
                    }
                }

                // Sends Fetch8467734827Event when lazy state may be initialized outside
                // transactions; this is independent of the fetch size result above.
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
                // Only the first schema generation setting found is considered; see
                // getSchemaGenerationConfigurationPropertyValue for the lookup order.
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue =
                    getSchemaGenerationConfigurationPropertyValue();
                if(schemaGenerationConfigurationPropertyValue != null) {
                    SchemaGenerationEvent event = null;
                    // Only these five actions produce an event; any other Action constant leaves
                    // event null, so nothing is sent.
                    switch (schemaGenerationConfigurationPropertyValue.getSchemaGenerationAction()) {
                        case DROP:
                        case CREATE:
                        case CREATE_ONLY:
                        case CREATE_DROP:
                        case UPDATE:
                            // The event carries the property name and its raw value as configured,
                            // not the interpreted action.
                            event = new SchemaGenerationEvent(
                                schemaGenerationConfigurationPropertyValue.getName(),
                                schemaGenerationConfigurationPropertyValue.getValue()
                            );
                            break;
                    }
                    if (event != null) {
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
                // dialect is inherited from the superclass; instanceof also matches subclasses of
                // these three dialects.
                if ( dialect instanceof OracleDialect
                    || dialect instanceof SQLServerDialect
                    || dialect instanceof DB2Dialect
                ) {
                    // Sends Query1277017085Event on these dialects when criteria literals are not
                    // handled as bind parameters; other dialects skip the check.
                    ValueHandlingMode valueHandlingMode = sessionFactoryOptions.getCriteriaValueHandlingMode();
                    if ( valueHandlingMode != ValueHandlingMode.BIND ) {
                        sender.send(new Query1277017085Event());
                    }
                }

                // Each remaining query flag is checked independently and sends its own event.
                if (!sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
                    sender.send(new Query2468924130Event());
                }

                if (!sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
                    sender.send(new Query7786258879Event());
                }

                // Only the presence of the property is tested. Any value, including one equal to
                // the default, suppresses Query3924404891Event.
                if (getSessionFactory().getProperties()
                    .get("hibernate.query.plan_cache_max_size") == null
                ) {
                    sender.send(new Query3924404891Event());
                }
            }
        });
    }

    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Envers is optional: when its service class is not on the classpath, or the
                // registry holds no such service, nothing is checked.
                Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull(
                    "org.hibernate.envers.boot.internal.EnversService"
                );

                if (enversServiceClass != null) {
                    Service enversService = getSessionFactory()
                        .getServiceRegistry()
                        .getService(enversServiceClass);

                    if (enversService != null) {
                        // isEnabled and getAuditStrategy are called reflectively so this class
                        // compiles without Envers on the classpath.
                        boolean enversEnabled = ReflectionUtils.invokeMethod(enversService, "isEnabled");
                        if(enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils.getClass(
                                "org.hibernate.envers.strategy.internal.ValidityAuditStrategy"
                            );
                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();
                            // isAssignableFrom accepts ValidityAuditStrategy and its subclasses;
                            // any other strategy sends Envers1668896576Event.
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
     * Returns the first configured property in this array's order, so hibernate.hbm2ddl.auto takes
     * precedence over the javax names, and those over the jakarta names. Returns null when none of
     * them is set.
     */
    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String [] configurationProperties = new String[] {
            "hibernate.hbm2ddl.auto",
            "javax.persistence.schema-generation.database.action",
            "javax.persistence.schema-generation.scripts.action",
            "jakarta.persistence.schema-generation.database.action",
            "jakarta.persistence.schema-generation.scripts.action"
        };

        for ( String configurationProperty : configurationProperties ) {
            // Values are cast to String, so a property stored as another type in the factory
            // properties would throw ClassCastException here.
            String configurationPropertyValue = (String) getSessionFactory().getProperties()
                .get( configurationProperty );

            if ( configurationPropertyValue != null ) {
                return new SchemaGenerationConfigurationPropertyValue(
                    configurationProperty,
                    configurationPropertyValue
                );
            }
        }
        return null;
    }

    /**
     * Returns an OracleDialect for an Oracle database of major version 12 or later, and null
     * otherwise. For example, major version 19 yields an OracleDialect for version 19, while 11
     * yields null.
     */
    private Dialect getDialectSupportingBatchVersionedEntities() {
        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
        if (dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();
            // The database name is compared ignoring case.
            if ("oracle".equalsIgnoreCase(databaseName)) {
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ?
                    new OracleDialect(DatabaseVersion.make(dialectResolutionInfo.getDatabaseMajorVersion())) :
                    null;
            } else {
                // Any non-Oracle database name is logged at error level, and the method returns
                // null.
                LogUtils.LOGGER.error("The " + databaseName +
                    " database is not known to break JDBC batching when using optimistic locking. " +
                    "This might indicate a bug in this framework!"
                );
            }
        }
        return null;
    }

    private void scanStatementCachingProperties() {
        // Unlike the batching check, the missing-metadata test happens before scheduling, so no
        // Action is queued when there is no DatabaseInfo.
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // Defaults treat the cache as enabled with 256 entries, so database types not
                    // matched below never send the event.
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;
                    // PostgreSQL keeps caching enabled and takes its size from the parsed URL
                    // value, which is a String; a non-numeric value would make parseInt throw.
                    if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // MySQL caching counts as enabled only for a Boolean TRUE, and the size
                        // must be stored as an Integer.
                        statementCacheEnabled = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts"));
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Oracle reads the values stored under the keys written in newInstance
                        // from the connection getters.
                        statementCacheEnabled = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled"));
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // SQL Server caching counts as enabled only when pooling is explicitly
                        // disabled-false as the string "false"; a missing entry counts as disabled
                        // and sends the event.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling"));

                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // Sends JdbcCache8914970511Event when caching is off or holds fewer than 256
                    // entries. For example, a PostgreSQL size of 128 sends it, while 256 or more
                    // does not.
                    if(!statementCacheEnabled || statementCacheSize < 256) {
                        sender.send(new JdbcCache8914970511Event());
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
                    // Only SQL Server is checked. The event is sent unless
                    // sendStringParametersAsUnicode is stored as the string "false", so a missing
                    // entry also sends JdbcEncoding475515599Event.
                    if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode"));

                        if(!sendStringParametersAsUnicodeDisabled) {
                            sender.send(new JdbcEncoding475515599Event());
                        }
                    }

                }
            });
        }
    }

    /**
     * Holds the metadata read once from a live connection and derives Hibernate dialect resolution
     * objects from it on first use.
     */
    static final class DatabaseMetadataContext {

        /**
         * Null when the metadata read failed; both dialect getters then return null.
         */
        private final DatabaseInfo databaseInfo;

        /**
         * Filled on first call of getDialectResolutionInfoSource and reused afterwards.
         */
        private DialectResolutionInfoSource dialectResolutionInfoSource;

        /**
         * Filled on first call of getDialectResolutionInfo and reused afterwards.
         */
        private DialectResolutionInfo dialectResolutionInfo;

        /**
         * Default fetch size of a fresh JDBC Statement; null when it could not be read.
         */
        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            // Created only when DatabaseInfo exists, so a null result means no metadata.
            if (dialectResolutionInfoSource == null && this.databaseInfo != null) {
                this.dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(databaseInfo);
            }
            return dialectResolutionInfoSource;
        }

        DialectResolutionInfo getDialectResolutionInfo() {
            // The source getter cannot return null here, because this branch also requires
            // DatabaseInfo.
            if (dialectResolutionInfo == null && this.databaseInfo != null) {
                this.dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Runs two independent reads on one connection: database info with driver-specific
         * properties, then the default statement fetch size. A failure in the first read is caught
         * separately, so the fetch size is still attempted.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            // The lambda cannot assign local variables, so results leave it through these holders.
            AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();
            // try-with-resources closes the temporary session, and with it the connection work,
            // whether or not the work succeeds.
            try (SessionImplementor temporarySession = sessionFactory.openTemporarySession()) {
                temporarySession.doWork(connection -> {
                    try {
                        DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                        databaseInfoAtomicReference.set(databaseInfo);
                        // For PostgreSQL, the connection is unwrapped to the driver class, and the
                        // driver's own URL parser fills the properties. The driver classes are
                        // looked up by name, so the check is skipped when the driver is absent.
                        if (DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                            Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                            Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");
                            if (connectionClass != null && driverClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                String url = ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                if (url != null) {
                                    Properties driverProperties =
                                        ReflectionUtils.invokeStaticMethodOrNull(driverClass, "parseURL", url, new Properties());
                                    if(driverProperties != null) {
                                        // URL properties are merged into the driver properties the
                                        // checks read, such as preparedStatementCacheQueries.
                                        databaseInfo.getDriverProperties().putAll((Map) driverProperties);
                                    }
                                }
                                // The query executor's field is read after the URL is parsed, so
                                // its value overwrites any URL value of reWriteBatchedInserts. It
                                // is stored as a String to match how the batching check reads it.
                                Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                if(queryExecutor != null) {
                                    Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(
                                        queryExecutor,
                                        "reWriteBatchedInserts"
                                    );
                                    if(reWriteBatchedInserts != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "reWriteBatchedInserts",
                                            String.valueOf(reWriteBatchedInserts)
                                        );
                                    }
                                }
                            }
                        } else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                            // For MySQL, the connection class of the newer driver is tried first,
                            // and the older driver's ConnectionProperties interface second.
                            Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.mysql.cj.jdbc.JdbcConnection");
                            if (connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");
                                if(propertySet != null) {
                                    // One reflective getBooleanProperty method is reused for all
                                    // three names; each result's value getter supplies what is
                                    // stored.
                                    Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(propertySet, "getBooleanProperty", String.class);
                                    if(getBooleanPropertyMethod != null) {
                                        Object runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "cachePrepStmts");
                                        if(runtimeProperty != null) {
                                            databaseInfo.getDriverProperties().put("cachePrepStmts",
                                                ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                            );
                                        }
                                        runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "prepStmtCacheSize");
                                        if(runtimeProperty != null) {
                                            databaseInfo.getDriverProperties().put("prepStmtCacheSize",
                                                ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                            );
                                        }

                                        runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "rewriteBatchedStatements");
                                        if(runtimeProperty != null) {
                                            databaseInfo.getDriverProperties().put("rewriteBatchedStatements",
                                                ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                            );
                                        }
                                    }
                                }
                            } else {
                                // Older driver path: the same three keys are filled from plain
                                // getters, so the checks read one set of keys whichever driver is
                                // present.
                                connectionClass = ReflectionUtils.getClassOrNull( "com.mysql.jdbc.ConnectionProperties" );
                                if (connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    Object cachePreparedStatements =
                                        ReflectionUtils.invokeGetterOrNull(dbConnection, "cachePreparedStatements");
                                    if(cachePreparedStatements != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "cachePrepStmts",
                                            cachePreparedStatements
                                        );
                                    }
                                    Object preparedStatementCacheSize =
                                        ReflectionUtils.invokeGetterOrNull(dbConnection, "preparedStatementCacheSize");
                                    if(preparedStatementCacheSize != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "prepStmtCacheSize",
                                            preparedStatementCacheSize
                                        );
                                    }
                                    Object rewriteBatchedStatements =
                                        ReflectionUtils.invokeGetterOrNull(dbConnection, "rewriteBatchedStatements");
                                    if(rewriteBatchedStatements != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "rewriteBatchedStatements",
                                            rewriteBatchedStatements
                                        );
                                    }
                                }
                            }
                        } else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                            // For Oracle, both values are read from connection getters and stored
                            // under the key names the statement cache check expects.
                            Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");
                            if (connectionClass != null) {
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
                            // For SQL Server, the driver's active connection properties are merged
                            // whole, which supplies disableStatementPooling,
                            // statementPoolingCacheSize and sendStringParametersAsUnicode when
                            // present.
                            Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                            if (connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                if( activeConnectionProperties != null) {
                                    databaseInfo.getDriverProperties().putAll((Map) activeConnectionProperties);
                                }
                            }
                        }
                    } catch (SQLException e) {
                        // DatabaseInfo may already be set when a later driver step fails; the
                        // checks then run with whatever properties were collected.
                        LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                    }
                    Statement statement = null;
                    try {
                        statement = connection.createStatement();
                        // A fresh statement reports the driver's default fetch size, which the
                        // fetching check compares with the configured one.
                        jdbcFetchSizeHolder.set(statement.getFetchSize());
                    } catch (SQLException e) {
                        LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                    } finally {
                        try {
                            if(statement != null) {
                                // The statement is closed in finally so it does not stay open on
                                // the borrowed connection, even when getFetchSize fails.
                                statement.close();
                            }
                        } catch (SQLException e ) {
                            // failures when closing the statement are ignored
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure opening the session or running the work ends here; the context is
                // still built from whatever the holders received, possibly two nulls.
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            }
            return new DatabaseMetadataContext(databaseInfoAtomicReference.get(), jdbcFetchSizeHolder.get());
        }
    }

    /**
     * Adapts the collected DatabaseInfo to Hibernate's DialectResolutionInfoSource so
     * DialectFactory can resolve a dialect without another database round trip.
     */
    private static final class BasicDialectResolutionInfoSource implements DialectResolutionInfoSource {
        private final DatabaseInfo databaseInfo;

        private BasicDialectResolutionInfoSource(DatabaseInfo databaseInfo) {
            this.databaseInfo = databaseInfo;
        }

        @Override
        public DialectResolutionInfo getDialectResolutionInfo() {
            // Builds a new copy on each call; DatabaseMetadataContext caches the first one.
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
     * Declares no methods of its own, so DialectResolutionInfo is served by what it inherits from
     * DatabaseInfo or by the interface's default methods.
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
            String sqlKeywords
        ) {
            super(databaseName, databaseVersion, databaseMajorVersion, databaseMinorVersion,
                driverName, driverMajorVersion, driverMinorVersion, sqlKeywords
            );
        }
    }

    /**
     * Name and raw value of one configuration property as read from the session factory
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
     * Interprets the value once at construction, so later switches use the parsed schema Action.
     */
    private static final class SchemaGenerationConfigurationPropertyValue extends ConfigurationPropertyValue {
        private final org.hibernate.tool.schema.Action schemaGenerationAction;

        SchemaGenerationConfigurationPropertyValue(String name, String value) {
            super(name, value);
            // Only names starting with jakarta.persistence use the JPA interpretation;
            // hibernate.hbm2ddl.auto and the javax names go through the hbm2ddl interpretation.
            schemaGenerationAction =
                name.startsWith("jakarta.persistence") ?
                org.hibernate.tool.schema.Action.interpretJpaSetting( value ) :
                org.hibernate.tool.schema.Action.interpretHbm2ddlSetting( value );
        }

        org.hibernate.tool.schema.Action getSchemaGenerationAction() {
            return schemaGenerationAction;
        }
    }

    /**
     * Reads each metadata value in its own try block, so one failing call leaves that value at
     * null or 0, logs a warning, and the rest are still read.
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
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseProductVersion. Some database checks will be disabled.");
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
        // These two metadata methods declare no SQLException, so they need no try block.
        int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
        int driverMinorVersion = databaseMetaData.getDriverMinorVersion();

        try {
            sqlKeywords = databaseMetaData.getSQLKeywords();
        } catch (SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getSQLKeywords. Some database checks will be disabled.");
        }
        // Built even when every guarded call failed, in which case the names are null and the
        // versions 0.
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
