/*
 * Inspects a built Hibernate session factory, its service registry and the live JDBC driver, and
 * reports configuration choices as events through the inherited executor and sender. The
 * constructor captures the session factory options, the service registry and a
 * DatabaseMetadataContext. That context opens one temporary session to read database metadata,
 * driver properties and the default fetch size, so the checks that need database facts read this
 * snapshot rather than querying again. scan only queues Actions, grouped by connection provider,
 * dialect, transactions, Hibernate settings and driver settings; each Action sends zero or more
 * events. Dialect checks ask Hibernate's DialectFactory to resolve a dialect from the captured
 * metadata and compare it with the configured one.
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
 * <code>Hibernate53ConfigurationScanner</code> - Hibernate 5.3 Configuration scanner.
 *
 */
public final class Hibernate53ConfigurationScanner extends AbstractHibernate53Scanner {

    /**
     * Hibernate settings as resolved when the session factory was built; most checks compare its
     * flags against the values they expect.
     */
    private final SessionFactoryOptions sessionFactoryOptions;
    /**
     * Registry used inside each Action to look up Hibernate services such as ConnectionProvider,
     * JdbcServices, BatchBuilder and DialectFactory.
     */
    private final ServiceRegistryImplementor serviceRegistry;
    /**
     * Snapshot of database and driver facts taken once, in the constructor. Its fields may be null
     * when the metadata could not be read, so each check that uses them tests for null first.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * The metadata context is built eagerly here, which opens a temporary session and borrows a
     * JDBC connection. Failures there are caught and logged inside newInstance and leave an empty
     * context, so construction still succeeds.
     */
    public Hibernate53ConfigurationScanner(ConfigContext context) {
        super(context);
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        this.sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
        this.serviceRegistry = sessionFactory.getServiceRegistry();
        this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
    }

    @Override
    public final void scan() {
        // Each call below only queues work on the executor. No check reads another's result, so
        // this order only decides the order in which Actions are submitted.
        scanConnectionProvider();
        scanDialect();
        scanTransaction();
        scanConfigurationProperties();
        scanDriverProperties();
    }

    /**
     * Flags Hibernate's built-in DriverManager-based provider. It also names any provider class
     * other than the DataSource-based, multi-tenant DataSource-based or user-supplied ones. No
     * event is sent when the registry returns no ConnectionProvider.
     */
    private void scanConnectionProvider() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider =
                        serviceRegistry.getService(ConnectionProvider.class);
                if(connectionProvider != null) {
                    if(connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(
                            new DriverManagerConnectionProviderEvent()
                        );
                    } else if(!(connectionProvider instanceof DatasourceConnectionProviderImpl) && (
                        !(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl)) &&
                        !(connectionProvider instanceof UserSuppliedConnectionProviderImpl)) {
                        sender.send(
                            new DataSourceConnectionProviderEvent(
                                connectionProvider.getClass().getName())
                        );
                    }
                }
            }
        });
    }

    /**
     * Sends a DialectVersionEvent when the dialect Hibernate would pick for the detected database
     * differs from the configured one. The configured dialect passes if it is the same class as
     * the suggested one or a subclass of it, because isAssignableFrom is called on the suggested
     * class. Example: with suggested class A and a configured subclass of A, nothing is sent. If
     * the configured class is a superclass of A or unrelated, the event carries both names plus
     * the database name and version.
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Dialect suggestedDialect = getSuggestedDialect();

                if(suggestedDialect != null) {
                    if (!suggestedDialect.getClass().equals(dialect.getClass())) {
                        if (!suggestedDialect.getClass().isAssignableFrom(dialect.getClass())) {
                            DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();

                            // Without resolution info there is no database name or version to
                            // report, so the event is skipped.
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
                }
            }
        });
    }

    /**
     * Asks Hibernate's DialectFactory which dialect it would resolve from the captured database
     * metadata. It returns null when no metadata was captured, or when resolution throws a
     * HibernateException, which is logged as a warning.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();
        if(dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(
                        ConfigurationService.class);
                DialectFactory dialectFactory = serviceRegistry.getService(
                        DialectFactory.class);
                // Works on a copy of the live settings, so removing the dialect key leaves the
                // configuration service unchanged. Without the removal, the factory would return
                // the explicitly configured dialect instead of resolving one from the metadata.
                Map settings = new HashMap(configurationService.getSettings());
                settings.remove(org.hibernate.cfg.AvailableSettings.DIALECT);
                return
                        dialectFactory.buildDialect(
                                settings,
                                dialectResolutionInfoSource
                        );
            }
            catch (HibernateException e) {
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }
        return null;
    }

    /**
     * Checks how physical connections are released and whether auto-commit handling can be
     * skipped; the two checks are independent and may both send an event.
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // True when the transaction coordinator is JTA-based. The flag is passed into the
                // release-mode event and suppresses the auto-commit check below.
                boolean jtaTransactionCoordinatorBuilder =
                        serviceRegistry.getService(TransactionCoordinatorBuilder.class).isJta();
                if(
                        ConnectionReleaseMode.AFTER_STATEMENT ==
                                sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()) {
                    sender.send(
                        new ConnectionReleaseAfterStatementEvent(jtaTransactionCoordinatorBuilder)
                    );
                }

                // Applies only to resource-local transactions: if the options do not declare that
                // the connection provider disables auto-commit, the event is sent.
                if(
                        !jtaTransactionCoordinatorBuilder &&
                            !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit()) {
                    sender.send(new SkipAutoCommitCheckEvent());
                }
            }
        });
    }

    /**
     * Queues seven independent Actions, one per group of Hibernate settings.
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
     * Both driver checks queue nothing when databaseInfo is null, since every value they test
     * comes from it.
     */
    private void scanDriverProperties() {
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * Sends up to three events: one for SQL printed to standard output, one for multi-line
     * formatted SQL and one for SQL comments. The checks are independent, so any combination may
     * be sent.
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                JdbcServices jdbcServices = serviceRegistry.getService(JdbcServices.class);
                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();

                if (sqlStatementLogger.isLogToStdout()) {
                    sender.send(new ConsoleStatementLoggingEvent());
                }

                if (sqlStatementLogger.isFormat()) {
                    sender.send(new MultiLineStatementLoggingEvent());
                }

                if (sessionFactoryOptions.isCommentsEnabled()) {
                    sender.send(new SqlCommentStatementLoggingEvent());
                }
            }
        });
    }

    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The Hibernate-side batching checks run only when the builder is Hibernate's
                // BatchBuilderImpl, the type that exposes the batch size here. Any other builder
                // skips them but still reaches the driver check below.
                BatchBuilder batchBuilder = (BatchBuilder) serviceRegistry.getService(BatchBuilder.class);
                if(batchBuilder instanceof BatchBuilderImpl) {
                    BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;
                    // A batch size of 0 or 1 sends only JdbcBatchSizeEvent and skips the ordering
                    // and versioned-data checks, which only apply once statements are batched.
                    // Example: size 1 sends JdbcBatchSizeEvent alone. Size 30 with insert ordering
                    // off sends JdbcBatchOrderInsertsEvent.
                    if(batchBuilderImpl.getJdbcBatchSize() <= 1) {
                        sender.send(new JdbcBatchSizeEvent());
                    } else {
                        if(!sessionFactoryOptions.isOrderInsertsEnabled()) {
                            sender.send(new JdbcBatchOrderInsertsEvent());
                        }

                        if(!sessionFactoryOptions.isOrderUpdatesEnabled()) {
                            sender.send(new JdbcBatchOrderUpdatesEvent());
                        }

                        // Versioned entities are not batched. If the configured dialect allows
                        // batching them, the plain event is sent. Otherwise a dialect is looked up
                        // from the metadata, and if one is found that allows it, the event names
                        // both the current and the suggested dialect class.
                        if(!sessionFactoryOptions.isJdbcBatchVersionedData()) {
                            if(isDialectSupportingBatchVersionedEntities(dialect)) {
                                sender.send(new JdbcBatchVersionedEntitiesEvent());
                            } else {
                                Dialect dialectSupportingBatchVersionedEntities = getDialectSupportingBatchVersionedEntities();
                                if(dialectSupportingBatchVersionedEntities != null && isDialectSupportingBatchVersionedEntities(dialectSupportingBatchVersionedEntities)) {
                                    sender.send(new JdbcBatchVersionedEntitiesEvent(
                                        dialect.getClass().getName(),
                                        dialectSupportingBatchVersionedEntities.getClass().getName()
                                    ));
                                }
                            }
                        }
                    }
                }

                // Independent of Hibernate's batch size, checks whether the driver rewrites
                // batched inserts. It reads the driver property keys stored by
                // DatabaseMetadataContext.newInstance; other database types send nothing.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // The PostgreSQL branch of newInstance stores this key as a String, either
                        // from the URL-parsed Properties or via String.valueOf, hence the cast and
                        // parseBoolean. A missing key counts as false and sends the event.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("reWriteBatchedInserts");
                        boolean reWriteBatchedInserts = false;
                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }
                        if(!reWriteBatchedInserts) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseType)) {
                        // Only a Boolean TRUE stored by newInstance counts as enabled; a missing
                        // key or any other value sends the event.
                        boolean rewriteBatchedStatements =
                                Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("rewriteBatchedStatements"));
                        if(!rewriteBatchedStatements) {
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
                // The configured size may be null when no fetch size is set. The driver default
                // comes from the snapshot and is null if it could not be read.
                Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // With a positive driver default D, an INCREASE event carries the configured size
                // if it is at or below D, or D itself if nothing is configured. Example with D=10:
                // configured 5 sends 5, unset sends 10, configured 50 sends nothing. With a null
                // or non-positive default, a configured size sends a USE_DEFAULT event, e.g. D=0
                // and configured 100 sends 100.
                if (defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if (jdbcFetchSizeConfigurationProperty != null) {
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
                } else if (jdbcFetchSizeConfigurationProperty != null) {
                    sender.send(
                            new JdbcFetchSizeEvent(
                                    jdbcFetchSizeConfigurationProperty,
                                    JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE
                            )
                    );
                }

                // Lazy initialization outside a transaction is enabled in the options, which the
                // event reports.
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
                // The value is null when none of the three schema generation settings is present,
                // and then no event is sent.
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue =
                        getSchemaGenerationConfigurationPropertyValue();

                if(schemaGenerationConfigurationPropertyValue != null) {
                    SchemaGenerationEvent schemaGenerationEvent = null;
                    // Only the listed actions produce an event. Any other action, such as VALIDATE
                    // or NONE, leaves schemaGenerationEvent null and nothing is sent. Example:
                    // hibernate.hbm2ddl.auto=update maps to UPDATE and sends an event with that
                    // name and value, while validate sends nothing.
                    switch (schemaGenerationConfigurationPropertyValue.getSchemaGenerationAction()) {
                        case DROP:
                        case CREATE:
                        case CREATE_ONLY:
                        case CREATE_DROP:
                        case UPDATE:
                            schemaGenerationEvent = new SchemaGenerationEvent(
                                    schemaGenerationConfigurationPropertyValue.getName(),
                                    schemaGenerationConfigurationPropertyValue.getValue()
                            );
                            break;
                    }
                    if (schemaGenerationEvent != null) {
                        sender.send(schemaGenerationEvent);
                    }
                }
            }
        });
    }

    /**
     * Sends the event only when the new identifier generator mapping setting is present and does
     * not parse as true. Boolean.valueOf ignores case, so "TRUE" passes while "false" or "no"
     * sends the event. An absent setting sends nothing.
     */
    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                String useNewIdGeneratorMappingValue = (String) getSessionFactory().getProperties().get(
                        org.hibernate.cfg.AvailableSettings.USE_NEW_ID_GENERATOR_MAPPINGS);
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
                // The literal handling check covers only the Oracle9i dialect family, SQL Server
                // dialects, and DB2 dialects other than DerbyDialect. Derby is excluded because
                // Hibernate's DerbyDialect extends DB2Dialect and would otherwise match. Any mode
                // other than BIND sends the event.
                if(dialect instanceof Oracle9iDialect ||
                        dialect instanceof SQLServerDialect ||
                        (dialect instanceof DB2Dialect && !(dialect instanceof DerbyDialect))) {
                    LiteralHandlingMode literalHandlingMode = sessionFactoryOptions.getCriteriaLiteralHandlingMode();
                    if(literalHandlingMode != LiteralHandlingMode.BIND) {
                        sender.send(new CriteriaQueryLiteralHandlingModeEvent());
                    }
                }
                // Each of the remaining three checks is unconditional on the dialect and sends its
                // own event.
                if(!sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
                    sender.send(new QueryPaginationCollectionFetchingEvent());
                }
                if(!sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
                    sender.send(new QueryInClauseParameterPaddingEvent());
                }
                // Only the absence of the plan cache size setting sends the event, with 2048. Any
                // present value, whatever it is, sends nothing.
                Object queryPlanMaxSizeValue = getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size");
                if (queryPlanMaxSizeValue == null) {
                    sender.send(new DefaultQueryPlanCacheMaxSizeEvent(2048));
                }
            }
        });
    }

    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Envers is looked up by class name, and a null class skips the whole check, so
                // the scan runs when that class cannot be loaded.
                Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.boot.internal.EnversService");
                if(enversServiceClass != null) {
                    Service enversService = getSessionFactory().getServiceRegistry().getService(enversServiceClass);
                    if(enversService != null) {
                        // isEnabled is invoked reflectively and its result unboxed; only an
                        // enabled service has its audit strategy inspected.
                        boolean enversEnabled = (boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");
                        if(enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.ValidityAuditStrategy");
                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();
                            // Any strategy that is neither ValidityAuditStrategy nor a subclass of
                            // it sends the event with both class names.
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
        });
    }

    /**
     * Returns the first of the three schema generation settings that is present, checking
     * hibernate.hbm2ddl.auto before the two JPA settings. A later setting is ignored whenever an
     * earlier one is set. Returns null when none is present. Example: with only the JPA database
     * action set, that name and value are returned.
     */
    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String[] configurationProperties  = {
                org.hibernate.cfg.AvailableSettings.HBM2DDL_AUTO,
                "javax.persistence.schema-generation.database.action",
                "javax.persistence.schema-generation.scripts.action"
        };

        for (String configurationProperty : configurationProperties) {
            String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);
            if(configurationPropertyValue != null) {
                return new SchemaGenerationConfigurationPropertyValue(
                        configurationProperty, configurationPropertyValue
                );
            }
        }

        return null;
    }

    /**
     * Returns a dialect that this scanner accepts for batching versioned entities on the detected
     * database. Only a database named oracle, ignoring case, at major version 12 or higher yields
     * one, a new Oracle12cDialect. Example: major version 11 gives null and 18 gives
     * Oracle12cDialect. Any other database name logs an error and returns null, as does missing
     * resolution info.
     */
    private Dialect getDialectSupportingBatchVersionedEntities() {
        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
        if(dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();
            if("oracle".equalsIgnoreCase(databaseName)) {
                return
                        dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ?
                                new Oracle12cDialect() :
                                null;
            } else {
                LogUtils.LOGGER.error("The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. This might indicate a bug in this framework!");
            }
        }
        return null;
    }

    /**
     * A dialect allows batching of versioned entities unless its default properties set
     * hibernate.jdbc.batch_versioned_data to something other than the exact text "true". An absent
     * property counts as support. Example: "false" or "TRUE" returns false, while "true" or absent
     * returns true.
     */
    private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
        String supportsBatchVersionEntities = dialect.getDefaultProperties().getProperty("hibernate.jdbc.batch_versioned_data");
        return
                supportsBatchVersionEntities == null ||
                        Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
    }

    /**
     * Queued only when databaseInfo exists, since every branch reads its driver properties.
     */
    private void scanStatementCachingProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // The defaults mean caching is on with 256 entries, so a database type with no
                    // branch below never sends the event. Each branch overrides these values from
                    // the driver property keys that newInstance stored.
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;
                    if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("preparedStatementCacheQueries");
                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Caching counts as on only if a Boolean TRUE was stored. A missing key
                        // means off, which sends the event whatever the size.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts"));
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("prepStmtCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // As for MySQL, a missing implicitCachingEnabled key counts as off; the
                        // size comes from the statement cache size stored by newInstance.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled"));
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("implicitStatementCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Pooling counts as on only when disableStatementPooling is exactly the
                        // String "false" in the captured connection Properties. An absent key
                        // counts as off.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("disableStatementPooling"));
                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("statementPoolingCacheSize");
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }
                    // Example: PostgreSQL with preparedStatementCacheQueries "128" sends the event
                    // with caching on and size 128. MySQL with cachePrepStmts TRUE and size 512
                    // sends nothing.
                    if(!statementCacheEnabled || statementCacheSize < 256) {
                        sender.send(new JdbcStatementCacheSizeEvent(
                                databaseMetadataContext.databaseInfo, statementCacheEnabled, statementCacheSize));
                    }
                }
            });
        }
    }

    /**
     * Applies to SQL Server only: the event is sent unless sendStringParametersAsUnicode is the
     * String "false" in the captured connection properties. An absent key, or any other value,
     * sends it.
     */
    private void scanBasicProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("sendStringParametersAsUnicode"));
                        if (!sendStringParametersAsUnicodeDisabled) {
                            sender.send(new SqlServerSendStringParametersAsUnicodeEvent(databaseMetadataContext.databaseInfo));
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the database metadata and default fetch size read once, plus dialect resolution
     * objects built lazily from them. When databaseInfo is null, both resolution getters return
     * null, which skips the dialect and versioned-batching checks that depend on them.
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
         * Built on the first call and reused afterwards; returns null while databaseInfo is null.
         */
        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            if(dialectResolutionInfoSource == null && databaseInfo != null) {
                dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(
                        databaseInfo
                );
            }
            return dialectResolutionInfoSource;
        }

        DialectResolutionInfo getDialectResolutionInfo() {
            if(dialectResolutionInfo == null && databaseInfo != null) {
                // Goes through getDialectResolutionInfoSource so the source exists before it is
                // asked; the resulting info is cached.
                dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Reads everything the scan needs from one connection of a temporary session: product and
         * version metadata, driver-specific settings, and the default fetch size. Each step fails
         * separately and is logged. The method always returns a context, whose fields stay null
         * for any step that failed.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            // AtomicReference holders let the lambda passed to doWork hand values back, since a
            // lambda can only capture effectively final locals.
            AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();
            // try-with-resources closes the temporary session after the work. Any exception from
            // opening the session or doing the work is caught below and logged.
            try (Session temporarySession = sessionFactory.openTemporarySession()) {
                temporarySession.doWork(connection -> {
                            try {
                                DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                                databaseInfoAtomicReference.set(databaseInfo);

                                // Driver settings are read reflectively after unwrapping to the
                                // vendor connection class. They are copied into the driver
                                // property map under the keys the scan Actions later read.
                                if (DatabaseType.POSTGRESQL.equals(databaseInfo.getDatabaseType())) {
                                    Class<? extends Connection>
                                        connectionClass = ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                                    Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");
                                    if (connectionClass != null && driverClass != null) {
                                        Connection dbConnection = connection.unwrap(connectionClass);
                                        String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                        if (url != null) {
                                            // The driver's static parseURL is called reflectively
                                            // to turn the connection URL into driver Properties,
                                            // which are then merged into the map.
                                            Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(driverClass, "parseURL", url, new Properties());
                                            if (driverProperties != null) {
                                                databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
                                            }
                                        }
                                        // The reWriteBatchedInserts field of queryExecutor holds
                                        // the value in force on this connection. It is stored as a
                                        // String after the URL merge, so it replaces any parsed
                                        // value, and scanBatchingProperties relies on the String
                                        // type.
                                        Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                        if (queryExecutor != null) {
                                            Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
                                            if (reWriteBatchedInserts != null) {
                                                databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                            }
                                        }
                                    }
                                } else if (DatabaseType.MYSQL.equals(databaseInfo.getDatabaseType())) {
                                    Class<? extends Connection>
                                        connectionClass = ReflectionUtils.getClassOrNull("com.mysql.cj.jdbc.JdbcConnection");
                                    // When the newer connection class loads, getBooleanProperty is
                                    // looked up once and reused for all three names. The value
                                    // getter of each returned runtime property is stored.
                                    if (connectionClass != null) {
                                        Connection dbConnection = connection.unwrap(connectionClass);
                                        Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");
                                        if (propertySet != null) {
                                            Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(propertySet, "getBooleanProperty", String.class);
                                            if (getBooleanPropertyMethod != null) {
                                                Object runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "cachePrepStmts");
                                                if (runtimeProperty != null) {
                                                    databaseInfo.getDriverProperties().put("cachePrepStmts", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                                }
                                                runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "prepStmtCacheSize");
                                                if (runtimeProperty != null) {
                                                    databaseInfo.getDriverProperties().put("prepStmtCacheSize", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                                }
                                                runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "rewriteBatchedStatements");
                                                if (runtimeProperty != null) {
                                                    databaseInfo.getDriverProperties().put("rewriteBatchedStatements", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                                }
                                            }
                                        }
                                    } else {
                                        // Otherwise falls back to the older ConnectionProperties
                                        // getters, storing their results under the same three keys
                                        // as above.
                                        connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
                                        if (connectionClass != null) {
                                            Connection dbConnection = connection.unwrap(connectionClass);
                                            Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull(dbConnection, "cachePreparedStatements");
                                            if (cachePreparedStatements != null) {
                                                databaseInfo.getDriverProperties().put("cachePrepStmts", cachePreparedStatements);
                                            }
                                            Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "preparedStatementCacheSize");
                                            if (preparedStatementCacheSize != null) {
                                                databaseInfo.getDriverProperties().put("prepStmtCacheSize", preparedStatementCacheSize);
                                            }
                                            Object rewriteBatchedStatements = ReflectionUtils.invokeGetterOrNull(dbConnection, "rewriteBatchedStatements");
                                            if (rewriteBatchedStatements != null) {
                                                databaseInfo.getDriverProperties().put("rewriteBatchedStatements", rewriteBatchedStatements);
                                            }
                                        }
                                    }
                                } else if (DatabaseType.ORACLE.equals(databaseInfo.getDatabaseType())) {
                                    Class<? extends Connection>
                                        connectionClass = ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");
                                    if (connectionClass != null) {
                                        Connection dbConnection = connection.unwrap(connectionClass);
                                        Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(dbConnection, "implicitCachingEnabled");
                                        if (implicitCachingEnabled != null) {
                                            databaseInfo.getDriverProperties().put("implicitCachingEnabled", implicitCachingEnabled);
                                        }
                                        // The driver's statementCacheSize getter is stored under
                                        // implicitStatementCacheSize, the key
                                        // scanStatementCachingProperties reads.
                                        Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "statementCacheSize");
                                        if (implicitStatementCacheSize != null) {
                                            databaseInfo.getDriverProperties().put("implicitStatementCacheSize", implicitStatementCacheSize);
                                        }
                                    }
                                } else if (DatabaseType.SQLSERVER.equals(databaseInfo.getDatabaseType())) {
                                    Class<? extends Connection>
                                        connectionClass = ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                                    if (connectionClass != null) {
                                        Connection dbConnection = connection.unwrap(connectionClass);
                                        // The whole activeConnectionProperties field is merged.
                                        // That supplies the disableStatementPooling,
                                        // statementPoolingCacheSize and
                                        // sendStringParametersAsUnicode values when the driver
                                        // holds them.
                                        Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                        if (activeConnectionProperties != null) {
                                            databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) activeConnectionProperties);
                                        }
                                    }
                                }
                            } catch (SQLException metaDataException) {
                                // If getMetaData itself failed, databaseInfo stays unset. A
                                // failure after it was set, for example in unwrap, keeps the
                                // partial info.
                                LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                            }

                            // The fetch size is read from a fresh Statement, giving the driver's
                            // default, whether or not the metadata step succeeded. The statement
                            // is closed in finally, and a failure to close is ignored.
                            Statement statement = null;
                            try {
                                statement = connection.createStatement();
                                jdbcFetchSizeHolder.set(statement.getFetchSize());
                            } catch (SQLException metaDataException) {
                                LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                            } finally {
                                try {
                                    if (statement != null) {
                                        statement.close();
                                    }
                                } catch (SQLException closeException) {
                                    //Ignore
                                }
                            }
                        });
            } catch (Exception e) {
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            }
            // Always returns a context, possibly with null fields, so the scanner is built even
            // when the database could not be inspected.
            return new DatabaseMetadataContext(
                    databaseInfoAtomicReference.get(), jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Adapts the captured DatabaseInfo to Hibernate's DialectResolutionInfoSource, so
     * DialectFactory can resolve a dialect without a live connection. Each call returns a new info
     * object copying the six stored values.
     */
    private static final class BasicDialectResolutionInfoSource implements DialectResolutionInfoSource {

        private final DatabaseInfo databaseInfo;

        private BasicDialectResolutionInfoSource(DatabaseInfo databaseInfo) {
            this.databaseInfo = databaseInfo;
        }

        public DialectResolutionInfo getDialectResolutionInfo() {
            return
                    new BasicDialectResolutionInfo(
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
     * Passes the values to DatabaseInfo, whose getters serve as the DialectResolutionInfo
     * implementation.
     */
    private static final class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {

        private BasicDialectResolutionInfo(
                String databaseName, int databaseMajorVersion, int databaseMinorVersion,
                String driverName, int driverMajorVersion, int driverMinorVersion) {
            super(
                    databaseName, databaseMajorVersion, databaseMinorVersion,
                    driverName, driverMajorVersion, driverMinorVersion
            );
        }
    }

    /**
     * Pairs a configuration setting name with its raw String value.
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
     * Interprets the value at construction: names starting with javax.persistence use Hibernate's
     * JPA action parsing, and all others use the hbm2ddl parsing. The same text is therefore read
     * by the rules of the setting it came from.
     */
    private static final class SchemaGenerationConfigurationPropertyValue extends ConfigurationPropertyValue {
        private final org.hibernate.tool.schema.Action schemaGenerationAction;

        SchemaGenerationConfigurationPropertyValue(String name, String value) {
            super(name, value);
            schemaGenerationAction = name.startsWith("javax.persistence") ?
                    org.hibernate.tool.schema.Action.interpretJpaSetting(value) : org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(value);
        }

        org.hibernate.tool.schema.Action getSchemaGenerationAction() {
            return schemaGenerationAction;
        }
    }

    /**
     * Reads each metadata item in its own try block. A failing call logs a warning and keeps its
     * default, null for names and 0 for versions, while the rest are still read. The driver
     * version getters declare no SQLException in JDBC and need no guard. Example: if only
     * getDatabaseMajorVersion fails, the result has the product name, major version 0 and the real
     * minor version.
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

        return new DatabaseInfo(databaseName, databaseMajorVersion, databaseMinorVersion,
                driverName, driverMajorVersion, driverMinorVersion);
    }

    /**
     * Returns a fixed constant that does not depend on any configuration or database state.
     */
    @Override
    public final int getSignature() {
        return -173352958;
    }
}
