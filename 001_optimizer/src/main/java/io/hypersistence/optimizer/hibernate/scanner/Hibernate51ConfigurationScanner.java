/*
 * Inspects a live Hibernate session factory (its services, options and raw properties, plus JDBC
 * driver settings read from a real connection) and reports configuration that could be tuned, by
 * sending events through the inherited sender. The constructor captures the service registry and
 * builds a DatabaseMetadataContext once: it opens a temporary session, reads DatabaseMetaData,
 * pulls driver-specific connection state by reflection and records the default Statement fetch
 * size. scan then wraps each check in an Action handed to the inherited executor. The checks cover
 * the connection provider, dialect, release mode, logging, batching, fetching, schema generation,
 * identifiers, query plan cache, Envers, statement caching and basic driver settings. Every check
 * that needs database metadata reads it from that shared context, which lazily derives a dialect
 * resolution source and info from the captured DatabaseInfo. A check quietly skips itself when the
 * context could not be filled.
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
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.boot.spi.SessionFactoryOptions;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle12cDialect;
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
import org.hibernate.jdbc.Work;
import org.hibernate.resource.transaction.TransactionCoordinatorBuilder;
import org.hibernate.service.Service;
import org.hibernate.service.spi.ServiceRegistryImplementor;

/**
 * <p>
 * The Hibernate-specific configuration scanner implementation for Hibernate ORM 5.x
 * </p>
 */
public final class Hibernate51ConfigurationScanner extends AbstractHibernate51Scanner {

    /**
     * Registry of the session factory, used to look up ConnectionProvider, DialectFactory,
     * ConfigurationService, BatchBuilder, JdbcServices and TransactionCoordinatorBuilder inside
     * the individual checks.
     */
    private final ServiceRegistryImplementor serviceRegistry;
    /**
     * Built once per scanner and shared by every check; its databaseInfo and fetch size stay null
     * when the temporary session or the metadata calls fail, so readers test for null before use.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    public Hibernate51ConfigurationScanner(ConfigContext configContext) {
        super(configContext);
        // The session factory is read only after the superclass constructor has run, and both
        // fields below are derived from it.
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        serviceRegistry = sessionFactory.getServiceRegistry();
        // Building the context opens a temporary session and talks to the database during
        // construction; failures inside are logged and produce a context with null values instead
        // of an exception, so the scanner is still created.
        databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
    }

    /**
     * Submits the checks in a fixed order: provider, dialect, transaction, then the Hibernate
     * property checks, then the driver property checks; each scan method submits its own Action(s)
     * rather than doing the work inline.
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
     * Scan the connection provider.
     */
    private void scanConnectionProvider() {
        // Reports the JDBC connection source: a DriverManager-based provider gets its own event,
        // and any unrecognised provider implementation is reported by class name.
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
                // A registry without a ConnectionProvider produces no event at all.
                if (connectionProvider != null) {
                    // The built-in DriverManager provider is checked first, so it never falls into
                    // the generic branch below.
                    if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(
                                new DriverManagerConnectionProviderEvent()
                        );
                    } else if(
                            !((connectionProvider instanceof DatasourceConnectionProviderImpl) ||
                              (connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) ||
                              (connectionProvider instanceof UserSuppliedConnectionProviderImpl))
                    ){
                        // Reached only when the provider is none of the DataSource, multi-tenant
                        // DataSource or user-supplied implementations; for example a custom pool
                        // provider class is sent with its fully qualified class name.
                        sender.send(
                                new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName())
                        );
                    }
                }
            }
        });
    }

    /**
     * Scan the SQL dialect.
     */
    private void scanDialect() {
        // Compares the configured dialect with the one Hibernate would pick from the database
        // metadata, and reports when a better-matching dialect exists.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null whenever no DatabaseInfo was captured or the DialectFactory rejected the
                // settings, which disables this check.
                Dialect suggestedDialect = getSuggestedDialect();
                // A configured dialect that equals or extends the suggested one counts as a match;
                // only a configured dialect that is a superclass of, or unrelated to, the
                // suggested one triggers the event, e.g. a generic parent dialect when a more
                // specific subclass is suggested.
                if(suggestedDialect != null &&
                        !suggestedDialect.getClass().equals(dialect.getClass()) &&
                        !suggestedDialect.getClass().isAssignableFrom(dialect.getClass())) {
                    DialectResolutionInfo dialectResolutionInfo =
                            databaseMetadataContext.getDialectResolutionInfo();
                    // The event carries the database name and version taken from the same cached
                    // resolution info that fed the suggested dialect.
                    if(dialectResolutionInfo != null) {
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
     * Lets Hibernate resolve a dialect as if none were configured, using the captured database
     * metadata as the resolution source.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource =
                databaseMetadataContext.getDialectResolutionInfoSource();
        // Without captured metadata there is nothing to resolve from, so null is returned without
        // touching the services.
        if(dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = (ConfigurationService) serviceRegistry.getService(
                        ConfigurationService.class
                );
                DialectFactory dialectFactory = (DialectFactory) serviceRegistry.getService(DialectFactory.class);
                // Works on a copy so that removing the dialect key below does not change the live
                // configuration held by the ConfigurationService.
                Map settings = new HashMap<>(configurationService.getSettings());
                // With the explicit dialect setting still present the factory would hand back the
                // configured dialect instead of the one matching the database, making the
                // comparison meaningless.
                settings.remove(AvailableSettings.DIALECT);
                return dialectFactory.buildDialect(settings, dialectResolutionInfoSource);
            } catch (HibernateException e) {
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }
        return null;
    }

    /**
     * Scan the transaction strategy.
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The builder is used only to tell the event whether transactions are JTA-managed.
                TransactionCoordinatorBuilder transactionCoordinatorBuilder =
                        serviceRegistry.getService(TransactionCoordinatorBuilder.class);
                // Compares the release mode derived from the physical connection handling mode;
                // only AFTER_STATEMENT produces an event, every other mode is silent.
                if(ConnectionReleaseMode.AFTER_STATEMENT ==
                        getSessionFactory()
                        .getSessionFactoryOptions()
                        .getPhysicalConnectionHandlingMode()
                        .getReleaseMode()) {
                    sender.send(
                            new ConnectionReleaseAfterStatementEvent(transactionCoordinatorBuilder.isJta())
                    );
                }
            }
        });
    }

    /**
     * Scan JPA/Hibernate configuration properties
     */
    private void scanConfigurationProperties() {
        // Each of these submits its own Action, so a failure in one property check is isolated
        // from the scheduling of the others.
        scanLoggingProperties();
        scanBatchingProperties();
        scanFetchingProperties();
        scanSchemaGenerationProperties();
        scanIdentifierProperties();
        scanQueryProperties();
        scanEnversProperties();
    }

    /**
     * Scan JDBC Driver properties
     */
    private void scanDriverProperties() {
        // Both driver checks submit nothing at all when no DatabaseInfo was captured.
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * Scan the SQL logging-related configuration properties.
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The statement logger reflects the SQL logging settings Hibernate resolved at
                // bootstrap.
                JdbcServices jdbcServices = serviceRegistry.getService(JdbcServices.class);
                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();
                // The three logging flags are independent, so a single scan may send zero to three
                // logging events.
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
                // SQL comments are read from the session factory options rather than from the
                // statement logger.
                if(getSessionFactory().getSessionFactoryOptions().isCommentsEnabled()) {
                    sender.send(
                        new SqlCommentStatementLoggingEvent()
                    );
                }
            }
        });
    }

    /**
     * Scan the JDBC batching-related configuration properties.
     */
    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Covers two separate concerns: Hibernate's JDBC batch settings, which need
                // BatchBuilderImpl, and driver-level rewriting of batched inserts, which needs
                // captured DatabaseInfo.
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
                // For any other BatchBuilder implementation the batch size is unknown, so the
                // ordering and versioned-data checks are skipped while the driver rewrite check
                // below still runs.
                if(batchBuilder instanceof BatchBuilderImpl) {
                    // The batch size is read from the builder's private field by reflection and
                    // unboxed, so the field must hold a non-null Integer.
                    int jdbcBatchSize = (Integer) ReflectionUtils.getFieldValue(batchBuilder, "size");
                    // A size of 0 or 1 means statements are not grouped, so only the batch size
                    // event is sent; ordering and versioning checks apply only from size 2 upward.
                    if(jdbcBatchSize <= 1) {
                        sender.send(new JdbcBatchSizeEvent());
                    } else {
                        // Each disabled option sends its own event, so a batch size of 20 with
                        // nothing else configured sends both ordering events plus possibly a
                        // versioned-data event.
                        if(!getSessionFactory().getSessionFactoryOptions().isOrderInsertsEnabled()) {
                            sender.send(new JdbcBatchOrderInsertsEvent());
                        }
                        if(!getSessionFactory().getSessionFactoryOptions().isOrderUpdatesEnabled()) {
                            sender.send(new JdbcBatchOrderUpdatesEvent());
                        }
                        // When versioned data is excluded from batching, the advice depends on
                        // whether the current dialect could support it or only a newer dialect for
                        // the same database could.
                        if(!getSessionFactory().getSessionFactoryOptions().isJdbcBatchVersionedData()) {
                            // The current dialect supports it, so the plain event without dialect
                            // names is sent.
                            if(isDialectSupportingBatchVersionedEntities(dialect)) {
                                sender.send(new JdbcBatchVersionedEntitiesEvent());
                            } else {
                                // Otherwise looks for a dialect matching the database version; the
                                // event names both the current and the suggested dialect class.
                                Dialect dialectSupportingBatchVersionedEntities =
                                        getDialectSupportingBatchVersionedEntities();
                                // Re-checks the suggested dialect's own default so no event is
                                // sent when it would not help either.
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

                // Driver rewrite settings are only known for PostgreSQL and MySQL; other databases
                // send nothing here.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // The value is cast to String because the metadata capture stores it
                        // through String.valueOf or from parsed URL properties.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("reWriteBatchedInserts");
                        // A missing value counts as disabled, so a PostgreSQL connection without
                        // reWriteBatchedInserts always triggers the bulk insert event.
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
                        // Only a stored Boolean TRUE counts as enabled; a missing entry leaves the
                        // flag false and sends the event.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(
                            databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("rewriteBatchedStatements")
                        );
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
     * Scan the JDBC Statement fetch-related configuration properties.
     */
    private void scanFetchingProperties() {
        // Compares the configured fetch size with the driver's default fetch size, then separately
        // reports lazy loading outside transactions.
        executor.execute(new Action() {
            @Override
            public void execute() {
                SessionFactoryOptions sessionFactoryOptions =
                        getSessionFactory().getSessionFactoryOptions();
                // Null when the fetch size property is not set.
                Integer jdbcFetchSizeConfigurationProperty =
                        sessionFactoryOptions.getJdbcFetchSize();
                // Default fetch size of a fresh Statement as captured in the metadata context, or
                // null if it could not be read.
                Integer defaultJdbcFetchSize =
                        databaseMetadataContext.getJdbcFetchSize();

                // Worked cases: default 10 and configured 5 sends 5 with INCREASE; default 10 and
                // nothing configured sends 10 with INCREASE; default 10 and configured 50 sends
                // nothing; default 0 and configured 100 sends 100 with USE_DEFAULT.
                if(defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if(jdbcFetchSizeConfigurationProperty != null) {
                        // A configured value equal to the driver default also counts, since it
                        // changes nothing.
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

                // This flag is checked regardless of the outcome of the fetch size comparison.
                if(sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(
                        new TempSessionLazyLoadingEvent()
                    );
                }
            }
        });
    }

    /**
     * Scan the DDL schema generation related configuration properties.
     */
    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when none of the three schema generation properties is set, in which case
                // nothing is reported.
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue =
                        getSchemaGenerationConfigurationPropertyValue();

                if(schemaGenerationConfigurationPropertyValue != null) {
                    // Stays null for any action not listed below, for example validation or no
                    // action, so those values are not reported.
                    SchemaGenerationEvent event = null;
                    // The action was already interpreted from the property value when the holder
                    // was created.
                    switch (schemaGenerationConfigurationPropertyValue.getSchemaGenerationAction()) {
                        case DROP:
                        case CREATE:
                        case CREATE_ONLY:
                        case CREATE_DROP:
                        case UPDATE:
                            // The event carries the property name and its raw value as found, not
                            // the interpreted action.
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
     * Scan the identifier generation related configuration properties.
     */
    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Read from the raw session factory properties and cast to String, so the property
                // must be stored as text if present.
                String useNewIdGeneratorMappingValue =
                        (String) getSessionFactory().getProperties().get(AvailableSettings.USE_NEW_ID_GENERATOR_MAPPINGS);

                // Only an explicit false sends the event; an absent property sends nothing, and
                // since Boolean.valueOf treats any text other than "true" (ignoring case) as
                // false, a value such as "no" also sends it.
                if(
                    useNewIdGeneratorMappingValue != null &&
                    !Boolean.valueOf(useNewIdGeneratorMappingValue)
                ) {
                    sender.send(
                        new PooledSequenceOptimizerEvent()
                    );
                }
            }
        });
    }

    /**
     * Fetch the DDL configuration property value.
     *
     * @return schema generation configuration property value
     */
    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        // Checked in priority order: the native hbm2ddl setting first, then the JPA database
        // action, then the JPA scripts action.
        String[] configurationProperties = new String[] {
                AvailableSettings.HBM2DDL_AUTO,
                "javax.persistence.schema-generation.database.action",
                "javax.persistence.schema-generation.scripts.action"
        };

        for (String configurationProperty : configurationProperties) {
            String configurationPropertyValue = (String)
                    getSessionFactory().getProperties().get(configurationProperty);
            // The first property with a value wins, so when hbm2ddl.auto and a JPA action are both
            // set only hbm2ddl.auto is reported.
            if(configurationPropertyValue != null) {
                return new SchemaGenerationConfigurationPropertyValue(configurationProperty, configurationPropertyValue);
            }
        }

        return null;
    }

    /**
     * Scan the query-related configuration properties.
     */
    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Looked up under the literal property name in the raw properties; any value,
                // whatever its content, suppresses the event.
                Object planCacheMaxSize =
                        getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size");

                // The event is sent only when the property is absent, and it carries the fixed
                // number 2048.
                if(planCacheMaxSize == null) {
                    sender.send(
                        new DefaultQueryPlanCacheMaxSizeEvent(2048)
                    );
                }
            }
        });
    }

    /**
     * Scan the Envers auditing-related configuration properties.
     */
    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Looked up by name so this scanner works when Envers is not on the classpath; a
                // null class skips the whole check.
                Class<Service> enversServiceClass =
                        ReflectionUtils.getClassOrNull("org.hibernate.envers.boot.internal.EnversService");

                if(enversServiceClass != null) {
                    // The registry may not hold the Envers service even when the class exists,
                    // which is also treated as nothing to report.
                    Service enversService =
                            getSessionFactory().getServiceRegistry().getService(enversServiceClass);

                    if(enversService != null) {
                        // Called by reflection and unboxed, so the method is expected to return a
                        // non-null Boolean.
                        boolean enversEnabled =
                                (Boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");

                        if(enversEnabled) {
                            // The strategy is fetched only for an enabled Envers service.
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");

                            Class<?> validityAuditStrategyClass =
                                    ReflectionUtils.getClass("org.hibernate.envers.strategy.ValidityAuditStrategy");

                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();

                            // Any strategy that is not ValidityAuditStrategy or a subclass of it
                            // is reported, together with that strategy's name as the alternative.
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
     * Fetch the {@link Dialect} that supports batching with versioned entities for this currently configured {@link Dialect}.
     *
     * @return {@link Dialect} that supports batching with versioned entities
     */
    private Dialect getDialectSupportingBatchVersionedEntities() {
        // Uses the cached resolution info; without captured metadata it returns null and logs
        // nothing.
        DialectResolutionInfo dialectResolutionInfo =
                databaseMetadataContext.getDialectResolutionInfo();
        if(dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();
            // The comparison ignores case, so a product name reported as "Oracle" matches; for
            // example major version 12 yields Oracle12cDialect, while 11 yields null with no log.
            if("oracle".equalsIgnoreCase(databaseName)) {
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ?
                        new Oracle12cDialect() :
                        null;
            }
            // Any database other than Oracle is not expected to reach this path, so an error is
            // logged before returning null.
            LogUtils.LOGGER.error(
                    "The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. " +
                            "This might indicate a bug in this framework!"
            );
        }
        return null;
    }

    /**
     * Check whether the given {@link Dialect} supports batching with versioned entities.
     *
     * @return {@code true} if batching with versioned entities is supported, {@code false} otherwise
     */
    private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
        // Reads the dialect's own default for batching versioned data rather than the session
        // factory setting.
        String supportsBatchVersionEntities =
                dialect.getDefaultProperties().getProperty(AvailableSettings.BATCH_VERSIONED_DATA);
        // A dialect that sets no default counts as supporting it; otherwise only the exact
        // lowercase text "true" does, so "false" or "TRUE" count as unsupported.
        return
            supportsBatchVersionEntities == null ||
            Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
    }

    /**
     * Scan the JDBC Statement caching-related configuration properties.
     */
    private void scanStatementCachingProperties() {
        // Without captured DatabaseInfo no Action is even submitted.
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // Starting assumption for every database: caching on with 256 entries;
                    // databases other than the four handled below keep it and therefore never send
                    // an event.
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;

                    // PostgreSQL reports only a size; caching is never considered disabled there,
                    // and the text value is parsed as an int.
                    if(DatabaseType.POSTGRESQL.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries = (String) databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("preparedStatementCacheQueries");
                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if(DatabaseType.MYSQL.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For MySQL a missing cachePrepStmts entry leaves caching disabled, since
                        // only a stored Boolean TRUE turns it on.
                        statementCacheEnabled = Boolean.TRUE.equals(
                                databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("cachePrepStmts")
                        );
                        // Stored as an Integer by the metadata capture, replacing the 256 default
                        // only when present.
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("prepStmtCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.ORACLE.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Oracle follows the same pattern as MySQL, using the implicit caching
                        // flag and the cache size stored under implicitStatementCacheSize.
                        statementCacheEnabled = Boolean.TRUE.equals(
                                databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("implicitCachingEnabled")
                        );
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("implicitStatementCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.SQLSERVER.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For SQL Server caching counts as enabled only when
                        // disableStatementPooling is the text "false"; an absent value leaves
                        // caching disabled.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("disableStatementPooling")
                        );
                        // Values copied from the SQL Server connection properties are text, hence
                        // the parse.
                        String statementPoolingCacheSize = (String) databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("statementPoolingCacheSize");
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // Example: a PostgreSQL driver with preparedStatementCacheQueries set to 128
                    // sends the event with caching on and size 128, while 256 or more with caching
                    // on sends nothing.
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
     * Scan the various basic configuration properties.
     */
    private void scanBasicProperties() {
        // Like statement caching, nothing is submitted when no DatabaseInfo was captured.
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if(DatabaseType.SQLSERVER.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Counts as disabled only when the stored value is the text "false", so a
                        // missing property sends the event as well.
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext
                                .databaseInfo
                                .getDriverProperties()
                                .get("sendStringParametersAsUnicode")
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
     * <p>
     * A context that stores the database metadata information that is required by the scanners:
     * <ul>
     *     <li>DatabaseInfo</li>
     *     <li>DialectResolutionInfoSource</li>
     *     <li>DialectResolutionInfo</li>
     *     <li>JdbcFetchSize</li>
     * </ul>
     * </p>
     */
    static final class DatabaseMetadataContext {

        /**
         * The {@link  DatabaseInfo}
         */
        private final DatabaseInfo databaseInfo;

        /**
         * The {@link  DialectResolutionInfoSource}
         */
        private DialectResolutionInfoSource dialectResolutionInfoSource;

        /**
         * The {@link  DialectResolutionInfo}
         */
        private DialectResolutionInfo dialectResolutionInfo;

        /**
         * The default {@link  Statement} fetch size
         */
        private final Integer jdbcFetchSize;

        /**
         * The dialect resolution fields are left null here and filled on first request by the
         * getters below.
         */
        DatabaseMetadataContext(DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        /**
         * Returns the {@link DialectResolutionInfoSource} if available, {@code null} otherwise.
         *
         * @return the {@link DialectResolutionInfoSource} if available, {@code null} otherwise
         */
        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            // Built once and kept; while databaseInfo is null it stays null and every call returns
            // null.
            if(dialectResolutionInfoSource == null && databaseInfo != null) {
                dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(databaseInfo);
            }
            return dialectResolutionInfoSource;
        }

        /**
         * Returns the {@link DialectResolutionInfo} if available, {@code null} otherwise.
         *
         * @return the {@link DialectResolutionInfo} if available, {@code null} otherwise
         */
        DialectResolutionInfo getDialectResolutionInfo() {
            // The source is non-null whenever this branch runs, because both getters depend on the
            // same databaseInfo check; the first result is cached for later callers.
            if(dialectResolutionInfo == null && databaseInfo != null) {
                dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Always returns a context; any part that could not be read is left null rather than
         * failing the scanner's construction.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            // Holders let the anonymous Work callback hand its results back, since it cannot
            // assign the enclosing local variables.
            final AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            final AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();

            Session session = null;
            try {
                // A temporary session gives access to a JDBC connection without joining any
                // session the application is using.
                session = sessionFactory.openTemporarySession();
                session.doWork(new Work() {
                    @Override
                    public void execute(Connection connection) {
                        try {
                            // Stored before the driver-specific reads, so a later reflection
                            // failure still leaves the basic metadata available.
                            DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                            databaseInfoAtomicReference.set(databaseInfo);

                            // PostgreSQL: reads the properties parsed from the connection URL,
                            // then overrides reWriteBatchedInserts with the value actually held by
                            // the query executor.
                            if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                                Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");

                                // Both driver classes are optional; without them no driver
                                // properties are added for PostgreSQL.
                                if(connectionClass != null && driverClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                    if(url != null) {
                                        Properties driverProperties =
                                                (Properties) ReflectionUtils.invokeStaticMethodOrNull(driverClass, "parseURL", url, new Properties());
                                        if(driverProperties != null) {
                                            databaseInfo.getDriverProperties().putAll(
                                                    (Map<? extends String, ? extends Object>) (Map) driverProperties
                                            );
                                        }
                                    }

                                    // The runtime flag is read from the executor's field, so it
                                    // reflects the effective setting even when it did not come
                                    // from the URL.
                                    Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                    if(queryExecutor != null) {
                                        Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
                                        if(reWriteBatchedInserts != null) {
                                            // Stored as text so the batching check can cast it to
                                            // String and parse it.
                                            databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                        }
                                    }
                                }

                            } else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                                // MySQL: prefers the connection interface that exposes a property
                                // set; the else branch falls back to the older com.mysql.jdbc
                                // property getters.
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.mysql.cj.jdbc.JdbcConnection");
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");

                                    if(propertySet != null) {
                                        // The same boolean-property lookup method is used for all
                                        // three names below, and each value is taken from the
                                        // returned property object's value getter.
                                        Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(propertySet, "getBooleanProperty", String.class);
                                        if(getBooleanPropertyMethod != null) {
                                            Object runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "cachePrepStmts");
                                            if(runtimeProperty != null) {
                                                databaseInfo.getDriverProperties().put(
                                                    "cachePrepStmts",
                                                    ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                );
                                            }

                                            runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "prepStmtCacheSize");
                                            if(runtimeProperty != null) {
                                                databaseInfo.getDriverProperties().put(
                                                    "prepStmtCacheSize",
                                                    ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                );
                                            }

                                            // Stored under rewriteBatchedStatements, the key the
                                            // batching check compares against Boolean.TRUE.
                                            runtimeProperty =
                                                ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "rewriteBatchedStatements");
                                            if(runtimeProperty != null) {
                                                databaseInfo.getDriverProperties().put(
                                                    "rewriteBatchedStatements",
                                                    ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                );
                                            }
                                        }
                                    }
                                } else {
                                    // Fallback for drivers that expose ConnectionProperties
                                    // getters directly; when neither class exists no MySQL driver
                                    // properties are captured.
                                    connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
                                    if(connectionClass != null) {
                                        Connection dbConnection = connection.unwrap(connectionClass);
                                        // Each getter result is stored as returned, under the same
                                        // keys used by the newer branch so the checks read them
                                        // the same way.
                                        Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull(dbConnection, "cachePreparedStatements");
                                        if(cachePreparedStatements != null) {
                                            databaseInfo.getDriverProperties().put("cachePrepStmts", cachePreparedStatements);
                                        }
                                        Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "preparedStatementCacheSize");
                                        if(preparedStatementCacheSize != null) {
                                            databaseInfo.getDriverProperties().put("prepStmtCacheSize", preparedStatementCacheSize);
                                        }
                                        Object rewriteBatchedStatements =
                                                ReflectionUtils.invokeGetterOrNull(dbConnection, "rewriteBatchedStatements");
                                        if(rewriteBatchedStatements != null) {
                                            databaseInfo.getDriverProperties().put("rewriteBatchedStatements", rewriteBatchedStatements);
                                        }
                                    }
                                }
                            } else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                                // Oracle: reads implicit caching state through OracleConnection
                                // getters when the driver class is present.
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(dbConnection, "implicitCachingEnabled");
                                    if(implicitCachingEnabled != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "implicitCachingEnabled",
                                            implicitCachingEnabled
                                        );
                                    }

                                    // The statementCacheSize getter value is stored under
                                    // implicitStatementCacheSize, the key the caching check reads.
                                    Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "statementCacheSize");
                                    if(implicitStatementCacheSize != null) {
                                        databaseInfo.getDriverProperties().put(
                                            "implicitStatementCacheSize",
                                            implicitStatementCacheSize
                                        );
                                    }
                                }
                            } else if(DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
                                // SQL Server: the connection's active properties are copied in
                                // whole, feeding both the statement pooling and the unicode
                                // parameter checks.
                                Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                                if(connectionClass != null) {
                                    Connection dbConnection = connection.unwrap(connectionClass);
                                    Properties activeConnectionProperties =
                                            (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                    if(activeConnectionProperties != null) {
                                        databaseInfo.getDriverProperties().putAll(
                                                (Map<? extends String, ? extends Object>) (Map) activeConnectionProperties
                                        );
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            // A metadata failure leaves whatever was set before it, possibly no
                            // DatabaseInfo at all, yet the fetch size read below is still
                            // attempted.
                            LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                        }

                        // A throwaway Statement is created only to read the driver's default fetch
                        // size, and closed in the finally block even if reading fails.
                        Statement statement = null;
                        try {
                            statement = connection.createStatement();
                            jdbcFetchSizeHolder.set(statement.getFetchSize());
                        } catch (SQLException e) {
                            LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                        } finally {
                            try {
                                if (statement != null) {
                                    statement.close();
                                }
                            } catch (SQLException ignore) {}
                        }
                    }
                });
            } catch (Exception e) {
                // Catches failures outside the callback, such as opening the session, so
                // construction of the scanner continues with empty holders.
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            } finally {
                if (session != null) {
                    try {
                        // The session is closed in every case, and a failure while closing does
                        // not hide the context built from the holders.
                        session.close();
                    } catch (Exception ignore) {}
                }
            }

            // Holders that were never set yield null fields, which the scanner's checks treat as
            // unavailable metadata.
            return new DatabaseMetadataContext(
                    databaseInfoAtomicReference.get(),
                    jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * A basic {@link DialectResolutionInfoSource} implementation.
     */
    private static final class BasicDialectResolutionInfoSource implements DialectResolutionInfoSource {

        /**
         * Metadata captured from the live connection; all resolution info is derived from it.
         */
        private final DatabaseInfo databaseInfo;

        private BasicDialectResolutionInfoSource(DatabaseInfo databaseInfo) {
            this.databaseInfo = databaseInfo;
        }

        /**
         * Get the dialect resolution info.
         *
         * @return the dialect resolution info
         */
        @Override
        public DialectResolutionInfo getDialectResolutionInfo() {
            // Creates a new info object on each call; DatabaseMetadataContext caches the first one
            // so repeated checks reuse it.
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
     * The default {@link  DialectResolutionInfo} implementation
     */
    private static final class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {

        /**
         * Inherits the stored name, versions and driver data from DatabaseInfo, whose getters
         * satisfy the DialectResolutionInfo interface without extra code.
         */
        private BasicDialectResolutionInfo(
                String databaseName, int databaseMajorVersion, int databaseMinorVersion,
                String driverName, int driverMajorVersion, int driverMinorVersion) {
            super(databaseName, databaseMajorVersion, databaseMinorVersion, driverName, driverMajorVersion, driverMinorVersion);
        }
    }

    /**
     * Pairs a configuration property name with its raw text value as found in the session factory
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

    private static final class SchemaGenerationConfigurationPropertyValue
            extends ConfigurationPropertyValue {

        private final org.hibernate.tool.schema.Action schemaGenerationAction;

        /**
         * The interpreting method depends on the name: for example hbm2ddl.auto set to
         * "create-drop" goes through the hbm2ddl interpreter, while a javax.persistence action
         * value goes through the JPA interpreter.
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
     * Each metadata call is guarded on its own, so a failure leaves that field at null or 0 while
     * the others are still read.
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

        // These two driver version calls declare no SQLException, so they need no guard.
        int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
        int driverMinorVersion = databaseMetaData.getDriverMinorVersion();

        return new DatabaseInfo(
                databaseName, databaseMajorVersion, databaseMinorVersion,
                driverName, driverMajorVersion, driverMinorVersion);
    }

    /**
     * Returns a fixed constant that does not depend on the configuration being scanned.
     */
    @Override
    public final int getSignature() {
        return -173352958;
    }
}
