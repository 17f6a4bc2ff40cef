/*
 * Inspects a Hibernate 4.3 session factory's runtime configuration and its live JDBC connection,
 * and sends an event through the inherited sender for each setting that one of its checks flags.
 * The constructor builds a DatabaseMetadataContext once by opening a temporary session and reading
 * database metadata, driver-specific properties and the driver's default Statement fetch size. The
 * checks then read that shared context and the session factory settings. scan() hands one Action
 * per check to the inherited executor, grouped into connection provider, dialect, transaction,
 * configuration-property and driver-property checks. When the metadata cannot be read, the context
 * holds nulls, and the database-specific checks either skip themselves or fall back to defaults.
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
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.cfg.Settings;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.config.spi.ConfigurationService;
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
import org.hibernate.engine.transaction.spi.TransactionEnvironment;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.integrator.spi.IntegratorService;
import org.hibernate.jdbc.Work;
import org.hibernate.service.spi.ServiceRegistryImplementor;

/**
 * Each check is an anonymous Action handed to the inherited executor, so the order of submission
 * in scan() is the order in which checks reach the executor.
 */
public final class Hibernate43ConfigurationScanner extends AbstractHibernate43Scanner {

    /**
     * Taken from the session factory at construction and used to look up Hibernate services such
     * as ConnectionProvider, DialectFactory, JdbcServices and BatchBuilder.
     */
    private final ServiceRegistryImplementor serviceRegistry;
    /**
     * Filled once in the constructor. Its databaseInfo may be null, and many checks test for that
     * before running.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * The session factory must already be available from the superclass, because the metadata
     * context opens a temporary session on it here. A failure while reading metadata is logged
     * inside newInstance and does not stop construction.
     */
    public Hibernate43ConfigurationScanner(ConfigContext configContext) {
        super(configContext);
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        this.serviceRegistry = sessionFactory.getServiceRegistry();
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
                // If the registry returns no provider, no event is sent.
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
                if (connectionProvider != null) {
                    // The built-in driver-manager provider is always reported. Any other class is
                    // reported only when it is not one of the three DataSource-based or
                    // user-supplied providers listed next.
                    if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(new DriverManagerConnectionProviderEvent());
                    } else if (!(connectionProvider instanceof DatasourceConnectionProviderImpl) &&
                            !(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) &&
                            !(connectionProvider instanceof UserSuppliedConnectionProviderImpl)) {
                        // The event carries the provider's fully qualified class name, so a custom
                        // ConnectionProvider implementation is reported by its own class name.
                        sender.send(new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName()));
                    }
                }
            }
        });
    }

    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when no metadata was captured or when dialect resolution failed. In that
                // case the dialect check is skipped entirely.
                Dialect suggestedDialect = getSuggestedDialect();
                if(suggestedDialect != null) {
                    // Reports only when the configured dialect is neither the suggested class nor
                    // a subclass of it. If the configured dialect extends the suggested one,
                    // nothing is sent. If the suggested dialect extends the configured one, the
                    // event is sent.
                    if (!suggestedDialect.getClass().equals(dialect.getClass()) &&
                            !suggestedDialect.getClass().isAssignableFrom(dialect.getClass())) {
                        // The event needs the database name and version, so it is sent only when
                        // resolution info could be built from the captured metadata.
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
            }
        });
    }

    /**
     * Asks Hibernate's DialectFactory which dialect it would pick from the captured metadata
     * alone, without using the configured dialect.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();

        if(dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
                DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                // Copying the settings leaves the configuration service's own map unchanged.
                // Removing hibernate.dialect forces the factory to resolve a dialect from the
                // resolution info source instead of returning the explicitly configured one.
                Map properties = new HashMap(configurationService.getSettings());
                properties.remove("hibernate.dialect");
                return dialectFactory.buildDialect(properties, dialectResolutionInfoSource);
            } catch (HibernateException e) {
                // A resolution failure is logged and turned into null, which disables the dialect
                // comparison.
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }

        return null;
    }

    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The transaction environment is read reflectively from the session factory's
                // transactionEnvironment field, because it is used below only to ask the
                // transaction factory about JTA synchronization.
                TransactionEnvironment transactionEnvironment = (TransactionEnvironment) ReflectionUtils.getFieldValue(
                        (SessionFactoryImplementor) getSessionFactory(),
                        "transactionEnvironment"
                );

                // Only the AFTER_STATEMENT release mode triggers the event. The event carries
                // whether the transaction factory reports compatibility with JTA synchronization.
                if(ConnectionReleaseMode.AFTER_STATEMENT.equals(
                        getSessionFactory().getSettings().getConnectionReleaseMode())) {
                    sender.send(
                            new ConnectionReleaseAfterStatementEvent(
                                    transactionEnvironment.getTransactionFactory().compatibleWithJtaSynchronization()
                            )
                    );
                }
            }
        });
    }

    private void scanConfigurationProperties() {
        // Each of these methods submits its own Action, so seven separate configuration checks are
        // queued in this order.
        scanLoggingProperties();
        scanBatchingProperties();
        scanFetchingProperties();
        scanSchemaGenerationProperties();
        scanIdentifierProperties();
        scanQueryProperties();
        scanEnversProperties();
    }

    private void scanDriverProperties() {
        // Both methods submit nothing when the metadata context has no databaseInfo.
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * @see org.hibernate.engine.jdbc.spi.SqlStatementLogger
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Three independent checks, so this Action can send up to three logging events:
                // stdout logging, formatted multi-line SQL, and SQL comments.
                JdbcServices jdbcServices = serviceRegistry.getService(JdbcServices.class);
                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();
                if (sqlStatementLogger.isLogToStdout()) {
                    sender.send(new ConsoleStatementLoggingEvent());
                }
                if (sqlStatementLogger.isFormat()) {
                    sender.send(new MultiLineStatementLoggingEvent());
                }
                if (getSessionFactory().getSettings().isCommentsEnabled()) {
                    sender.send(new SqlCommentStatementLoggingEvent());
                }
            }
        });
    }

    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The JDBC batch size is read reflectively from the BatchBuilder's size field and
                // unboxed into an int.
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
                int jdbcBatchSize = (Integer) ReflectionUtils.getFieldValue(batchBuilder, "size");
                // A size of 0 or 1 means statements are not batched, so only JdbcBatchSizeEvent is
                // sent and the ordering checks are skipped. With a size of 30, for example,
                // inserts ordering, updates ordering and versioned batching are each checked
                // instead.
                if (jdbcBatchSize <= 1) {
                    sender.send(new JdbcBatchSizeEvent());
                } else {
                    if (!getSessionFactory().getSettings().isOrderInsertsEnabled()) {
                        sender.send(new JdbcBatchOrderInsertsEvent());
                    }
                    if (!getSessionFactory().getSettings().isOrderUpdatesEnabled()) {
                        sender.send(new JdbcBatchOrderUpdatesEvent());
                    }
                    // Disabled versioned-data batching is reported only when
                    // isDialectSupportingBatchVersionedEntities allows it, which excludes
                    // databases reporting the name oracle.
                    if (!getSessionFactory().getSettings().isJdbcBatchVersionedData() &&
                            isDialectSupportingBatchVersionedEntities()) {
                        sender.send(new JdbcBatchVersionedEntitiesEvent());
                    }
                }

                // The bulk-insert rewrite check runs regardless of batch size, but only when
                // metadata was captured. Database types other than PostgreSQL and MySQL send
                // nothing here.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();

                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // newInstance stores this PostgreSQL entry as a String, either from the
                        // parsed URL or from String.valueOf of the query executor field. A missing
                        // entry counts as false, so the event is sent.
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
                        // newInstance stores the MySQL getter's result object directly, hence the
                        // comparison with Boolean.TRUE. A missing entry counts as disabled and
                        // triggers the event.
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
     * Compares the configured JDBC fetch size with the driver's default Statement fetch size.
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The configured fetch size is an Integer and is null when not set in the
                // settings.
                Settings sessionFactorySettings = getSessionFactory().getSettings();
                Integer jdbcFetchSizeConfigurationProperty = sessionFactorySettings.getJdbcFetchSize();

                // The driver's default fetch size, read from a fresh Statement in newInstance. It
                // is null when that read failed.
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // When the driver has a positive default, a configured value at or below it, or no
                // configured value, asks for a larger fetch size. With a default of 10, a
                // configured 10 sends INCREASE with 10, a configured 100 sends nothing, and an
                // unset value sends INCREASE with 10.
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
                // Independent of the fetch size result: enabling lazy loading outside transactions
                // always sends its own event.
                if(sessionFactorySettings.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(new TempSessionLazyLoadingEvent());
                }
            }
        });
    }

    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when none of the three schema generation properties is set, in which case
                // nothing is reported.
                ConfigurationPropertyValue configurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();
                if (configurationPropertyValue != null) {
                    String schemaGenerationAction = configurationPropertyValue.getValue();
                    // Matched by substring, so values such as create, create-drop, drop-and-create
                    // and update all trigger the event, while validate or none do not.
                    if (schemaGenerationAction.contains("create") || schemaGenerationAction.contains("drop") || schemaGenerationAction.contains("update")) {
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
                // The raw property value is read from the session factory properties and cast to
                // String.
                String useNewIdGeneratorMappingValue = (String) ((SessionFactoryImplementor) getSessionFactory()).getProperties().get("hibernate.id.new_generator_mappings");

                // Boolean.valueOf accepts only true, ignoring case. An absent property, false, or
                // any other text sends PooledSequenceOptimizerEvent, while TRUE does not.
                if(useNewIdGeneratorMappingValue == null || !Boolean.valueOf(useNewIdGeneratorMappingValue)) {
                    sender.send(new PooledSequenceOptimizerEvent());
                }
            }
        });
    }

    /**
     * Checks the three property names in the listed order and returns the first one that has a
     * value, so a set hbm2ddl.auto hides the two JPA properties. Returns null when none is set.
     */
    private ConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String[] configurationProperties = new String[] {
                "hibernate.hbm2ddl.auto",
                "javax.persistence.schema-generation.database.action",
                "javax.persistence.schema-generation.scripts.action"
        };
        ConfigurationPropertyValue configurationPropertyValue = null;
        for (String configurationProperty : configurationProperties) {
            String configurationPropertyValueAsString = (String) ((SessionFactoryImplementor) getSessionFactory()).getProperties().get(configurationProperty);
            if (configurationPropertyValueAsString != null) {
                configurationPropertyValue = new ConfigurationPropertyValue(configurationProperty, configurationPropertyValueAsString);
                break;
            }
        }
        return configurationPropertyValue;
    }

    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The event is sent only when the property is absent. Any explicit value
                // suppresses it, and the event always carries the fixed number 2048.
                if(((SessionFactoryImplementor) getSessionFactory()).getProperties().get("hibernate.query.plan_cache_max_size") == null) {
                    sender.send(new DefaultQueryPlanCacheMaxSizeEvent(2048));
                }
            }
        });
    }

    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The Envers integrator class is looked up by name, so this check quietly returns
                // when Envers is not on the classpath. The next two steps return in the same way
                // when no such integrator is registered or it holds no enversConfiguration.
                Class enversIntegratorClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.event.spi.EnversIntegrator");
                if(enversIntegratorClass == null) {
                    return;
                }
                Integrator enversItegrator = getIntegrator(enversIntegratorClass);
                if(enversItegrator == null) {
                    return;
                }
                Object enversConfiguration = ReflectionUtils.getFieldValueOrNull(enversItegrator, "enversConfiguration");
                if(enversConfiguration == null) {
                    return;
                }
                // The audit strategy is obtained reflectively from the Envers configuration.
                Object auditStrategy = ReflectionUtils.invokeMethod(enversConfiguration, "getAuditStrategy");
                Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.ValidityAuditStrategy");
                Class<?> currentAuditStrategyClass = auditStrategy.getClass();

                // Reports when the active strategy is neither ValidityAuditStrategy nor a subclass
                // of it. The event carries both class names.
                if(!validityAuditStrategyClass.isAssignableFrom(currentAuditStrategyClass)) {
                    sender.send(
                            new DefaultAuditStrategyEvent(
                                    currentAuditStrategyClass.getName(),
                                    validityAuditStrategyClass.getName()
                            )
                    );
                }
            }
        });
    }

    /**
     * Returns the first registered integrator that is an instance of the given class, or null when
     * the integrator service holds none.
     */
    private Integrator getIntegrator(Class integratorClass) {
        for(Integrator integrator : getSessionFactory().getServiceRegistry()
                .getService(IntegratorService.class).getIntegrators()) {
            if(integratorClass.isInstance(integrator)) {
                return integrator;
            }
        }
        return null ;
    }

    /**
     * Returns false only when the captured database name equals oracle, ignoring case, so a
     * product name of Oracle counts. Unknown metadata returns true, which lets the versioned
     * batching check report.
     */
    private boolean isDialectSupportingBatchVersionedEntities() {
        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();

        if(dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();
            return !"oracle".equalsIgnoreCase(databaseName);
        }

        return true;
    }

    /**
     * Checks whether the JDBC driver statement cache is enabled and large enough.
     */
    private void scanStatementCachingProperties() {
        // Unlike scanBatchingProperties, which tests databaseInfo inside its Action, this test
        // decides whether the Action is submitted at all.
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // Defaults assume an enabled cache of 256 entries. A database type outside the
                    // four handled below keeps these defaults and therefore never triggers the
                    // event.
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;

                    if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // The PostgreSQL value comes from the URL properties parsed in newInstance
                        // as a String, so it is converted with parseInt.
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    }
                    else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For MySQL the cache counts as enabled only when newInstance stored
                        // Boolean.TRUE for cachePrepStmts. An absent entry means disabled, and the
                        // event is sent.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts"));
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize.intValue();
                        }
                    }
                    else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For Oracle the getter results are stored as objects in newInstance. The
                        // size is kept under implicitStatementCacheSize even though it was read
                        // through the statementCacheSize getter.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled"));

                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize.intValue();
                        }
                    }
                    else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // The SQL Server properties are Strings copied from the connection, so
                        // pooling counts as enabled only when disableStatementPooling is exactly
                        // false. An absent entry is treated as disabled.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling"));

                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // Reports a disabled cache or any size below 256. For example, a size of 100
                    // sends the event, while 256 with caching enabled does not.
                    if(!statementCacheEnabled ||
                            statementCacheSize < 256) {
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

    private void scanBasicProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // The event is sent unless sendStringParametersAsUnicode is exactly the
                        // string false, so an absent property also triggers it. Other database
                        // types send nothing.
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode"));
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
     * Holds what newInstance captured from one temporary connection. The DatabaseInfo and fetch
     * size are fixed at construction, while the dialect resolution source and info are built from
     * databaseInfo on first request and then cached.
     */
    static final class DatabaseMetadataContext {
        private final DatabaseInfo databaseInfo;
        /**
         * Both fields stay null until their getter first runs with a non-null databaseInfo.
         */
        private DialectResolutionInfoSource dialectResolutionInfoSource;
        private DialectResolutionInfo dialectResolutionInfo;
        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            // When databaseInfo is null this keeps returning null, and callers treat null as
            // meaning the database is unknown.
            if(dialectResolutionInfoSource == null && databaseInfo != null) {
                dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(databaseInfo);
            }
            return dialectResolutionInfoSource;
        }

        DialectResolutionInfo getDialectResolutionInfo() {
            // Built through getDialectResolutionInfoSource, so the first call may also create and
            // cache the source.
            if(dialectResolutionInfo == null && databaseInfo != null) {
                dialectResolutionInfo = (
                    (DialectResolutionInfoSource) getDialectResolutionInfoSource()
                    )
                    .getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Opens a temporary session and runs a Work on its JDBC connection. Results leave the
         * anonymous Work through AtomicReference holders, because the inner class can only capture
         * effectively final locals. Any exception is logged, and the context is built from
         * whatever the holders received before the failure.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();
            Session temporarySession = null;
            try {
                temporarySession = sessionFactory.openTemporarySession();
                temporarySession.doWork(new Work() {
                    @Override
                    public void execute(Connection connection) {
                        try {
                            // Database name, version and driver details come from the standard
                            // DatabaseMetaData. Driver-specific settings are then added to this
                            // DatabaseInfo's driver properties map for the scan checks to read.
                            DatabaseInfo databaseInfo = getDatabaseInfo(
                                    connection.getMetaData()
                            );
                            databaseInfoAtomicReference.set(databaseInfo);
                            // The PostgreSQL driver classes are looked up by name, so this branch
                            // does nothing when they are not on the classpath.
                            if(DatabaseType.POSTGRESQL.equals(databaseInfo.getDatabaseType())) {
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                                Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");

                                if((connectionClass != null) && (driverClass != null)) {
                                    Connection dbConnection = connection.unwrap(connectionClass);

                                    // The connection URL is parsed with the driver's static
                                    // parseURL to capture the properties set in the URL.
                                    String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");

                                    if(url != null) {
                                        Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(driverClass,"parseURL", url, new Properties());

                                        if(driverProperties != null) {
                                            databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
                                        }
                                    }

                                    // Written after the URL properties, so the query executor's
                                    // actual reWriteBatchedInserts field overrides any URL value.
                                    // It is stored as a String to match how the batching check
                                    // parses it.
                                    Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");

                                    if(queryExecutor != null) {
                                        Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
                                        if(reWriteBatchedInserts != null) {
                                            databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                        }
                                    }
                                }
                            } else if(DatabaseType.MYSQL.equals(databaseInfo.getDatabaseType())) {
                                // The MySQL getters' results are stored as returned objects rather
                                // than Strings, which is why the checks compare them with
                                // Boolean.TRUE and cast the size to Integer.
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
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
                            } else if(DatabaseType.ORACLE.equals(databaseInfo.getDatabaseType())) {
                                // The Oracle values are stored as returned objects. The
                                // statementCacheSize getter result goes under the
                                // implicitStatementCacheSize key that
                                // scanStatementCachingProperties reads.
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
                            }
                            else if(DatabaseType.SQLSERVER.equals(databaseInfo.getDatabaseType())) {
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    // The SQL Server driver's activeConnectionProperties field is
                                    // copied wholesale, so its String values reach the checks
                                    // unchanged.
                                    Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                    if(activeConnectionProperties != null) {
                                        databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) activeConnectionProperties);
                                    }
                                }
                            }
                        } catch (SQLException metadataException) {
                            // A metadata failure is only logged. The holder may already contain
                            // the DatabaseInfo, and the fetch size is still read below.
                            LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                        }
                        // A freshly created Statement reports the driver's default fetch size. The
                        // statement is closed in finally, and a failure to close it is ignored.
                        Statement statement = null;
                        try {
                            statement = connection.createStatement();
                            jdbcFetchSizeHolder.set(statement.getFetchSize());
                        } catch (SQLException fetchSizeException) {
                            LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                        } finally {
                            try {
                                if(statement != null) {
                                    statement.close();
                                }
                            } catch (SQLException fetchSizeException) {
                                //ignore
                            }
                        }
                    }
                });
            } catch (Exception exception) {
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            } finally {
                // The temporary session is always closed, and errors while closing are ignored so
                // they cannot hide the context that has been built.
                if(temporarySession != null) {
                    try {
                        temporarySession.close();
                    } catch (Exception closeException) {
                        //ignore
                    }
                }
            }

            // Either value may be null when its read failed, and the checks handle each null by
            // skipping or falling back.
            return new DatabaseMetadataContext(
                databaseInfoAtomicReference.get(),
                jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Adapts the captured DatabaseInfo to Hibernate's DialectResolutionInfoSource so
     * DialectFactory can resolve a dialect without another database connection. Each call returns
     * a new copy of the six values.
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
     * Declares no methods of its own: the DialectResolutionInfo getters are supplied by the
     * inherited DatabaseInfo.
     */
    private static final class BasicDialectResolutionInfo
            extends DatabaseInfo implements DialectResolutionInfo {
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
                    driverMinorVersion
            );
        }
    }

    /**
     * Pairs the schema generation property that was found with its value, so the event can report
     * both.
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
     * Each metadata call that can throw SQLException is guarded separately, so one failure leaves
     * only its own default in place (null name or version 0) while the others are still read. For
     * example, if getDatabaseMajorVersion throws, the major version stays 0 and the name is still
     * filled in.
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

    @Override
    public final int getSignature() {
        return -173352958;
    }
}
