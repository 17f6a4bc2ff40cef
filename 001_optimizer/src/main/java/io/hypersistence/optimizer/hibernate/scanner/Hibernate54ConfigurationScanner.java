/*
 * Inspects a built Hibernate session factory and its JDBC connection, and reports configuration
 * settings worth changing as events. The constructor captures the factory's options and service
 * registry. It also builds a DatabaseMetadataContext once, by opening a temporary session and
 * reading database metadata, vendor driver settings (read via reflection) and the default
 * statement fetch size. scan() then hands a series of Action instances to the inherited executor.
 * Each action reads options, registry services or the shared metadata context, and sends zero or
 * more events through the inherited sender. Checks that need database metadata are skipped when it
 * could not be read.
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
 * The Hibernate-specific scanner for configuration-related optimizations.
 */
public final class Hibernate54ConfigurationScanner extends AbstractHibernate54Scanner {
    /**
     * Factory options read by most actions; captured once so every check sees the same settings.
     */
    private final SessionFactoryOptions sessionFactoryOptions;
    /**
     * Registry used to look up the ConnectionProvider, DialectFactory, ConfigurationService,
     * JdbcServices, BatchBuilder and TransactionCoordinatorBuilder services.
     */
    private final ServiceRegistryImplementor serviceRegistry;
    /**
     * Built eagerly, so a database connection is opened while the scanner is constructed rather
     * than when scan() runs; every action below shares this one instance.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * Create a new {@code Hibernate54ConfigurationScanner} scanner.
     *
     * @param context The {@link ConfigContext}.
     */
    public Hibernate54ConfigurationScanner(ConfigContext context) {
        // The parent constructor runs first; the session factory is then read once, and its
        // options, registry and database metadata are stored in final fields.
        super(context);
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        this.sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
        this.serviceRegistry = sessionFactory.getServiceRegistry();
        // Failures while reading metadata are logged inside newInstance and produce a context
        // whose values are null, so construction does not fail on an unreachable or unusual
        // database.
        this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
    }

    /**
     * Submits the checks in a fixed order; whether they also run in that order depends on the
     * executor. The statement-caching and basic driver checks are only submitted when database
     * info was resolved.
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
     * Scan the current {@link ConnectionProvider}.
     */
    private void scanConnectionProvider() {
        // Sends nothing when no provider is registered. A DriverManager provider gets its own
        // event. DataSource-based, multi-tenant DataSource and user-supplied providers get no
        // event, and any other provider class is reported by name.
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
                if (connectionProvider != null) {
                    if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(new DriverManagerConnectionProviderEvent());
                    }
                    else if (
                        !(connectionProvider instanceof DatasourceConnectionProviderImpl) &&
                        !(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl)  &&
                        !(connectionProvider instanceof UserSuppliedConnectionProviderImpl)
                    ) {
                        // Example: a connection pool's own ConnectionProvider implementation falls
                        // through all three exclusions and is sent with its fully qualified class
                        // name.
                        sender.send(new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName()));
                    }
                }
            };
        });
    }

    /**
     * Scan the current {@link Dialect}.
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The dialect Hibernate would resolve from the database metadata alone, or null
                // when metadata is missing or resolution fails. The field dialect is the one
                // currently configured.
                Dialect suggestedDialect = getSuggestedDialect();
                // Reports only when the suggested class differs from the current one and is not a
                // superclass of it. If the current dialect already extends the suggested one,
                // isAssignableFrom is true and nothing is sent. If the suggested dialect is a
                // subclass of the current one, the event is sent.
                if (suggestedDialect != null &&
                        !suggestedDialect.getClass().equals(dialect.getClass()) &&
                        !suggestedDialect.getClass().isAssignableFrom(dialect.getClass())) {
                    // Needed for the database name and version in the event; null only when no
                    // database info was read, in which case nothing is sent.
                    DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
                    if (dialectResolutionInfo != null) {
                        sender.send(
                            new DialectVersionEvent(
                                dialect.getClass().getName(),
                                suggestedDialect.getClass().getName(),
                                dialectResolutionInfo.getDatabaseName(),
                                dialectResolutionInfo.getDatabaseMajorVersion(),
                                dialectResolutionInfo.getDatabaseMinorVersion()
                            )
                        );
                    }
                }
            }
        });
    }

    /**
     * Returns the optimal {@link Dialect} to be used for the database.
     * @return optimal {@link Dialect} if this can be resolved, {@code null} otherwise.
     */
    private Dialect getSuggestedDialect() {
        // Null when no database info was captured, so the method returns null without touching any
        // service.
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();
        if(dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
                DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                // Works on a copy of the settings, so removing the configured dialect does not
                // alter the configuration service. Without that key, the factory has to resolve a
                // dialect from the supplied metadata instead of returning the configured one.
                Map settings = new HashMap<>(configurationService.getSettings());
                settings.remove("hibernate.dialect");
                return dialectFactory.buildDialect(settings, dialectResolutionInfoSource);
            } catch (HibernateException e) {
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }
        return null;
    }

    /**
     * Scan the current Transaction settings: the connection release mode and whether
     * the auto-commit check is skipped.
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Whether transactions are JTA-managed decides both checks below and is passed
                // along with the release-mode event.
                TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(TransactionCoordinatorBuilder.class);
                boolean isJta = transactionCoordinatorBuilder.isJta();
                // Sends an event when connections are released after each statement, whatever the
                // transaction type; the event records whether JTA is in use.
                if (
                    ConnectionReleaseMode.AFTER_STATEMENT ==
                        sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()
                ) {
                    sender.send(new ConnectionReleaseAfterStatementEvent(isJta));
                }

                // The auto-commit check applies only to non-JTA setups; it is reported when the
                // options do not declare that the connection provider already disables
                // auto-commit.
                if (!isJta && !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit()) {
                    sender.send(new SkipAutoCommitCheckEvent());
                }
            }
        });
    }

    /**
     * Scan the current JPA or Hibernate specific configuration properties.
     */
    private void scanConfigurationProperties() {
        // Each of these methods submits its own Action, so the property checks are independent of
        // one another.
        scanLoggingProperties();
        scanBatchingProperties();
        scanFetchingProperties();
        scanSchemaGenerationProperties();
        scanIdentifierProperties();
        scanQueryProperties();
        scanEnversProperties();
    }

    /**
     * Scan the current driver-specific configuration properties.
     */
    private void scanDriverProperties() {
        // Both checks read driver properties and only submit an action when database info is
        // present.
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * Scan the logging-related configuration properties.
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The three logging checks are independent; any combination of the three events
                // can be sent.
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
     * Scan the {@link org.hibernate.Session} batching-related configuration properties.
     */
    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only BatchBuilderImpl exposes the batch size; with any other BatchBuilder the
                // Hibernate batching checks are skipped, but the driver rewrite checks further
                // down still run.
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
                if(batchBuilder instanceof BatchBuilderImpl) {
                    BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;
                    // A size of 0 or 1 means statements are not batched, so only the batch-size
                    // event is sent; the ordering and versioning checks are meaningful only when
                    // batching is on.
                    if(batchBuilderImpl.getJdbcBatchSize() <= 1) {
                        sender.send(new JdbcBatchSizeEvent());
                    } else {
                        if (
                            !sessionFactoryOptions.isOrderInsertsEnabled()) {
                            sender.send(new JdbcBatchOrderInsertsEvent());
                        }
                        if (
                            !sessionFactoryOptions.isOrderUpdatesEnabled()) {
                            sender.send(new JdbcBatchOrderUpdatesEvent());
                        }
                        // Versioned entities are not batched. If the current dialect allows it, a
                        // plain event is sent. Otherwise a dialect that would allow it is looked
                        // up, and both class names are reported. Example: Oracle 12 with a pre-12
                        // Oracle dialect yields Oracle12cDialect as the suggestion.
                        if(
                            !sessionFactoryOptions.isJdbcBatchVersionedData()) {
                            if (isDialectSupportingBatchVersionedEntities(dialect)) {
                                sender.send(new JdbcBatchVersionedEntitiesEvent());
                            } else {
                                Dialect dialectSupportingBatchVersionedEntities = getDialectSupportingBatchVersionedEntities();
                                if(dialectSupportingBatchVersionedEntities != null &&
                                   isDialectSupportingBatchVersionedEntities(dialectSupportingBatchVersionedEntities)) {
                                    sender.send(
                                        new JdbcBatchVersionedEntitiesEvent(
                                            dialect.getClass().getName(),
                                            dialectSupportingBatchVersionedEntities.getClass().getName()
                                        )
                                    );
                                }
                            }
                        }
                    }
                }
                // The driver-level rewrite checks run regardless of the Hibernate batch size, but
                // need driver properties from the metadata context.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // The PostgreSQL value is stored as a String, either parsed from the URL
                        // or written with String.valueOf; a missing value counts as false, so the
                        // event is sent.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext
                            .databaseInfo
                            .getDriverProperties().get("reWriteBatchedInserts");
                        boolean reWriteBatchedInserts = false;
                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }
                        if(!reWriteBatchedInserts) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
                        }
                    } else if (DatabaseType.MYSQL.equals(databaseType)) {
                        // Compared against Boolean.TRUE, so only a Boolean true stored by the
                        // MySQL reflection code counts as enabled; a missing entry means disabled
                        // and yields the event.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(
                            databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties().get("rewriteBatchedStatements"));
                        if(!rewriteBatchedStatements) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
                        }
                    }
                }
            }
        });
    }

    /**
     * Scan the JDBC fetching-related configuration properties.
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when the fetch-size property is not configured.
                Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
                // The fetch size a fresh JDBC Statement reports, or null if it could not be read.
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // With a positive driver default, a configured size at or below it is reported for
                // increase; for example, default 10 and configured 10 sends an event, while
                // configured 100 sends none. With nothing configured, the default itself is
                // reported for increase.
                if(defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if(jdbcFetchSizeConfigurationProperty != null) {
                        if (jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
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
                    // When the driver reports no positive default, any configured size is reported
                    // with the USE_DEFAULT_FETCH_SIZE strategy; with nothing configured, no
                    // fetch-size event is sent.
                    if(jdbcFetchSizeConfigurationProperty != null) {
                        sender.send(
                            new JdbcFetchSizeEvent(
                                jdbcFetchSizeConfigurationProperty,
                                JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE
                            )
                        );
                    }
                }
                // Independent of the fetch-size outcome above.
                if (sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(new TempSessionLazyLoadingEvent());
                }
            }
        });
    }

    /**
     * Scan the database schema generation-related configuration properties.
     */
    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when none of the three schema-generation properties is set, in which case
                // nothing is sent.
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();
                if(schemaGenerationConfigurationPropertyValue != null) {
                    SchemaGenerationEvent event = null;
                    // The listed actions create or change schema objects and share one event; any
                    // other action, such as none or validate, leaves event null and nothing is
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
                        }
                    }
                    if(event != null) {
                        sender.send(event);
                    }
                }
            }
        });
    }

    /**
     * Scan the JPA identifier-related configuration properties.
     */
    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Absent property means no event. Boolean.valueOf is true only for "true" in any
                // case, so any other non-null string, for example "no", is treated as disabled and
                // sends the event.
                String useNewIdGeneratorMappingValue = (String) getSessionFactory().getProperties().get("hibernate.id.new_generator_mappings");
                if(useNewIdGeneratorMappingValue != null && !Boolean.valueOf(useNewIdGeneratorMappingValue)) {
                    sender.send(new PooledSequenceOptimizerEvent());
                }
            }
        });
    }

    /**
     * Scan the JPA and Hibernate specific query-related configuration properties.
     */
    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The literal-handling check applies only to Oracle 9i-based, SQL Server and DB2
                // dialects; Derby dialects are excluded from the DB2 branch even when they extend
                // DB2Dialect.
                if ((dialect instanceof Oracle9iDialect ||
                     dialect instanceof SQLServerDialect ||
                    (dialect instanceof DB2Dialect && !(dialect instanceof DerbyDialect))
                )) {
                    LiteralHandlingMode literalHandlingMode = sessionFactoryOptions.getCriteriaLiteralHandlingMode();
                    if(literalHandlingMode != LiteralHandlingMode.BIND) {
                        sender.send(new CriteriaQueryLiteralHandlingModeEvent());
                    }
                }
                // The following checks apply to every dialect.
                if(!sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
                    sender.send(new QueryPaginationCollectionFetchingEvent());
                }
                if(!sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
                    sender.send(new QueryInClauseParameterPaddingEvent());
                }

                // Only an explicitly absent property is reported; the event carries 2048 as the
                // size in effect.
                if(getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
                    sender.send(new DefaultQueryPlanCacheMaxSizeEvent(2048));
                }
            }
        });
    }

    /**
     * Scan the Envers-related configuration properties.
     */
    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Envers is looked up by class name so the check works without Envers on the
                // classpath; a null class skips it.
                Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.boot.internal.EnversService");
                if(enversServiceClass != null) {
                    Service enversService = getSessionFactory().getServiceRegistry().getService(enversServiceClass);
                    if(enversService != null) {
                        // Both methods are called reflectively; the Boolean result is unboxed, and
                        // the audit strategy is inspected only when Envers is enabled.
                        boolean enversEnabled = (Boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");
                        if(enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.internal.ValidityAuditStrategy");
                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();
                            // ValidityAuditStrategy or any subclass of it passes; any other
                            // strategy class is reported together with the validity strategy's
                            // name.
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
     * Returns the actual {@link SchemaGenerationConfigurationPropertyValue} that's currently set
     * in the {@link SessionFactoryOptions}.
     *
     * @return {@link SchemaGenerationConfigurationPropertyValue} if its set, {@code null} otherwise.
     */
    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        // Checked in this order and the first non-null value wins; if both hibernate.hbm2ddl.auto
        // and a javax.persistence action are set, only the hbm2ddl one is reported.
        String[] configurationProperties = {
            "hibernate.hbm2ddl.auto",
            "javax.persistence.schema-generation.database.action",
            "javax.persistence.schema-generation.scripts.action"
        };
        for (String configurationProperty : configurationProperties) {
            String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);
            if (configurationPropertyValue != null) {
                return new SchemaGenerationConfigurationPropertyValue(configurationProperty, configurationPropertyValue);
            }
        }
        return null;
    }

    /**
     * Returns an optimal {@link Dialect} supporting JDBC batching for versioned entities.
     *
     * For Oracle 12 or newer, the {@link Oracle12cDialect} is suggested.
     *
     * @return {@link Dialect} which supports JDBC batching when using optimistic locking
     */
    private Dialect getDialectSupportingBatchVersionedEntities() {
        // Null resolution info means no database info was captured, so no alternative dialect can
        // be proposed.
        final DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
        if(dialectResolutionInfo != null) {
            final String databaseName = dialectResolutionInfo.getDatabaseName();
            if("oracle".equalsIgnoreCase(databaseName)) {
                // Example: Oracle major version 12 or above yields a new Oracle12cDialect; version
                // 11 yields null, so no event is sent.
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ? new Oracle12cDialect() : null;
            } else {
                // Any database other than Oracle gets an error log and a null result, which
                // suppresses the event with dialect names.
                LogUtils.LOGGER.error("The " + databaseName + " database is not known to break JDBC batching when using optimistic locking." +
                    " This might indicate a bug in this framework!");
                return null;
            }
        }
        return null;
    }

    /**
     * Returns whether the {@link Dialect} supports JDBC batching with versioned entities.
     *
     * @param dialect - the current {@link Dialect} in use
     */
    private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
        // Reads the dialect's default for versioned batching; a missing entry counts as supported,
        // and only the exact string "true" counts otherwise, so "false" returns false.
        final String supportsBatchVersionEntities =
            dialect.getDefaultProperties().getProperty("hibernate.jdbc.batch_versioned_data");
        return supportsBatchVersionEntities == null || Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
    }

    /**
     * Scan the PreparedStatement cache-related configuration properties.
     */
    private void scanStatementCachingProperties() {
        // No action is submitted at all when database info is missing.
        if (this.databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // Defaults assume caching is enabled with 256 entries; an event is sent when
                    // caching is disabled or the size is below 256. Database types not matched
                    // below keep these defaults and never trigger the event.
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;
                    if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // PostgreSQL stores the value as a String; for example "128" parses to
                        // 128, which is below 256 and sends the event. A non-numeric string throws
                        // NumberFormatException from Integer.parseInt.
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // MySQL values are the Boolean and Integer objects stored by the
                        // reflection code; a missing cachePrepStmts counts as disabled.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts"));
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Oracle keys match the names written in newInstance; a missing
                        // implicitCachingEnabled counts as disabled.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled"));
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // SQL Server caching counts as enabled only when disableStatementPooling
                        // is the exact string "false"; when the property is absent, caching is
                        // treated as disabled and the event is sent.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling"));
                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }
                    if(!statementCacheEnabled ||statementCacheSize < 256) {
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
     * Scan the basic configuration properties.
     */
    private void scanBasicProperties() {
        if (this.databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // Only SQL Server is checked; the setting counts as disabled only when the
                    // property is the string "false", so an absent property also sends the event.
                    if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode")
                        );
                        if(!sendStringParametersAsUnicodeDisabled) {
                            sender.send(
                                new SqlServerSendStringParametersAsUnicodeEvent(
                                    databaseMetadataContext.databaseInfo
                                )
                            );
                        }
                    }
                }
            });
        }
    }

    /**
     * The {@code DatabaseMetadataContext} is resolving and caching the
     * {@link DatabaseInfo} and {@link DialectResolutionInfo} instances.
     */
    static final class DatabaseMetadataContext {

        /**
         * {@link DatabaseInfo} retrieved from the {@link DatabaseMetaData}
         */
        private final DatabaseInfo databaseInfo;

        /**
         * {@link DialectResolutionInfoSource} used to fetch the {@link DialectResolutionInfo} object.
         */
        private DialectResolutionInfoSource dialectResolutionInfoSource;

        /**
         * {@link DialectResolutionInfo} used for resolving the current and suggested {@link Dialect}.
         */
        private DialectResolutionInfo dialectResolutionInfo;

        /**
         * The default JDBC Statement fetch size.
         */
        private final Integer jdbcFetchSize;

        /**
         * Either argument may be null when the metadata or fetch size could not be read.
         */
        DatabaseMetadataContext(DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        /**
         * Returns the {@link DialectResolutionInfoSource}.
         *
         * @return {@link DialectResolutionInfoSource}
         */
        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            // Created lazily on first call and then cached; stays null when no database info
            // exists.
            if(dialectResolutionInfoSource == null && databaseInfo != null) {
                dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(databaseInfo);
            }
            return dialectResolutionInfoSource;
        }

        /**
         * Returns the {@link DialectResolutionInfo}.
         *
         * @return {@link DialectResolutionInfo}
         */
        DialectResolutionInfo getDialectResolutionInfo() {
            // Cached after the first call. getDialectResolutionInfoSource cannot return null here
            // because databaseInfo was checked first.
            if(dialectResolutionInfo == null && databaseInfo != null) {
                dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        /**
         * Returns the {@code Statement} JDBC fetch size.
         *
         * @return JDBC fetch size if this can be resolved, {@code null} otherwise.
         */
        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Creates a {@link DatabaseMetadataContext} with all the database-specific
         * metadata required for resolving the vendor-specific {@link Dialect}.
         *
         * @param sessionFactory The current {@link SessionFactoryImplementor} instance.
         *
         * @return {@link DatabaseMetadataContext}
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            // Holders let the lambda below publish results, since it can only capture effectively
            // final locals; unset holders stay null.
            final AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            final AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();
            // The temporary session is closed by try-with-resources once the work completes or
            // fails.
            try (Session temporarySession = sessionFactory.openTemporarySession()) {
                temporarySession.doWork(connection -> {
                    try {
                        DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                        // Stored before the vendor-specific reads, so the basic info survives even
                        // if a later unwrap throws SQLException.
                        databaseInfoAtomicReference.set(databaseInfo);
                        // PostgreSQL driver classes are loaded by name; both must be present. URL
                        // parameters are parsed with the driver's static parseURL and merged in,
                        // and then the live queryExecutor setting overwrites the URL-derived
                        // reWriteBatchedInserts.
                        if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                            Class<? extends Connection> connectionClass =
                                ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                            Class driverClass =
                                ReflectionUtils.getClassOrNull("org.postgresql.Driver");

                            if(connectionClass != null && driverClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                if(url != null) {
                                    Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(
                                        driverClass,
                                        "parseURL",
                                        url,
                                        new Properties()
                                    );
                                    if(driverProperties != null) {
                                        // Properties is a Map of Object to Object, so a raw cast
                                        // is needed to merge it into the driver-property map.
                                        databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
                                    }
                                }
                                Object queryExecutor = ReflectionUtils.getFieldValueOrNull(
                                    dbConnection,
                                    "queryExecutor"
                                );
                                if(queryExecutor != null) {
                                    Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(
                                        queryExecutor,
                                        "reWriteBatchedInserts"
                                    );
                                    // Stored as a String so the batching scan can cast and parse
                                    // it the same way as a URL-derived value.
                                    if (reWriteBatchedInserts != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts)
                                        );
                                    }
                                }
                            }
                        }
                        else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                            // The newer MySQL connection class exposes a property set; each
                            // setting is fetched through its getBooleanProperty method, and the
                            // returned object's value getter supplies the stored value.
                            Class<? extends Connection> connectionClass =
                                ReflectionUtils.getClassOrNull("com.mysql.cj.jdbc.JdbcConnection");
                            if(connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                Object propertySet = ReflectionUtils.invokeGetterOrNull(
                                    dbConnection,
                                    "propertySet"
                                );
                                if(propertySet != null) {
                                    Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(
                                        propertySet,
                                        "getBooleanProperty",
                                        String.class
                                    );
                                    if(getBooleanPropertyMethod != null) {
                                        Object runtimeProperty = ReflectionUtils.invokeMethod(
                                            propertySet,
                                            getBooleanPropertyMethod,
                                            "cachePrepStmts"
                                        );
                                        if (runtimeProperty != null) {
                                            databaseInfo.getDriverProperties().put(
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
                                            databaseInfo.getDriverProperties().put(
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
                                            databaseInfo.getDriverProperties().put(
                                                "rewriteBatchedStatements",
                                                ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                            );
                                        }
                                    }
                                }
                            } else {
                                // Fallback when the newer class is absent: the older connection
                                // interface exposes these settings as plain getters, stored under
                                // the same keys as above.
                                connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,
                                        "cachePreparedStatements"
                                    );
                                    if(cachePreparedStatements != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "cachePrepStmts",
                                            cachePreparedStatements
                                        );
                                    }
                                    Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,
                                        "preparedStatementCacheSize"
                                    );
                                    if(preparedStatementCacheSize != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "prepStmtCacheSize",
                                            preparedStatementCacheSize
                                        );
                                    }
                                    Object rewriteBatchedStatements = ReflectionUtils.invokeGetterOrNull(
                                        dbConnection,
                                        "rewriteBatchedStatements"
                                    );
                                    if(rewriteBatchedStatements != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "rewriteBatchedStatements",
                                            rewriteBatchedStatements
                                        );
                                    }
                                }
                            }
                        }
                        else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                            // Oracle settings are read via getters; the statement cache size is
                            // stored under the implicitStatementCacheSize key, which
                            // scanStatementCachingProperties reads.
                            Class<? extends Connection> connectionClass =
                                ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");
                            if(connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(
                                    dbConnection,
                                    "implicitCachingEnabled"
                                );
                                if(implicitCachingEnabled != null) {
                                    databaseInfo.getDriverProperties().put(
                                        "implicitCachingEnabled",
                                        implicitCachingEnabled
                                    );
                                }
                                Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(
                                    dbConnection,
                                    "statementCacheSize"
                                );
                                if(implicitStatementCacheSize != null) {
                                    databaseInfo.getDriverProperties().put(
                                        "implicitStatementCacheSize",
                                        implicitStatementCacheSize
                                    );
                                }
                            }
                        }
                        else if(DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
                            // The SQL Server connection's activeConnectionProperties field is
                            // copied whole, so later checks read driver settings by their
                            // connection-property names.
                            Class<? extends Connection> connectionClass =
                                ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                            if(connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(
                                    dbConnection,
                                    "activeConnectionProperties"
                                );
                                if(activeConnectionProperties != null) {
                                    databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) activeConnectionProperties);
                                }
                            }
                        }
                    } catch (SQLException e) {
                        LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                    }
                    // The fetch size comes from a fresh Statement, which is closed in finally; an
                    // exception from close is ignored.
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
                        } catch (SQLException swallow) {}
                    }
                });
            } catch (Exception e) {
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            }
            // May hold null database info and a null fetch size; callers check for both.
            return new DatabaseMetadataContext(
                databaseInfoAtomicReference.get(), jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Adapts DatabaseInfo to Hibernate's resolution API; each call builds a new
     * BasicDialectResolutionInfo holding the six name and version values, without the driver
     * properties.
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
     * {@link DialectResolutionInfo} exposing the properties
     * of a {@link DatabaseInfo} via the {@link Dialect} resolution API.
     */
    private static final class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {

        /**
         * Reuses DatabaseInfo's fields and getters to satisfy DialectResolutionInfo, so no extra
         * mapping code is needed.
         */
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
     * The JPA/Hibernate-specific configuration property name and its associated value.
     */
    private static class ConfigurationPropertyValue {
        private final String name;
        private final String value;

        /**
         * Create a {@code ConfigurationPropertyValue} instance.
         *
         * @param name The JPA/Hibernate specific configuration property name.
         * @param value The JPA/Hibernate specific configuration property value.
         */
        ConfigurationPropertyValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * The JPA/Hibernate specific configuration property name.
         */
        public String getName() {
            return name;
        }

        /**
         * The JPA/Hibernate specific configuration property value.
         */
        String getValue() {
            return value;
        }
    }

    /**
     * The JPA/Hibernate-specific schema generation configuration property name and its associated value.
     */
    private static final class SchemaGenerationConfigurationPropertyValue extends ConfigurationPropertyValue {

        private final org.hibernate.tool.schema.Action schemaGenerationAction;

        /**
         * Names with the javax.persistence prefix are interpreted with JPA rules and all others
         * with hbm2ddl rules; for example "javax.persistence.schema-generation.scripts.action"
         * uses interpretJpaSetting.
         */
        SchemaGenerationConfigurationPropertyValue(String name, String value) {
            super(name, value);
            this.schemaGenerationAction = name.startsWith("javax.persistence") ?
                org.hibernate.tool.schema.Action.interpretJpaSetting(value) :
                org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(value);
        }

        org.hibernate.tool.schema.Action getSchemaGenerationAction() {
            return schemaGenerationAction;
        }
    }

    /**
     * Create a new {@link DatabaseInfo} to capture the details of the current database type.
     *
     * @param databaseMetaData The {@link DatabaseMetaData} provided by the JDBC driver.
     *
     * @return {@link DatabaseInfo}
     */
    private static DatabaseInfo getDatabaseInfo(DatabaseMetaData databaseMetaData) {
        // Defaults left in place when a read fails: null names and zero versions.
        String databaseName = null;
        int databaseMajorVersion = 0;
        int databaseMinorVersion = 0;
        String driverName = null;

        // Each metadata call is caught separately, so one failing call does not lose the values
        // the others return.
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
        // These two JDBC methods declare no SQLException, so they are not wrapped.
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
     * Returns the scanner logical signature.
     *
     * @return scanner logical signature
     */
    @Override
    public final int getSignature() {
        // Fixed value returned for every instance of this scanner.
        return -173352958;
    }
}
