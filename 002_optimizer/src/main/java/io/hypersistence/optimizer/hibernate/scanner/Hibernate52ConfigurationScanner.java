/*
 * Checks a built Hibernate session factory's services, options and properties, plus settings read
 * from the live JDBC driver, and sends an event for each setting that one of its rules flags. The
 * constructor gathers database metadata once, through a temporary session, into a
 * DatabaseMetadataContext that every later check reads. scan() then hands one Action per check to
 * the inherited executor, grouped in a fixed order: connection provider, dialect, transaction,
 * Hibernate configuration properties, then driver properties. Driver classes and optional
 * Hibernate methods are reached by reflection, so a check is skipped when its class or method
 * cannot be found.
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
import io.hypersistence.optimizer.hibernate.event.configuration.connection.SkipAutoCommitCheckEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.dialect.DialectVersionEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.envers.DefaultAuditStrategyEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.fetching.JdbcFetchSizeEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.fetching.TempSessionLazyLoadingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.identifier.PooledSequenceOptimizerEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.ConsoleStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.MultiLineStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.SqlCommentStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.query.CriteriaQueryLiteralHandlingModeEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.query.DefaultQueryPlanCacheMaxSizeEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.query.QueryInClauseParameterPaddingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.query.QueryPaginationCollectionFetchingEvent;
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
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.boot.spi.SessionFactoryOptions;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.DerbyDialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle12cDialect;
import org.hibernate.dialect.Oracle9iDialect;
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
import org.hibernate.resource.transaction.spi.TransactionCoordinatorBuilder;
import org.hibernate.service.Service;
import org.hibernate.service.spi.ServiceRegistryImplementor;

public final class Hibernate52ConfigurationScanner
        extends AbstractHibernate52Scanner {

    /**
     * Driver class names are kept as strings and resolved reflectively in
     * DatabaseMetadataContext.newInstance, so the scanner still loads when a given driver is not
     * on the classpath; a missing class just skips that driver's probing.
     */
    private static final String POSTGRE_SQL_CONNECTION_CLASS_NAME = "org.postgresql.jdbc.PgConnection";
    private static final String POSTGRE_SQL_DRIVER_CLASS_NAME = "org.postgresql.Driver";

    /**
     * The first name covers the newer MySQL driver layout and the second the older 5.x one;
     * newInstance tries them in that order.
     */
    private static final String MY_SQL_CONNECTION_CLASS_NAME = "com.mysql.cj.jdbc.JdbcConnection";
    private static final String MY_SQL_5_CONNECTION_CLASS_NAME = "com.mysql.jdbc.ConnectionProperties";

    private static final String ORACLE_CONNECTION_CLASS_NAME = "oracle.jdbc.OracleConnection";

    private static final String SQL_SERVER_CONNECTION_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerConnection";

    /**
     * The three final fields are filled here, after super(context), because getSessionFactory() is
     * inherited and needs the base class set up first. newInstance opens a temporary session, so
     * building the scanner already borrows a JDBC connection.
     */
    public Hibernate52ConfigurationScanner(ConfigContext context) {
        super(context);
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
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The provider is tested by concrete type: DriverManagerConnectionProviderImpl
                // raises its own event, the three data-source or user-supplied implementations
                // raise nothing, and any other provider class raises
                // DataSourceConnectionProviderEvent carrying its class name. A null provider
                // raises nothing.
                ConnectionProvider connectionProvider = serviceRegistry
                        .getService(ConnectionProvider.class);

                if (connectionProvider != null) {
                    if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(new DriverManagerConnectionProviderEvent());
                    }
                    else if (!((connectionProvider instanceof DatasourceConnectionProviderImpl) ||
                            (connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) ||
                            (connectionProvider instanceof UserSuppliedConnectionProviderImpl))) {
                        sender.send(new DataSourceConnectionProviderEvent(
                                connectionProvider.getClass().getName()
                        ));
                    }
                }
            }
        });
    }

    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Compares the configured dialect with the one Hibernate would resolve from the
                // connection metadata alone. No event is raised when the suggested class equals
                // the configured one or is a superclass of it; for example, a configured subclass
                // of the suggested dialect counts as a match.
                Dialect suggestedDialect = getSuggestedDialect();

                if (suggestedDialect != null &&
                        !suggestedDialect.getClass().equals(dialect.getClass()) &&
                        !suggestedDialect.getClass().isAssignableFrom(dialect.getClass())) {
                    // The resolution info supplies the database name and version reported in the
                    // event; if metadata could not be read it is null and the mismatch is not
                    // reported.
                    DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
                    if (dialectResolutionInfo != null) {
                        sender.send(new DialectVersionEvent(
                                dialect.getClass().getName(),
                                suggestedDialect.getClass().getName(),
                                dialectResolutionInfo.getDatabaseName(),
                                dialectResolutionInfo.getDatabaseMajorVersion(),
                                dialectResolutionInfo.getDatabaseMinorVersion()
                        ));
                    }
                }
            }
        });
    }

    /**
     * Returns null when there is no metadata source or when the dialect factory throws, and the
     * caller treats null as no suggestion.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();
        if (dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
                DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                // The settings are copied before the explicit dialect key is removed, so the
                // shared configuration map stays untouched and the factory has to resolve the
                // dialect from the metadata rather than echo the configured one.
                Map settings = new HashMap(configurationService.getSettings());
                settings.remove("hibernate.dialect");
                return dialectFactory.buildDialect(
                        settings,
                        dialectResolutionInfoSource
                );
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
                // Whether transactions are JTA decides both the content of the release-mode event
                // and whether the auto-commit check runs at all.
                TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(TransactionCoordinatorBuilder.class);
                boolean jta = transactionCoordinatorBuilder.isJta();

                // An AFTER_STATEMENT release mode is reported in both JTA and resource-local
                // setups; the JTA flag travels with the event so the two cases can be told apart.
                if(ConnectionReleaseMode.AFTER_STATEMENT ==
                        sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()) {
                    sender.send(new ConnectionReleaseAfterStatementEvent(jta));
                }
                if (!jta) {
                    // The method is looked up by name because the options type may not declare it;
                    // when absent the check is skipped. The event fires when the provider is not
                    // declared to disable auto-commit, which only applies to resource-local
                    // transactions.
                    Method doesConnectionProviderDisableAutoCommitMethod = ReflectionUtils.getMethodOrNull(
                            sessionFactoryOptions,
                            "doesConnectionProviderDisableAutoCommit"
                    );
                    if (doesConnectionProviderDisableAutoCommitMethod != null) {
                        if(!(Boolean) ReflectionUtils.invokeMethod(
                                sessionFactoryOptions, doesConnectionProviderDisableAutoCommitMethod)) {
                            sender.send(new SkipAutoCommitCheckEvent());
                        }
                    }
                }
            }
        });
    }

    /**
     * Each call queues a separate Action, so these groups run as independent checks.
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
     * Both callees queue their Action only when the metadata context holds DatabaseInfo.
     */
    private void scanDriverProperties() {
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Three independent flags, so up to three events can be sent: logging to standard
                // output, formatted multi-line SQL, and SQL comments.
                JdbcServices jdbcServices = serviceRegistry.getService(JdbcServices.class);
                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();
                if(sqlStatementLogger.isLogToStdout()) {
                    sender.send(new ConsoleStatementLoggingEvent());
                }
                if(sqlStatementLogger.isFormat()) {
                    sender.send(new MultiLineStatementLoggingEvent());
                }
                if(sessionFactoryOptions.isCommentsEnabled()) {
                    sender.send(new SqlCommentStatementLoggingEvent());
                }
            }
        });
    }

    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The batch size is only read from the built-in BatchBuilderImpl; a custom
                // BatchBuilder skips all batching checks below, although the PostgreSQL check
                // after this block still runs.
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
                if(batchBuilder instanceof BatchBuilderImpl) {
                    BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;
                    // A size of 0 or 1 means statements are not batched, so only the batch-size
                    // event is sent and the ordering and versioned-data checks are skipped. With a
                    // size such as 30, each of the three following checks runs.
                    if (batchBuilderImpl.getJdbcBatchSize() <= 1) {
                        sender.send(new JdbcBatchSizeEvent());
                    } else {
                        if (!sessionFactoryOptions.isOrderInsertsEnabled()) {
                            sender.send(new JdbcBatchOrderInsertsEvent());
                        }
                        if (!sessionFactoryOptions.isOrderUpdatesEnabled()) {
                            sender.send(new JdbcBatchOrderUpdatesEvent());
                        }
                        // When versioned batching is off, the event's form depends on the dialect.
                        // If the current dialect supports it, the plain event is sent. Otherwise a
                        // newer dialect that does support it is looked for, and its class name is
                        // reported next to the current one.
                        if (!sessionFactoryOptions.isJdbcBatchVersionedData()) {
                            if (isDialectSupportingBatchVersionedEntities(dialect)) {
                                sender.send(new JdbcBatchVersionedEntitiesEvent());
                            } else {
                                Dialect dialectSupportingBatchVersionedEntities = getDialectSupportingBatchVersionedEntities();
                                if (dialectSupportingBatchVersionedEntities != null &&
                                        isDialectSupportingBatchVersionedEntities(dialectSupportingBatchVersionedEntities)) {
                                    sender.send(new JdbcBatchVersionedEntitiesEvent(
                                            dialect.getClass().getName(),
                                            dialectSupportingBatchVersionedEntities.getClass().getName()
                                    ));
                                }
                            }
                        }
                    }
                }

                // Runs whether or not batching is enabled. The reWriteBatchedInserts value was
                // stored as a string in newInstance; a missing value counts as false, so the event
                // is sent unless the driver reported "true".
                if(databaseMetadataContext.databaseInfo != null) {
                    if (DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                "reWriteBatchedInserts"
                        );

                        boolean reWriteBatchedInserts = false;

                        if (reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if (!reWriteBatchedInserts) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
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
                // Three outcomes. With no usable driver default (null or at most 0), an explicit
                // setting is reported with USE_DEFAULT_FETCH_SIZE. With a driver default, for
                // example 10, a configured 10 or less is reported with
                // INCREASE_DEFAULT_FETCH_SIZE, while 50 raises nothing. With no setting, the
                // driver default itself is reported with INCREASE_DEFAULT_FETCH_SIZE.
                Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                if (defaultJdbcFetchSize == null ||
                        defaultJdbcFetchSize <= 0) {
                    if (jdbcFetchSizeConfigurationProperty != null) {
                        sender.send(new JdbcFetchSizeEvent(
                                jdbcFetchSizeConfigurationProperty,
                                JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE
                        ));
                    }
                } else {
                    if (jdbcFetchSizeConfigurationProperty != null) {
                        if (jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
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
                }

                // Checked independently of the fetch size, so this event can accompany a
                // fetch-size event.
                if (sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(new TempSessionLazyLoadingEvent());
                }
            }
        });
    }

    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when none of the three schema properties is set, in which case nothing is
                // reported.
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue =
                        getSchemaGenerationConfigurationPropertyValue();

                if (schemaGenerationConfigurationPropertyValue != null) {
                    SchemaGenerationEvent event = null;
                    // Only actions that create, drop or alter the schema raise the event; any
                    // other action, such as VALIDATE or NONE, falls to the default branch and
                    // leaves event null.
                    switch (schemaGenerationConfigurationPropertyValue.getSchemaGenerationAction()) {
                        case DROP:
                        case CREATE:
                        case CREATE_ONLY:
                        case CREATE_DROP:
                        case UPDATE:
                            event = new SchemaGenerationEvent(
                                    schemaGenerationConfigurationPropertyValue.getName(),
                                    schemaGenerationConfigurationPropertyValue.getValue()
                            );
                            break;
                        default:
                            break;
                    }
                    if (event != null) {
                        sender.send(event);
                    }
                }
            }
        });
    }

    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Reads the raw property rather than a parsed option, so an unset property raises
                // nothing. Boolean.valueOf treats any value other than a case-insensitive "true"
                // as false, so a value like "no" also raises the event.
                SessionFactoryImplementor sessionFactory = getSessionFactory();
                String useNewIdGeneratorMappingValue = (String) sessionFactory.getProperties().get(
                        "hibernate.id.new_generator_mappings"
                );

                if (useNewIdGeneratorMappingValue != null) {
                    if (!Boolean.valueOf(useNewIdGeneratorMappingValue)) {
                        sender.send(new PooledSequenceOptimizerEvent());
                    }
                }
            }
        });
    }

    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Operator precedence groups this as Oracle9i or SQL Server, or (DB2 and not
                // Derby): the Derby exclusion applies only to the DB2 branch, because the Derby
                // dialect type is tested as a DB2Dialect subtype here.
                if (dialect instanceof Oracle9iDialect || dialect instanceof SQLServerDialect ||
                        dialect instanceof DB2Dialect && !(dialect instanceof DerbyDialect)) {
                    // The literal handling mode is read through its enum name() by reflection, and
                    // any mode other than BIND raises the event. A missing getter or name method
                    // skips the check.
                    Method getCriteriaLiteralHandlingModeMethod = ReflectionUtils.getMethodOrNull(
                            sessionFactoryOptions,
                            "getCriteriaLiteralHandlingMode"
                    );

                    if (getCriteriaLiteralHandlingModeMethod != null) {
                        Object literalHandlingMode = ReflectionUtils.invokeMethod(
                                sessionFactoryOptions,
                                getCriteriaLiteralHandlingModeMethod
                        );
                        Method nameMethod = ReflectionUtils.getMethodOrNull(literalHandlingMode, "name");
                        if (nameMethod != null) {
                            String literalHandlingModeName = (String) ReflectionUtils.invokeMethod(
                                    literalHandlingMode,
                                    nameMethod
                            );
                            if (!literalHandlingModeName.equalsIgnoreCase("BIND")) {
                                sender.send(new CriteriaQueryLiteralHandlingModeEvent());
                            }
                        }
                    }
                }

                // Looked up by name so the check is skipped when the options type lacks the
                // method; a null or false result both raise the event, since only Boolean.TRUE
                // counts as enabled.
                Method isFailOnPaginationOverCollectionFetchEnabledMethod = ReflectionUtils.getMethodOrNull(
                        sessionFactoryOptions,
                        "isFailOnPaginationOverCollectionFetchEnabled"
                );

                if (isFailOnPaginationOverCollectionFetchEnabledMethod != null) {
                    Object isFailOnPaginationOverCollectionFetchEnabled = ReflectionUtils.invokeMethod(
                            sessionFactoryOptions,
                            isFailOnPaginationOverCollectionFetchEnabledMethod
                    );
                    if (!Boolean.TRUE.equals(isFailOnPaginationOverCollectionFetchEnabled)) {
                        sender.send(new QueryPaginationCollectionFetchingEvent());
                    }
                }

                // Same pattern as the pagination check: absent method skips, anything but
                // Boolean.TRUE reports that IN-clause padding is off.
                Method inClauseParameterPaddingEnabledMethod = ReflectionUtils.getMethodOrNull(
                        sessionFactoryOptions,
                        "inClauseParameterPaddingEnabled"
                );

                if (inClauseParameterPaddingEnabledMethod != null) {
                    Object inClauseParameterPaddingEnabled = ReflectionUtils.invokeMethod(
                            sessionFactoryOptions,
                            inClauseParameterPaddingEnabledMethod
                    );
                    if (!Boolean.TRUE.equals(inClauseParameterPaddingEnabled)) {
                        sender.send(new QueryInClauseParameterPaddingEvent());
                    }
                }

                // Only an unset property raises the event, and the event carries the fixed size
                // 2048; any explicit value, whatever it is, suppresses it.
                if (getSessionFactory().getProperties().get(
                        "hibernate.query.plan_cache_max_size") == null) {
                    sender.send(new DefaultQueryPlanCacheMaxSizeEvent(
                            2048));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void scanEnversProperties() {
        executor.execute(new Action() {

            // Envers classes are named as strings so this Action loads and runs when Envers is not
            // on the classpath; getClassOrNull then returns null and the check ends.
            public static final String ENVERS_SERVICE_CLASS_NAME = "org.hibernate.envers.boot.internal.EnversService";
            public static final String VALIDITY_AUDIT_STRATEGY_CLASS_NAME = "org.hibernate.envers.strategy.ValidityAuditStrategy";

            @Override
            public void execute() {
                Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull(
                        ENVERS_SERVICE_CLASS_NAME
                );
                if (enversServiceClass != null) {
                    Service enversService = getSessionFactory().getServiceRegistry().getService(enversServiceClass);
                    if (enversService != null) {
                        // The event is sent only when Envers is enabled and its audit strategy is
                        // neither ValidityAuditStrategy nor a subclass of it; the current and the
                        // validity strategy class names are reported.
                        boolean enversEnabled = (Boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");
                        if (enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService,"getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils.getClass(
                                    VALIDITY_AUDIT_STRATEGY_CLASS_NAME
                            );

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
        });
    }

    /**
     * The properties are checked in this order and the first one with a value wins, so a set
     * hbm2ddl.auto hides both JPA schema actions. Returns null when all three are unset.
     */
    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String[] configurationProperties = {
                "hibernate.hbm2ddl.auto",
                "javax.persistence.schema-generation.database.action",
                "javax.persistence.schema-generation.scripts.action"
        };

        for (String configurationProperty : configurationProperties) {
            String configurationPropertyValue = (String) getSessionFactory()
                    .getProperties()
                    .get(configurationProperty);
            if (configurationPropertyValue != null) {
                return new SchemaGenerationConfigurationPropertyValue(
                        configurationProperty,
                        configurationPropertyValue
                );
            }
        }

        return null;
    }

    /**
     * Only Oracle 12 or later maps to a dialect here, Oracle12cDialect; older Oracle versions
     * return null without logging. Any other database name is logged as unexpected and also
     * returns null, so the caller sends no event.
     */
    private Dialect getDialectSupportingBatchVersionedEntities() {
        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
        if (dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();
            if("oracle".equalsIgnoreCase(databaseName)) {
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ? new Oracle12cDialect() : null;
            } else {
                LogUtils.LOGGER.error("The " + databaseName + " database is not known to break JDBC batching " +
                        "when using optimistic locking. This might indicate a bug in this framework!");
            }
        }
        return null;
    }

    /**
     * Reads the dialect's own default for batch_versioned_data: an absent default or the exact
     * string "true" counts as support, while "false" or any other string does not.
     */
    private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
        String supportsBatchVersionEntities = dialect.getDefaultProperties().getProperty(
                "hibernate.jdbc.batch_versioned_data"
        );
        return (supportsBatchVersionEntities == null) ||
                Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
    }

    /**
     * Starts from an enabled cache of 256 entries and lets each supported database override the
     * flag and size from driver properties gathered in newInstance. The event fires when caching
     * is off or the size is under 256; other database types keep the defaults and never report.
     */
    private void scanStatementCachingProperties() {
        if (databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;
                    // PostgreSQL stores the size as a string from URL parsing, so it is parsed; a
                    // value of "128" gives 128, which is below 256 and raises the event. Caching
                    // stays enabled for PostgreSQL.
                    if (DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries =
                                (String) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                        "preparedStatementCacheQueries");
                        if (preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if (DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For MySQL and Oracle the flag must be Boolean.TRUE, so an absent
                        // property counts as disabled and raises the event. Sizes were stored as
                        // objects from reflective getters and are cast to Integer.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                "cachePrepStmts"));
                        Integer prepStmtCacheSize =
                                (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                        "prepStmtCacheSize");
                        if (prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                "implicitCachingEnabled"));
                        Integer prepStmtCacheSize =
                                (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                        "implicitStatementCacheSize");
                        if (prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // SQL Server properties are strings copied from the driver, so caching
                        // counts as enabled only when disableStatementPooling is exactly "false";
                        // an absent key leaves it disabled. The pool size is parsed from its
                        // string form.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                        "disableStatementPooling"));
                        String statementPoolingCacheSize =
                                (String) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                        "statementPoolingCacheSize");
                        if (statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }
                    if(!statementCacheEnabled || statementCacheSize < 256) {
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
        if (databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // Only SQL Server is checked. The event is sent unless
                    // sendStringParametersAsUnicode is exactly "false", so an absent property also
                    // raises it.
                    if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                        "sendStringParametersAsUnicode"));
                        if(!sendStringParametersAsUnicodeDisabled) {
                            sender.send(new SqlServerSendStringParametersAsUnicodeEvent(
                                    databaseMetadataContext.databaseInfo
                            ));
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns a fixed constant identifying this scanner.
     */
    @Override
    public final int getSignature() {
        return 2137312637;
    }

    /**
     * Set once in the constructor and read by every queued Action; never reassigned.
     */
    private final SessionFactoryOptions sessionFactoryOptions;

    private final ServiceRegistryImplementor serviceRegistry;

    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * Holds what newInstance read from a live connection. databaseInfo and jdbcFetchSize are fixed
     * at construction and may be null when reading failed; the two dialect resolution fields are
     * computed lazily on first request and then reused.
     */
    static final class DatabaseMetadataContext {

        private final DatabaseInfo databaseInfo;

        private DialectResolutionInfoSource dialectResolutionInfoSource;

        private DialectResolutionInfo dialectResolutionInfo;

        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        /**
         * Returns null while databaseInfo is null; otherwise builds the source once and caches it
         * in the field.
         */
        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            if (dialectResolutionInfoSource == null && databaseInfo != null) {
                dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(
                        databaseInfo
                );
            }
            return dialectResolutionInfoSource;
        }

        /**
         * Relies on getDialectResolutionInfoSource returning non-null whenever databaseInfo is
         * non-null, which the guard ensures; the result is cached after the first call.
         */
        DialectResolutionInfo getDialectResolutionInfo() {
            if (dialectResolutionInfo == null && databaseInfo != null) {
                dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Reads database metadata and the default statement fetch size through a temporary
         * session, then probes driver internals per database type to fill DatabaseInfo's driver
         * properties. AtomicReference holders carry results out of the lambda, which may capture
         * only effectively final locals. Any exception from opening or using the session is
         * logged, and the context is still returned with whatever was captured, possibly two
         * nulls.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            final AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            final AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();
            // try-with-resources closes the temporary session, and with it the borrowed
            // connection, even when doWork throws.
            try (Session temporarySession = sessionFactory.openTemporarySession()) {
                temporarySession.doWork(connection -> {
                    try {
                        DatabaseMetaData databaseMetaData = connection.getMetaData();
                        DatabaseInfo databaseInfo = Hibernate52ConfigurationScanner.getDatabaseInfo(
                                databaseMetaData
                        );
                        // Set before the driver-specific probing, so a later SQLException from
                        // unwrap still leaves the basic database info in place.
                        databaseInfoAtomicReference.set(databaseInfo);
                        if (DatabaseType.POSTGRESQL.equals(databaseInfo.getDatabaseType())) {
                            Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
                                    POSTGRE_SQL_CONNECTION_CLASS_NAME
                            );
                            Class driverClass = ReflectionUtils.getClassOrNull(
                                    POSTGRE_SQL_DRIVER_CLASS_NAME
                            );

                            if (connectionClass != null && driverClass != null) {
                                // Unwrapping exposes the driver's own connection type, whose URL
                                // and internal fields are then read reflectively.
                                Connection dbConnection = connection.unwrap(connectionClass);
                                String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                if (url != null) {
                                    // The driver's static parseURL turns the JDBC URL into
                                    // properties, which are merged into the driver-property map;
                                    // the raw Map cast lets Properties entries be copied into a
                                    // map of String to Object.
                                    Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(
                                            driverClass,"parseURL", url, new Properties()
                                    );
                                    if (driverProperties != null) {
                                        databaseInfo.getDriverProperties().putAll(
                                                (Map<? extends String, ? extends Object>) (Map) driverProperties);
                                    }
                                }
                                // The rewrite flag is read from the query executor's field instead
                                // of the URL, so it reflects the connection as actually
                                // configured; it is stored as a string to match the URL-parsed
                                // values read later with Boolean.parseBoolean.
                                Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                if (queryExecutor != null) {
                                    Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(
                                            queryExecutor, "reWriteBatchedInserts");
                                    if (reWriteBatchedInserts != null) {
                                        databaseInfo.getDriverProperties().put(
                                                "reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                    }
                                }
                            }
                        } else if (DatabaseType.MYSQL.equals(databaseInfo.getDatabaseType())) {
                            // Newer driver: settings come from the connection's property set, and
                            // each value is read through the property's value getter. Values land
                            // under cachePrepStmts and prepStmtCacheSize, the same keys the older
                            // driver branch uses, so the caching check reads one set of keys.
                            Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
                                    MY_SQL_CONNECTION_CLASS_NAME
                            );
                            if(connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection,"propertySet");
                                if(propertySet != null) {
                                    Object runtimeProperty = ReflectionUtils.invokeMethodOrNull(
                                            propertySet,"getBooleanProperty", "cachePrepStmts");
                                    if(runtimeProperty != null) {
                                        databaseInfo.getDriverProperties().put("cachePrepStmts",
                                                ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                    }
                                    runtimeProperty = ReflectionUtils.invokeMethodOrNull(
                                            propertySet,"getBooleanProperty", "prepStmtCacheSize");
                                    if(runtimeProperty != null) {
                                        databaseInfo.getDriverProperties().put("prepStmtCacheSize",
                                                ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                    }
                                }
                            } else {
                                // Older driver: the same two settings are read from getters on the
                                // connection itself and stored under the shared keys.
                                connectionClass = ReflectionUtils.getClassOrNull(
                                        MY_SQL_5_CONNECTION_CLASS_NAME
                                );
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull(
                                            dbConnection,"cachePreparedStatements");
                                    if(cachePreparedStatements != null) {
                                        databaseInfo.getDriverProperties().put("cachePrepStmts",
                                                cachePreparedStatements);
                                    }
                                    Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull(
                                            dbConnection,"preparedStatementCacheSize");
                                    if(preparedStatementCacheSize != null) {
                                        databaseInfo.getDriverProperties().put("prepStmtCacheSize",
                                                preparedStatementCacheSize);
                                    }
                                }
                            }
                        } else if (DatabaseType.ORACLE.equals(databaseInfo.getDatabaseType())) {
                            // Values are stored as the getter returns them, so the caching check
                            // compares the flag with Boolean.TRUE and casts the size to Integer.
                            // The statementCacheSize getter is stored under the
                            // implicitStatementCacheSize key that check reads.
                            Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
                                    ORACLE_CONNECTION_CLASS_NAME
                            );
                            if(connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,"implicitCachingEnabled");
                                if(implicitCachingEnabled != null) {
                                    databaseInfo.getDriverProperties().put("implicitCachingEnabled",
                                            implicitCachingEnabled);
                                }
                                Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,"statementCacheSize");
                                if(implicitStatementCacheSize != null) {
                                    databaseInfo.getDriverProperties().put("implicitStatementCacheSize",
                                            implicitStatementCacheSize);
                                }
                            }
                        } else if (DatabaseType.SQLSERVER.equals(databaseInfo.getDatabaseType())) {
                            Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
                                    SQL_SERVER_CONNECTION_CLASS_NAME
                            );
                            if(connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                // The driver's active connection properties are copied wholesale;
                                // their values are strings, which is why the SQL Server checks
                                // compare against "false" and parse sizes.
                                Properties activeConnectionProperties =
                                        (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                if(activeConnectionProperties != null) {
                                    databaseInfo.getDriverProperties().putAll(
                                            (Map<? extends String, ? extends Object>) (Map) activeConnectionProperties);
                                }
                            }
                        }
                    } catch (SQLException e) {
                        LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                    }
                    // A fresh statement reports the driver's default fetch size before any setting
                    // is applied to it; it is closed in finally, and a failure to close is ignored
                    // because the size has already been captured.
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
                        } catch (SQLException e) {
                            //ignore
                        }
                    }
                });
            } catch (Exception e) {
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            }
            return new DatabaseMetadataContext(
                    databaseInfoAtomicReference.get(),
                    jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Adapts a DatabaseInfo to Hibernate's resolution source; each call builds a new info object,
     * which DatabaseMetadataContext caches.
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
                    databaseInfo.getDatabaseMajorVersion(),
                    databaseInfo.getDatabaseMinorVersion(),
                    databaseInfo.getDriverName(),
                    databaseInfo.getDriverMajorVersion(),
                    databaseInfo.getDriverMinorVersion()
            );
        }
    }

    /**
     * DatabaseInfo's getters satisfy the DialectResolutionInfo methods, so this type only forwards
     * the six values to the superclass.
     */
    private static final class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {

        private BasicDialectResolutionInfo(
                String databaseName,
                int databaseMajorVersion,
                int databaseMinorVersion,
                String driverName,
                int driverMajorVersion,
                int driverMinorVersion) {
            super(
                    databaseName,
                    databaseMajorVersion,
                    databaseMinorVersion,
                    driverName,
                    driverMajorVersion,
                    driverMinorVersion);
        }
    }

    /**
     * Pairs a configuration property name with its raw string value, keeping the name so the
     * reported event shows which property was set.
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

    private static final class SchemaGenerationConfigurationPropertyValue extends ConfigurationPropertyValue {

        private final org.hibernate.tool.schema.Action schemaGenerationAction;

        SchemaGenerationConfigurationPropertyValue(String name, String value) {
            super(name, value);
            // The property name picks the parser: names starting with javax.persistence use the
            // JPA interpretation, others the hbm2ddl one. For example, hibernate.hbm2ddl.auto set
            // to "update" yields UPDATE, which the schema check reports.
            this.schemaGenerationAction = name.startsWith("javax.persistence") ?
                org.hibernate.tool.schema.Action.interpretJpaSetting(
                        value
                ) :
                org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(
                        value
                );
        }

        org.hibernate.tool.schema.Action getSchemaGenerationAction() {
            return schemaGenerationAction;
        }
    }

    /**
     * Each metadata call has its own try so one failure leaves only that value at its default
     * (null name or 0 version) while the rest are still read. The two driver-version calls declare
     * no SQLException in JDBC and need no try.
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
}
