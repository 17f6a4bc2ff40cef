/*
 * Inspects an already built Hibernate session factory and its JDBC driver, and reports each
 * setting that matches one of this scanner's rules by passing an event to the inherited sender.
 * The constructor does the only direct database access. It opens one temporary session, reads JDBC
 * metadata, driver-specific properties and the default fetch size, and stores them in a
 * DatabaseMetadataContext. scan() then hands a series of Action objects to the inherited executor.
 * Each action reads the shared session factory options, the service registry, the configured
 * dialect and that context, and sends zero or more events. The nested classes adapt the captured
 * DatabaseInfo to Hibernate's dialect-resolution interfaces and carry schema-generation property
 * values.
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
import org.hibernate.query.criteria.LiteralHandlingMode;
import org.hibernate.resource.transaction.spi.TransactionCoordinatorBuilder;
import org.hibernate.service.Service;
import org.hibernate.service.spi.ServiceRegistryImplementor;

/**
 * <code>Hibernate56ConfigurationScanner</code> is responsible to check the Hibernate 5.6 configuration of the current project.
 */
public final class Hibernate56ConfigurationScanner extends AbstractHibernate56Scanner {

    /**
     * Options snapshot of the session factory. The actions read ordering, batching, fetch size,
     * logging, query and transaction flags from it rather than from raw properties.
     */
    private final SessionFactoryOptions sessionFactoryOptions;

    /**
     * Registry the actions use to look up the ConnectionProvider, DialectFactory,
     * ConfigurationService, JdbcServices, BatchBuilder and TransactionCoordinatorBuilder services.
     */
    private final ServiceRegistryImplementor serviceRegistry;

    /**
     * Built once in the constructor. If gathering metadata fails, its databaseInfo and fetch size
     * stay null, and every check that depends on them tests for null and sends nothing.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * Construction needs a usable session factory, because newInstance opens a temporary session
     * and a JDBC connection. A failure there is logged, not thrown, so the scanner is still
     * created with an empty metadata context.
     */
    public Hibernate56ConfigurationScanner(ConfigContext context) {
        super(context);
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
        serviceRegistry = sessionFactory.getServiceRegistry();
        databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
    }

    /**
     * Submits the checks in a fixed order: connection provider, dialect, transaction, then the
     * configuration and driver property groups. Each step only queues Actions, so how and when
     * they run is up to the executor.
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
     * Sends DriverManagerConnectionProviderEvent for the built-in driver-manager provider. Sends
     * nothing for the datasource, multi-tenant datasource or user-supplied providers. Any other
     * provider class is reported by name in a DataSourceConnectionProviderEvent. A null provider
     * produces no event.
     */
    private void scanConnectionProvider() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
                if(connectionProvider != null) {
                    if(connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(
                            new DriverManagerConnectionProviderEvent()
                        );
                    } else if(!(
                        connectionProvider instanceof DatasourceConnectionProviderImpl ||
                        connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl ||
                        connectionProvider instanceof UserSuppliedConnectionProviderImpl)
                    ) {
                        // Reached only by a provider class outside the four recognized ones, for
                        // example a pool-specific provider, whose fully qualified class name is
                        // carried in the event.
                        sender.send(
                            new DataSourceConnectionProviderEvent(
                                connectionProvider.getClass().getName()
                            )
                        );
                    }
                }
            }
        });
    }

    /**
     * Compares the configured dialect with one Hibernate would pick from the database metadata
     * alone, and reports when the configured class is neither that class nor a subclass of it.
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Dialect suggestedDialect = getSuggestedDialect();
                // No event when the configured dialect's class equals the suggested class, or
                // extends it (isAssignableFrom true). A null suggestion, caused by missing
                // metadata or a failed resolution, also suppresses the check.
                if(suggestedDialect != null &&
                        !suggestedDialect.getClass().equals(dialect.getClass()) && 
                        !suggestedDialect.getClass().isAssignableFrom(dialect.getClass()) ) {
                    DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
                    // The event needs the detected database name and version. Without captured
                    // DatabaseInfo the resolution info is null and the mismatch goes unreported.
                    if(dialectResolutionInfo != null) {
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
     * Builds the dialect Hibernate would resolve on its own. Returns null when no DatabaseInfo was
     * captured, or when DialectFactory throws a HibernateException, which is logged as a warning.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();

        if(dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
                DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                // Copies the settings into a new map so the removal below does not touch the
                // ConfigurationService's own map. Removing hibernate.dialect forces DialectFactory
                // to resolve from the supplied metadata instead of returning the configured
                // dialect.
                Map properties = new HashMap<>(configurationService.getSettings());
                properties.remove("hibernate.dialect");
                return dialectFactory.buildDialect(properties, dialectResolutionInfoSource);
            } catch (HibernateException e) {
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }

        return null;
    }

    /**
     * Two independent transaction checks. An AFTER_STATEMENT connection release mode is reported
     * together with whether the coordinator is JTA. A non-JTA setup whose provider is not declared
     * to disable auto-commit gets SkipAutoCommitCheckEvent.
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(TransactionCoordinatorBuilder.class);
                boolean isJta = transactionCoordinatorBuilder.isJta();
                if(ConnectionReleaseMode.AFTER_STATEMENT ==
                        sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()) {
                    sender.send(new ConnectionReleaseAfterStatementEvent(isJta));
                }
                // JTA setups are excluded from the auto-commit check regardless of the provider
                // setting.
                if(!isJta && !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit()) {
                    sender.send(new SkipAutoCommitCheckEvent());
                }
            }
        });
    }

    /**
     * Each call below queues its own Action, so one check throwing does not stop the others from
     * being queued.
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
     * Both calls queue nothing when no DatabaseInfo was captured, since their rules depend
     * entirely on driver properties.
     */
    private void scanDriverProperties() {
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * Three independent flags. Stdout logging, formatted multi-line SQL and SQL comments each
     * produce their own event when enabled.
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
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

    /**
     * Hibernate batching rules apply only when the BatchBuilder is BatchBuilderImpl. A batch size
     * of 0 or 1 sends JdbcBatchSizeEvent and skips the ordering and versioned-data checks. A
     * larger size checks insert ordering, update ordering and versioned batching separately.
     */
    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);

                if(batchBuilder instanceof BatchBuilderImpl) {
                    BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;

                    if(batchBuilderImpl.getJdbcBatchSize() <= 1) {
                        sender.send(new JdbcBatchSizeEvent());
                    } else {
                        if(!sessionFactoryOptions.isOrderInsertsEnabled()) {
                            sender.send(new JdbcBatchOrderInsertsEvent());
                        }

                        if(!sessionFactoryOptions.isOrderUpdatesEnabled()) {
                            sender.send(new JdbcBatchOrderUpdatesEvent());
                        }

                        // When versioned-entity batching is off, the current dialect decides the
                        // message. If it does not forbid such batching, the plain event is sent.
                        // Otherwise the event names a dialect for the detected database that does
                        // allow it, sent only if such a dialect exists and itself allows it.
                        if(!sessionFactoryOptions.isJdbcBatchVersionedData()) {

                            if(isDialectSupportingBatchVersionedEntities(dialect)) {
                                sender.send(new JdbcBatchVersionedEntitiesEvent());
                            } else {
                                // For example, an Oracle 12 database gets Oracle12cDialect here.
                                // The event then carries both the configured and the suggested
                                // dialect class names.
                                Dialect dialectSupportingBatchVersionedEntities = getDialectSupportingBatchVersionedEntities();
                                if(dialectSupportingBatchVersionedEntities != null
                                        && isDialectSupportingBatchVersionedEntities(dialectSupportingBatchVersionedEntities)) {
                                    sender.send(
                                        new JdbcBatchVersionedEntitiesEvent(
                                            dialect.getClass().getName(),
                                            dialectSupportingBatchVersionedEntities.getClass().getName())
                                    );
                                }
                            }
                        }
                    }
                }
                // The driver-level bulk-insert rewrite checks run even when the BatchBuilder is
                // not BatchBuilderImpl, but only when metadata was captured.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {

                        // For PostgreSQL, newInstance stores this key as a String, either from the
                        // parsed URL or from the query executor field. A missing value counts as
                        // false, so the event is sent.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo
                                .getDriverProperties().get("reWriteBatchedInserts");

                        boolean reWriteBatchedInserts = false;

                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if(!reWriteBatchedInserts) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseType)) {
                        // For MySQL, the value is whatever object the driver getter returned. Only
                        // Boolean.TRUE counts as enabled, so an absent key leads to
                        // JdbcBatchToBulkInsertEvent.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo
                                .getDriverProperties()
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
     * Compares the configured fetch size with the driver's default Statement fetch size. Default
     * 10 with none configured sends (10, INCREASE). Configured 10 sends (10, INCREASE). Configured
     * 50 sends nothing. A default of 0 or null sends (configured, USE_DEFAULT) only when a size is
     * configured.
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // A positive driver default means the driver already fetches in chunks, so the
                // only recommendation possible here is to raise it.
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
                } else {
                    if(jdbcFetchSizeConfigurationProperty != null) {
                        sender.send(
                            new JdbcFetchSizeEvent(
                                jdbcFetchSizeConfigurationProperty,
                                JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE
                            )
                        );
                    }
                }

                // Independent of the fetch-size result; enabled lazy loading outside transactions
                // always sends TempSessionLazyLoadingEvent.
                if(sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(new TempSessionLazyLoadingEvent());
                }
            }
        });
    }

    /**
     * Sends SchemaGenerationEvent for the first schema-generation property that is set, when its
     * parsed action is DROP, CREATE, CREATE_ONLY, CREATE_DROP or UPDATE. Any other action leaves
     * event null and nothing is sent.
     */
    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();

                if(schemaGenerationConfigurationPropertyValue != null) {
                    SchemaGenerationEvent event = null;

                    switch(schemaGenerationConfigurationPropertyValue.getSchemaGenerationAction()) {
                        case DROP:
                        case CREATE:
                        case CREATE_ONLY:
                        case CREATE_DROP:
                        case UPDATE:
                            // The event reports the property name and its raw value, not the
                            // parsed action, so the message shows what the user wrote.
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

    /**
     * Checks only when hibernate.id.new_generator_mappings is present. Boolean.valueOf is true
     * only for "true" ignoring case, so "false" or any other text sends
     * PooledSequenceOptimizerEvent, while an absent property sends nothing.
     */
    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                String useNewIdGeneratorMappingValue = (String) getSessionFactory()
                    .getProperties()
                    .get("hibernate.id.new_generator_mappings");

                if(useNewIdGeneratorMappingValue != null) {
                    if(!Boolean.valueOf(useNewIdGeneratorMappingValue)) {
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
                // Because && binds tighter than ||, this reads as Oracle9i, or SQLServer, or (DB2
                // but not Derby). Only those dialect families get the literal-handling check, and
                // any mode other than BIND is reported.
                if(dialect instanceof Oracle9iDialect ||
                    dialect instanceof SQLServerDialect ||
                    dialect instanceof DB2Dialect && !(dialect instanceof DerbyDialect)) {

                    LiteralHandlingMode literalHandlingMode = sessionFactoryOptions.getCriteriaLiteralHandlingMode();
                    if(literalHandlingMode != LiteralHandlingMode.BIND) {
                        sender.send(new CriteriaQueryLiteralHandlingModeEvent());
                    }

                }
                // The following three checks apply to every dialect and are independent of each
                // other.
                if(!sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
                    sender.send(new QueryPaginationCollectionFetchingEvent());
                }
                if(!sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
                    sender.send(new QueryInClauseParameterPaddingEvent());
                }
                // Only the absence of the property is checked; any explicit value, whatever its
                // size, suppresses the event. The event is built with 2048 as its size.
                if(getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
                    sender.send(new DefaultQueryPlanCacheMaxSizeEvent(2048));
                }
            }
        });
    }

    /**
     * Envers is located by class name, so nothing runs when it is absent from the classpath or its
     * service is not registered. When enabled, an audit strategy that is not ValidityAuditStrategy
     * or a subclass is reported with both class names.
     */
    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.boot.internal.EnversService");
                if(enversServiceClass != null) {
                    Service enversService = getSessionFactory()
                        .getServiceRegistry()
                        .getService(enversServiceClass);

                    if(enversService != null) {
                        // Unboxing the reflective result assumes isEnabled returns a non-null
                        // Boolean.
                        boolean enversEnabled = (Boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");

                        if(enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils.getClass(
                                "org.hibernate.envers.strategy.internal.ValidityAuditStrategy"
                            );
                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();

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
        });
    }

    /**
     * Checks the properties in priority order and returns the first non-null one, or null if none
     * is set. With hibernate.hbm2ddl.auto=validate and the JPA database action set to create,
     * validate wins and no event follows.
     */
    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String[] configurationProperties = new String[] {
            "hibernate.hbm2ddl.auto",
            "javax.persistence.schema-generation.database.action",
            "javax.persistence.schema-generation.scripts.action",
        };

        for(String configurationProperty : configurationProperties) {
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

    /**
     * Only an "oracle" database name (any case) with major version 12 or above yields a dialect,
     * Oracle12cDialect. Older Oracle versions return null silently. Every other database name logs
     * an error and returns null, as does missing resolution info.
     */
    private Dialect getDialectSupportingBatchVersionedEntities() {
        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();

        if(dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();

            if("oracle".equalsIgnoreCase(databaseName)) {
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ?
                    new Oracle12cDialect() :
                    null;
            }

            LogUtils.LOGGER.error("The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. This might indicate a bug in this framework!");
        }
        return null;
    }

    /**
     * A dialect allows versioned batching unless its default properties set
     * hibernate.jdbc.batch_versioned_data to something other than "true". Absent gives true,
     * "true" gives true, and "false" gives false.
     */
    private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
        String supportsBatchVersionEntities = dialect.getDefaultProperties().getProperty(
            "hibernate.jdbc.batch_versioned_data"
        );
        return supportsBatchVersionEntities == null || Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
    }

    /**
     * Starts from caching enabled with size 256, then overrides both from the driver properties of
     * the detected database. An event is sent when caching is off or the size is below 256.
     * Unrecognized database types keep the defaults and never trigger it.
     */
    private void scanStatementCachingProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;
                    // PostgreSQL only adjusts the size; caching stays enabled. The URL-parsed
                    // value is a String, so it is parsed to an int. For example, "128" becomes
                    // 128, which is below 256, so the event is sent.
                    if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties()
                            .get("preparedStatementCacheQueries");
                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // MySQL caching counts as enabled only if the driver reported
                        // Boolean.TRUE. An absent key means disabled, and the event is sent even
                        // with a large cache size.
                        statementCacheEnabled = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo
                                .getDriverProperties()
                                .get("cachePrepStmts")
                        );
                        // Cast to Integer because newInstance stores the raw object returned by
                        // the driver getter under this key.
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo
                            .getDriverProperties()
                            .get("prepStmtCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Oracle follows the same pattern using implicit statement caching, and
                        // the size comes from the driver's statementCacheSize getter stored under
                        // implicitStatementCacheSize.
                        statementCacheEnabled = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo
                            .getDriverProperties()
                            .get("implicitCachingEnabled")
                        );
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo
                            .getDriverProperties()
                            .get("implicitStatementCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For SQL Server, pooling counts as enabled only when
                        // disableStatementPooling is exactly the string "false". An absent key
                        // counts as disabled, since the active connection properties are copied as
                        // strings.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                            databaseMetadataContext.databaseInfo
                                .getDriverProperties()
                                .get("disableStatementPooling")
                        );
                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo
                            .getDriverProperties()
                            .get("statementPoolingCacheSize");
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // Example: MySQL with cachePrepStmts true and size 250 is enabled but 250 <
                    // 256, so the event carries (true, 250). With cachePrepStmts absent, it
                    // carries (false, current size).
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

    /**
     * SQL Server only. The event is sent unless sendStringParametersAsUnicode is exactly "false",
     * so an absent property also triggers it.
     */
    private void scanBasicProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode")
                        );

                        if(!sendStringParametersAsUnicodeDisabled) {
                            sender.send(new SqlServerSendStringParametersAsUnicodeEvent(databaseMetadataContext.databaseInfo));
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds what was read from the database once at construction: DatabaseInfo with its
     * driver-property map, and the default Statement fetch size. The dialect resolution source and
     * info are created on first request and cached.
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
         * Returns null while databaseInfo is null. Otherwise it wraps databaseInfo the first time
         * and returns the same instance afterwards.
         */
        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            if(dialectResolutionInfoSource == null && databaseInfo != null) {
                dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(databaseInfo);
            }
            return dialectResolutionInfoSource;
        }

        /**
         * Safe to chain because the source is non-null whenever databaseInfo is non-null. The
         * resolved info is cached after the first call.
         */
        DialectResolutionInfo getDialectResolutionInfo() {
            if(dialectResolutionInfo == null && databaseInfo != null) {
                dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Runs one unit of work on a temporary session's raw connection. The lambda cannot assign
         * captured locals, so results go through AtomicReferences. Any exception from opening the
         * session or running the work is logged, and whatever was stored before the failure is
         * kept.
         */
        static Hibernate56ConfigurationScanner.DatabaseMetadataContext newInstance(
                SessionFactoryImplementor sessionFactory) {

            AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();

            try (Session temporarySession = sessionFactory.openTemporarySession()) {
                temporarySession.doWork(
                    connection -> {

                        // Retrieve JDBC databaseMetadata information
                        try {
                            // Stored before any driver-specific reflection, so a later
                            // SQLException in this block still leaves the basic database info
                            // available.
                            DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                            databaseInfoAtomicReference.set(
                                databaseInfo
                            );

                            // For PostgreSQL, driver properties come from the driver's static URL
                            // parser. reWriteBatchedInserts is then read from the connection's
                            // query executor, stored as a String, and overwrites any URL-derived
                            // value, so the effective runtime setting wins.
                            if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
                                    "org.postgresql.jdbc.PgConnection"
                                );
                                Class driverClass = ReflectionUtils.getClassOrNull(
                                        "org.postgresql.Driver"
                                );

                                // Both the connection class and the driver class must be loadable.
                                // Otherwise no driver properties are added, and the PostgreSQL
                                // checks see absent keys.
                                if(connectionClass != null && driverClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                    if(url != null) {
                                        Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(driverClass, "parseURL", url, new Properties());
                                        if(driverProperties != null) {
                                            databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
                                        }
                                    }

                                    Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                    if(queryExecutor != null) {
                                        Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
                                        if(reWriteBatchedInserts != null) {
                                            databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                        }
                                    }
                                }
                            } else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                                    // First tries the newer MySQL connector interface. Its
                                    // property set is queried through getBooleanProperty for all
                                    // three keys, and the value getter's result is stored as
                                    // returned.
                                    Class<?> connectionClass = ReflectionUtils.getClassOrNull(
                                            "com.mysql.cj.jdbc.JdbcConnection"
                                    );
                                    if(connectionClass != null) {
                                        Connection dbConnection = connection.unwrap((Class<Connection>) connectionClass);
                                        Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");
                                        if(propertySet != null) {
                                            Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(propertySet, "getBooleanProperty", String.class);
                                            if(getBooleanPropertyMethod != null) {
                                                Object runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "cachePrepStmts");
                                                if(runtimeProperty != null) {
                                                    databaseInfo.getDriverProperties().put("cachePrepStmts", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                                }
                                                runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "prepStmtCacheSize");
                                                if(runtimeProperty != null) {
                                                    databaseInfo.getDriverProperties().put("prepStmtCacheSize", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                                }
                                                runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "rewriteBatchedStatements");
                                                if(runtimeProperty != null) {
                                                    databaseInfo.getDriverProperties().put("rewriteBatchedStatements", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                                }
                                            }
                                        }
                                    } else {
                                        // Fallback when the newer interface is not on the
                                        // classpath. Values come from plain getters on the older
                                        // connection-properties interface and are stored under the
                                        // same keys the checks read.
                                        connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
                                        if(connectionClass != null) {
                                            Connection dbConnection = connection.unwrap((Class<Connection>) connectionClass);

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
                                    }
                            } else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                                // For Oracle, two getters are read and stored under
                                // implicitCachingEnabled and implicitStatementCacheSize, the keys
                                // scanStatementCachingProperties expects.
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
                                        "oracle.jdbc.OracleConnection"
                                );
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
                                // For SQL Server, the connection's whole active-properties map is
                                // copied. That gives disableStatementPooling,
                                // statementPoolingCacheSize and sendStringParametersAsUnicode to
                                // the checks in whatever form the driver keeps them.
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
                                        "com.microsoft.sqlserver.jdbc.SQLServerConnection"
                                );
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                    if(activeConnectionProperties != null) {
                                        databaseInfo.getDriverProperties().putAll(
                                            (Map<? extends String, ? extends Object>) (Map) activeConnectionProperties
                                        );
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                        }

                        // Retrieve JDBC Statement default fetch size information
                        Statement statement = null;
                        // Fetch size is read in its own try block, so it is still captured when
                        // the metadata block above failed with an SQLException.
                        try {
                            statement = connection.createStatement();
                            jdbcFetchSizeHolder.set(statement.getFetchSize());
                        } catch (SQLException fetchSizeException) {
                            LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                        } finally {
                            // The statement is closed whether or not getFetchSize succeeded. A
                            // failure while closing is ignored, so it cannot hide the fetch-size
                            // result.
                            try {
                                if(statement != null) {
                                    statement.close();
                                }
                            } catch (SQLException ignore) {
                            }
                        }
                    }
                );
            } catch (Exception e) {
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            }

            // Either reference may still be null after a failure. Consumers handle that by
            // skipping the checks that need the value.
            return new Hibernate56ConfigurationScanner.DatabaseMetadataContext(
                databaseInfoAtomicReference.get(),
                jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Presents captured DatabaseInfo as a DialectResolutionInfoSource for DialectFactory. Each
     * call builds a fresh info object, so the context caches the first result.
     */
    private static final class BasicDialectResolutionInfoSource implements DialectResolutionInfoSource {

        private final DatabaseInfo databaseInfo;

        private BasicDialectResolutionInfoSource(DatabaseInfo databaseInfo) {
            this.databaseInfo = databaseInfo;
        }

        @Override
        public DialectResolutionInfo getDialectResolutionInfo() {
            // Only name, versions and driver identity are passed on. Driver properties gathered by
            // reflection play no part in dialect resolution.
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
     * Combines DatabaseInfo's stored values with Hibernate's DialectResolutionInfo type, so the
     * same object serves both dialect resolution and the version fields put into
     * DialectVersionEvent.
     */
    private static final class BasicDialectResolutionInfo extends DatabaseInfo
        implements DialectResolutionInfo {

        private BasicDialectResolutionInfo(String databaseName, int databaseMajorVersion, int databaseMinorVersion,
                                           String driverName, int driverMajorVersion, int driverMinorVersion) {
            super(
                databaseName,
                databaseMajorVersion,
                databaseMinorVersion,
                driverName,
                driverMajorVersion,
                driverMinorVersion
            );
        }
    }

    /**
     * Immutable name and value pair for a configuration property as read from the session factory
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
     * Adds the schema action parsed once at construction from the property value.
     */
    private static final class SchemaGenerationConfigurationPropertyValue
        extends Hibernate56ConfigurationScanner.ConfigurationPropertyValue {

        private final org.hibernate.tool.schema.Action schemaGenerationAction;

        SchemaGenerationConfigurationPropertyValue(
                String name, String value) {
            super(name, value);

            // Properties whose name starts with javax.persistence are parsed with the JPA rules,
            // and all others with the hbm2ddl rules, since the two families accept different value
            // spellings.
            schemaGenerationAction = name.startsWith("javax.persistence") ?
                org.hibernate.tool.schema.Action.interpretJpaSetting(value) :
                org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(value);
        }

        org.hibernate.tool.schema.Action getSchemaGenerationAction() {
            return schemaGenerationAction;
        }
    }

    /**
     * Each metadata call has its own try block, so one failure leaves only that field at null or 0
     * while the rest are still read. For example, a failed product-name call gives databaseName
     * null, which later fails the "oracle" comparison.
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

        //The driver version methods don't throw SQLExceptions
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

    @Override
    public final int getSignature() {
        return -173352958;
    }
}
