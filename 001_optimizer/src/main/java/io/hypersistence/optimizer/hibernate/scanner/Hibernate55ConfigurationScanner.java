/*
 * Inspects a built Hibernate session factory and the database behind it, and sends an event for
 * each setting worth reviewing. The constructor captures the factory's options and service
 * registry, and builds a DatabaseMetadataContext once by opening a temporary session on a live
 * connection. That context holds the database name and versions, the driver properties read
 * through reflection and the default Statement fetch size, and every check reads the same
 * instance. scan() wraps each check in an Action, hands it to the inherited executor, and reports
 * through the inherited sender. The connection provider, dialect, transaction, configuration
 * property and driver property checks are submitted in that fixed order.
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
import org.hibernate.jdbc.Work;
import org.hibernate.query.criteria.LiteralHandlingMode;
import org.hibernate.resource.transaction.spi.TransactionCoordinatorBuilder;
import org.hibernate.service.Service;
import org.hibernate.service.spi.ServiceRegistryImplementor;

/**
 * <code>Hibernate55ConfigurationScanner</code> - Hibernate Configuration Scanner
 *
 */
public final class Hibernate55ConfigurationScanner extends AbstractHibernate55Scanner {

    /**
     * Options of the built session factory, read by the transaction, logging, batching, fetching
     * and query checks; set once in the constructor.
     */
    private final SessionFactoryOptions sessionFactoryOptions;

    /**
     * Registry used to look up the Hibernate services that the checks inspect: ConnectionProvider,
     * ConfigurationService, DialectFactory, TransactionCoordinatorBuilder, JdbcServices and
     * BatchBuilder.
     */
    private final ServiceRegistryImplementor serviceRegistry;

    /**
     * Shared by every check. Its databaseInfo is null when the connection metadata could not be
     * read, and the dialect, batching and driver checks then skip the parts that need it.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * getSessionFactory() is usable right after super(context). newInstance opens a temporary
     * session, so creating the scanner reaches the database once, before scan() runs.
     */
    public Hibernate55ConfigurationScanner(ConfigContext context) {
        super(context);
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        this.sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
        this.serviceRegistry = sessionFactory.getServiceRegistry();
        this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
    }

    @Override
    public final void scan() {
        // Each call below only submits one or more Actions to the executor; whether they run now
        // or later depends on that executor.
        scanConnectionProvider();
        scanDialect();
        scanTransaction();
        scanConfigurationProperties();
        scanDriverProperties();
    }

    /**
     * Reports the use of the <code>DriverManager</code> connection provider or of a custom, non-<code>DataSource</code> one.
     */
    private void scanConnectionProvider() {
        // The check runs inside an Action, so it sees the service registry as it stands when the
        // executor runs it.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // When the registry has no ConnectionProvider, nothing is reported.
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
                if(connectionProvider != null) {
                    // The DriverManager provider gets its own event, and the else-if below is not
                    // reached for it.
                    if(connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(
                              new DriverManagerConnectionProviderEvent()
                        );
                    } else if(!(connectionProvider instanceof DatasourceConnectionProviderImpl) &&
                        !(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) &&
                        !(connectionProvider instanceof UserSuppliedConnectionProviderImpl)
                    ) {
                        // Reached for any provider other than the DriverManager one and the three
                        // DataSource-based or user-supplied kinds. The event carries its class
                        // name, for example the fully qualified name of a custom pooling provider.
                        sender.send(
                              new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName())
                        );
                    }
                }
            }
        });
    }

    /**
     * Reports when the configured Dialect differs from the one resolved from the database metadata.
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when there is no database metadata or when the dialect factory threw a
                // HibernateException; no event follows in that case.
                Dialect suggestedDialect = getSuggestedDialect();

                // Reported only when the configured dialect is neither the suggested class nor a
                // subclass of it. A configured subclass of the suggested dialect passes silently.
                // A configured dialect that is a superclass of the suggested one, such as an older
                // dialect for a newer server, is reported.
                if(
                    suggestedDialect != null &&
                    !suggestedDialect.getClass().equals(dialect.getClass()) &&
                    !suggestedDialect.getClass().isAssignableFrom(dialect.getClass())
                ) {
                    // The event needs the database name and version, so without resolution info
                    // the difference goes unreported.
                    DialectResolutionInfo dialectResolutionInfo =  databaseMetadataContext.getDialectResolutionInfo();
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
     * Asks Hibernate's own DialectFactory which dialect it would pick from the connection metadata
     * alone. Returns null when there is no metadata source or the build fails.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();
        if(dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
                DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                // Copies the settings so that removing a key below leaves the
                // ConfigurationService's own map unchanged.
                Map settings = new HashMap<>(configurationService.getSettings());
                // Without an explicit dialect setting, the factory must resolve the dialect from
                // the metadata source instead of echoing the configured one.
                settings.remove( "hibernate.dialect" );

                return dialectFactory.buildDialect(settings, dialectResolutionInfoSource);
            } catch (HibernateException e) {
                // The failure is logged and the method falls through to return null, so the
                // dialect check is skipped instead of failing.
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }
        return null;
    }

    /**
     * Checks how physical connections are released and whether the auto-commit check can be
     * skipped. Both depend on whether transactions are coordinated through JTA.
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(
                      TransactionCoordinatorBuilder.class
                );

                // The builder is used without a null test, so this check relies on the registry
                // always providing a TransactionCoordinatorBuilder.
                boolean isJta = transactionCoordinatorBuilder.isJta();
                // Releasing the connection after each statement is reported in both JTA and
                // resource-local setups, and the event records which of the two applies.
                if(ConnectionReleaseMode.AFTER_STATEMENT == sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()) {
                    sender.send(
                          new ConnectionReleaseAfterStatementEvent(isJta)
                    );
                }
                // Applies only to resource-local transactions where the provider has not been
                // declared to disable auto-commit. In a JTA setup nothing is sent here.
                if(!isJta && !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit()) {
                    sender.send(
                          new SkipAutoCommitCheckEvent()
                    );
                }
            }
        });
    }

    /**
     * Each group below submits its own Action, so a failure inside one group's Action does not
     * stop the later groups from being submitted.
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
     * Both checks submit nothing when databaseInfo is null, since every test in them reads driver
     * properties.
     */
    private void scanDriverProperties() {
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * Reviews the SQL statement logging settings: console logging, multi-line formatting and SQL comments.
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The SQL statement logger is taken from JdbcServices, which owns the runtime
                // logging flags; the comments flag is read from the factory options instead.
                JdbcServices jdbcServices = serviceRegistry.getService( JdbcServices.class );
                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();
                // The three tests are independent, so one action can send from zero up to three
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
                if(sessionFactoryOptions.isCommentsEnabled()) {
                    sender.send(
                          new SqlCommentStatementLoggingEvent()
                    );
                }
            }
        });
    }

    /**
     * Reviews the JDBC batch size, insert/update ordering, versioned data batching and the driver's bulk insert rewriting.
     */
    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only the default BatchBuilderImpl exposes a batch size here. With any other
                // builder the size, ordering and versioned-data tests are skipped, but the
                // bulk-insert test further down still runs.
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
                if(batchBuilder instanceof BatchBuilderImpl) {
                    BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;
                    // A batch size of 0 or 1 means statements are not batched. Only the size event
                    // is sent, because ordering and versioned batching matter only once batching
                    // is on.
                    if(batchBuilderImpl.getJdbcBatchSize() <= 1) {
                        sender.send(
                              new JdbcBatchSizeEvent()
                        );
                    } else {
                        if(!sessionFactoryOptions.isOrderInsertsEnabled()) {
                            sender.send(
                                  new JdbcBatchOrderInsertsEvent()
                            );
                        }
                        if(!sessionFactoryOptions.isOrderUpdatesEnabled()) {
                            sender.send(
                                  new JdbcBatchOrderUpdatesEvent()
                            );
                        }
                        // First tries the configured dialect. If its defaults already allow
                        // batching versioned data, the plain event is sent. Otherwise a newer
                        // dialect for the same database is looked for and named in the event.
                        if(!sessionFactoryOptions.isJdbcBatchVersionedData()) {
                            if(isDialectSupportingBatchVersionedEntities(dialect)) {
                                sender.send(
                                      new JdbcBatchVersionedEntitiesEvent()
                                );
                            } else {
                                // Non-null only for Oracle 12 or later; see
                                // getDialectSupportingBatchVersionedEntities.
                                Dialect dialectSupportingBatchVersionedEntities = getDialectSupportingBatchVersionedEntities();
                                if(
                                    dialectSupportingBatchVersionedEntities != null &&
                                        isDialectSupportingBatchVersionedEntities(dialectSupportingBatchVersionedEntities)
                                ) {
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

                // This test runs whatever the batch builder is, and only for PostgreSQL and MySQL;
                // other database types send nothing here.
                if(databaseMetadataContext.databaseInfo != null ) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // For PostgreSQL the value is a String, either parsed from the JDBC URL or
                        // written with String.valueOf in DatabaseMetadataContext.newInstance.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                            "reWriteBatchedInserts"
                        );

                        // A missing property counts as false, so a PostgreSQL connection with no
                        // reWriteBatchedInserts setting is reported.
                        boolean reWriteBatchedInserts = false;
                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if(!reWriteBatchedInserts) {
                            sender.send(
                                new JdbcBatchToBulkInsertEvent(
                                    databaseMetadataContext.databaseInfo
                                )
                            );
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseType)) {
                        // For MySQL the stored value is the object returned by the driver getter.
                        // Only a Boolean TRUE counts as enabled, so a missing key leads to the
                        // event.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                "rewriteBatchedStatements"
                            )
                        );
                        if(!rewriteBatchedStatements) {
                            sender.send(
                                new JdbcBatchToBulkInsertEvent(
                                    databaseMetadataContext.databaseInfo
                                )
                            );
                        }
                    }

                }
            }
        });
    }

    /**
     * Compares the configured JDBC fetch size with the default fetch size of a JDBC <code>Statement</code>.
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when the fetch size was not configured for the session factory.
                Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
                // The default fetch size of a fresh JDBC Statement on this connection, captured
                // once when the context was built; null if that read failed.
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();
                // With a positive driver default, a configured size at or below it is reported as
                // too small. For example, default 10 and configured 10 is reported, while
                // configured 100 is not. An unset size is reported with the default value. With no
                // positive default, only an explicit configured size is reported, with the advice
                // to keep the default.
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

                // Sent when lazy associations may be loaded outside a transaction by opening a
                // temporary session.
                if(sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(
                          new TempSessionLazyLoadingEvent()
                    );
                }
            }
        });
    }

    /**
     * Reports schema generation settings that create, drop or update the schema.
     */
    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Takes the first schema generation property that is set, in the order given by
                // getSchemaGenerationConfigurationPropertyValue.
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();
                if(schemaGenerationConfigurationPropertyValue != null) {
                    // Any action not listed in the switch, such as validation or none, leaves the
                    // event null and nothing is sent.
                    SchemaGenerationEvent event = null;
                    switch (schemaGenerationConfigurationPropertyValue.getSchemaGenerationAction()) {
                        case DROP:
                        case CREATE:
                        case CREATE_ONLY:
                        case CREATE_DROP:
                        case UPDATE:
                            // The event carries the property name and its raw value, so the report
                            // shows exactly which setting turns schema generation on.
                            event = new SchemaGenerationEvent(
                                schemaGenerationConfigurationPropertyValue.getName(),
                                schemaGenerationConfigurationPropertyValue.getValue()
                            );
                            break;
                    }

                    if(event != null) {
                        sender.send(
                              event
                        );
                    }
                }
            }
        });
    }

    /**
     * Reports when the new identifier generator mappings are explicitly disabled.
     */
    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Read from the factory's raw properties and cast to String. A non-String value
                // here would raise ClassCastException inside the action.
                String useNewIdGeneratorMappingValue = (String) getSessionFactory()
                    .getProperties()
                    .get("hibernate.id.new_generator_mappings");

                // Only an explicit setting is reported. Boolean.valueOf gives false for anything
                // other than "true" in any letter case, so "false" or "no" both trigger the event,
                // while an absent property does not.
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
     * Reviews Criteria literal handling, pagination over collection fetches, IN clause padding and the query plan cache size.
     */
    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Because && binds tighter than ||, the Derby exclusion pairs only with the DB2
                // test. Oracle and SQL Server dialects qualify on their own.
                if(
                    dialect instanceof Oracle9iDialect ||
                    dialect instanceof SQLServerDialect ||
                    dialect instanceof DB2Dialect &&
                    !(dialect instanceof DerbyDialect)
                ) {
                    LiteralHandlingMode literalHandlingMode = sessionFactoryOptions.getCriteriaLiteralHandlingMode();
                    // Any mode other than BIND is reported, including a null mode.
                    if(literalHandlingMode != LiteralHandlingMode.BIND) {
                        sender.send(
                              new CriteriaQueryLiteralHandlingModeEvent()
                        );
                    }
                }

                // Reported when pagination over a collection fetch is allowed, rather than
                // configured to fail.
                if(!sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
                    sender.send(
                          new QueryPaginationCollectionFetchingEvent()
                    );
                }

                // Reported when IN clause parameter padding is off.
                if(!sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
                    sender.send(
                          new QueryInClauseParameterPaddingEvent()
                    );
                }

                // Only the presence of the key is tested; any explicit value, whatever it is,
                // suppresses the event.
                if(
                    getSessionFactory()
                    .getProperties()
                    .get("hibernate.query.plan_cache_max_size") == null
                ) {
                    // The event carries 2048 as the plan cache size in force when the property is
                    // unset.
                    sender.send(
                          new DefaultQueryPlanCacheMaxSizeEvent(2048)
                    );
                }
            }
        });
    }

    /**
     * Reports when Envers is enabled with an audit strategy other than the "org.hibernate.envers.strategy.internal.ValidityAuditStrategy".
     */
    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Envers is looked up by class name, so this check needs no compile-time
                // dependency on it and does nothing when the class is not on the classpath.
                Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.boot.internal.EnversService");
                if(enversServiceClass != null) {
                    Service enversService = getSessionFactory().getServiceRegistry().getService(enversServiceClass);
                    if(enversService != null) {
                        // isEnabled and getAuditStrategy are called through reflection because the
                        // EnversService type is only known by name.
                        boolean enversEnabled = (Boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");
                        if(enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.internal.ValidityAuditStrategy");
                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();
                            // An audit strategy that is ValidityAuditStrategy or a subclass of it
                            // passes; any other strategy is reported with both class names.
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
     * Returns the first property that has a value, so hibernate.hbm2ddl.auto takes precedence over
     * the two JPA schema generation properties. Returns null when none of the three is set.
     */
    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String[] configurationProperties = {
            "hibernate.hbm2ddl.auto",
            "javax.persistence.schema-generation.database.action",
            "javax.persistence.schema-generation.scripts.action"
        };

        for(String configurationProperty : configurationProperties) {
            // The value is cast to String; the wrapper below turns it into a schema Action.
            String configurationPropertyValue = (String) getSessionFactory().getProperties().get(
                configurationProperty
            );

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
     * Only Oracle has a replacement dialect here. For every other database name an error is logged
     * and null is returned, so no versioned-batching event is sent for it.
     */
    private Dialect getDialectSupportingBatchVersionedEntities() {
        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();

        if(dialectResolutionInfo != null ) {
            String databaseName = dialectResolutionInfo.getDatabaseName();
            if("oracle".equalsIgnoreCase(databaseName)) {
                // For example, major version 11 gives null and no event is sent, while 12 or later
                // gives Oracle12cDialect.
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ?
                    new Oracle12cDialect() :
                    null;
            } else {
                LogUtils.LOGGER.error( "The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. This might indicate a bug in this framework!" );
            }
        }
        return null;
    }

    /**
     * Reads the dialect's default for hibernate.jdbc.batch_versioned_data. An absent value counts
     * as supported, and otherwise only the exact string "true" does, so "false" or "TRUE" give
     * false.
     */
    private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
        String supportsBatchVersionEntities = dialect.getDefaultProperties().getProperty("hibernate.jdbc.batch_versioned_data");
        return supportsBatchVersionEntities == null || Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
    }

    /**
     * databaseInfo is tested before the Action is created, so for a connection without metadata
     * nothing is submitted at all.
     */
    private void scanStatementCachingProperties() {
        if(databaseMetadataContext.databaseInfo != null ) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // Defaults are enabled with size 256. A database type matched by none of the
                    // branches keeps them and is never reported.
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;

                    if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                            "preparedStatementCacheQueries"
                        );
                        if(preparedStatementCacheQueries != null) {
                            // The PostgreSQL value is a String and is parsed; a non-numeric value
                            // throws NumberFormatException inside the action.
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Only a Boolean TRUE counts as enabled, so a MySQL connection whose
                        // properties lack cachePrepStmts is treated as having the cache off.
                        statementCacheEnabled = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                "cachePrepStmts"
                            )
                        );
                        // Stored as the object returned by the driver getter and cast to Integer;
                        // if it is absent, 256 is kept.
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                            "prepStmtCacheSize"
                        );
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize.intValue();
                        }
                    } else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Same rule for Oracle: a missing implicitCachingEnabled value means the
                        // cache is treated as disabled.
                        statementCacheEnabled = Boolean.TRUE.equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                "implicitCachingEnabled"
                            )
                        );
                        // Reads the value stored under implicitStatementCacheSize, which
                        // newInstance fills from the Oracle statementCacheSize getter.
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                            "implicitStatementCacheSize"
                        );
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize.intValue();
                        }
                    } else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For SQL Server, pooling counts as enabled only when
                        // disableStatementPooling is the string "false"; a missing value counts as
                        // disabled.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                "disableStatementPooling"
                            )
                        );
                        // The SQL Server value is a String taken from the driver's active
                        // connection properties, so it is parsed the same way as the PostgreSQL
                        // one.
                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get(
                            "statementPoolingCacheSize"
                        );
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt( statementPoolingCacheSize );
                        }
                    }

                    // For example, PostgreSQL with preparedStatementCacheQueries set to "100"
                    // keeps the cache enabled, but 100 is below 256, so the event is sent. A
                    // disabled cache is reported whatever its size.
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
     * Only SQL Server is checked; for any other database type the action sends nothing.
     */
    private void scanBasicProperties() {
        if(databaseMetadataContext.databaseInfo != null ) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Only the explicit string "false" counts as disabled. So the event is
                        // sent when the setting is absent or has any other value.
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                            databaseMetadataContext.databaseInfo.getDriverProperties().get(
                                "sendStringParametersAsUnicode"
                            )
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
     * Connection-derived facts captured once by newInstance and then shared by every check.
     * Dialect resolution objects are built on first use and cached.
     */
    static final class DatabaseMetadataContext {
        /**
         * Null when the metadata could not be read. When driver-specific lookups failed after the
         * metadata read, it is set but carries fewer driver properties.
         */
        private final DatabaseInfo databaseInfo;

        /**
         * Created on first request and then reused; stays null while databaseInfo is null.
         */
        private DialectResolutionInfoSource dialectResolutionInfoSource;

        /**
         * Cached after the first request, so the dialect and batching checks see the same
         * instance.
         */
        private DialectResolutionInfo dialectResolutionInfo;

        /**
         * The driver's default Statement fetch size, or null when it could not be read.
         */
        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        /**
         * Returns null whenever databaseInfo is null, which the dialect checks treat as metadata
         * being unavailable.
         */
        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            if (dialectResolutionInfoSource == null && databaseInfo != null ) {
                this.dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(databaseInfo);
            }
            return dialectResolutionInfoSource;
        }

        DialectResolutionInfo getDialectResolutionInfo() {
            if ( dialectResolutionInfo == null && databaseInfo != null ) {
                // Safe to dereference here because databaseInfo is non-null, which makes
                // getDialectResolutionInfoSource return a non-null source.
                this.dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Opens a temporary session and reads everything needed in a single doWork call on its
         * connection. Every failure is logged, and a context is still returned with null for
         * whatever could not be read.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            // The anonymous Work can only capture effectively final locals, so results are passed
            // out through these holders instead of by assignment.
            AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();

            Session temporarySession = null;
            try {
                temporarySession = sessionFactory.openTemporarySession();
                temporarySession.doWork(
                    new Work() {
                        @Override
                        public void execute(Connection connection) {
                            try {
                                // Stored right away, so a later SQLException from unwrap or
                                // reflection still leaves the basic database name and versions
                                // available.
                                DatabaseInfo databaseInfo = getDatabaseInfo( connection.getMetaData() );
                                databaseInfoAtomicReference.set( databaseInfo );
                                // Each branch unwraps the vendor connection class, looked up by
                                // name, and copies driver settings into the shared driver
                                // properties map. When the class is not on the classpath, that
                                // branch does nothing.
                                if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                                    Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                                    Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");
                                    if(connectionClass != null && driverClass != null) {
                                        Connection dbConnection = connection.unwrap(connectionClass);

                                        // The JDBC URL carries the connection parameters; the
                                        // driver's own parseURL turns it into Properties.
                                        String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                        if(url != null) {
                                            Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(
                                                driverClass,
                                                "parseURL",
                                                url,
                                                new Properties()
                                            );
                                            if(driverProperties != null) {
                                                // The raw Properties are widened to a String-keyed
                                                // map so they can be merged into the driver
                                                // properties.
                                                databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
                                            }
                                        }
                                        // Read after the URL properties are merged, so the runtime
                                        // reWriteBatchedInserts flag overwrites any URL value
                                        // under the same key and is stored as a String.
                                        Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                        if(queryExecutor != null) {
                                            Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
                                            if(reWriteBatchedInserts != null) {
                                                databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                            }
                                        }
                                    }
                                } else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                                    // The first class name is tried first; when it is missing, the
                                    // else branch falls back to a second class name for another
                                    // driver line.
                                    Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.mysql.cj.jdbc.JdbcConnection");
                                    if(connectionClass != null) {
                                        Connection dbConnection = connection.unwrap(connectionClass);

                                        // Each runtime property's current value is read through
                                        // its value getter and stored under the key that the
                                        // batching and statement caching checks read.
                                        Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");
                                        if(propertySet != null) {
                                            Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(
                                                propertySet, "getBooleanProperty", String.class
                                            );
                                            if(getBooleanPropertyMethod != null) {
                                                Object runtimeProperty = ReflectionUtils.invokeMethod(
                                                    propertySet,
                                                    getBooleanPropertyMethod,
                                                    "cachePrepStmts"
                                                );
                                                if(runtimeProperty != null) {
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
                                                if(runtimeProperty != null) {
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
                                                if(runtimeProperty != null) {
                                                    databaseInfo.getDriverProperties().put(
                                                        "rewriteBatchedStatements",
                                                        ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                    );
                                                }
                                            }
                                        }
                                    } else {
                                        // The fallback reads the same three settings through plain
                                        // getters and stores the returned objects unchanged.
                                        connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
                                        if(connectionClass != null) {
                                            Connection dbConnection = connection.unwrap(connectionClass);

                                            Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull(dbConnection, "cachePreparedStatements");
                                            if(cachePreparedStatements != null) {
                                                databaseInfo.getDriverProperties().put(
                                                    "cachePrepStmts",
                                                    cachePreparedStatements
                                                );
                                            }
                                            Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "preparedStatementCacheSize");
                                            if(preparedStatementCacheSize != null) {
                                                databaseInfo.getDriverProperties().put(
                                                    "prepStmtCacheSize",
                                                    preparedStatementCacheSize
                                                );
                                            }
                                            Object rewriteBatchedStatements = ReflectionUtils.invokeGetterOrNull(dbConnection, "rewriteBatchedStatements");
                                            if(rewriteBatchedStatements != null) {
                                                databaseInfo.getDriverProperties().put(
                                                    "rewriteBatchedStatements",
                                                    rewriteBatchedStatements
                                                );
                                            }
                                        }
                                    }
                                } else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                                    // The statementCacheSize getter result is stored under
                                    // implicitStatementCacheSize, the key read by the statement
                                    // caching check.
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
                                        Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "statementCacheSize");
                                        if(implicitStatementCacheSize != null) {
                                            databaseInfo.getDriverProperties().put(
                                                "implicitStatementCacheSize",
                                                implicitStatementCacheSize
                                            );
                                        }
                                    }
                                } else if(DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
                                    // The active connection properties are copied whole, so SQL
                                    // Server values such as disableStatementPooling reach the
                                    // checks as Strings.
                                    Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                                    if(connectionClass != null) {
                                        Connection dbConnection = connection.unwrap(connectionClass);
                                        Properties activeConnectionProperties = (Properties )ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
                                        if(activeConnectionProperties != null) {
                                            databaseInfo.getDriverProperties().putAll( (Map<? extends String, ? extends Object>) (Map) activeConnectionProperties );
                                        }
                                    }
                                }
                            } catch (SQLException ex) {
                                // Only SQLException is caught here; the fetch size read below
                                // still runs afterwards.
                                LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                            }
                            // Runs even when the metadata read failed, so the fetch size can be
                            // known without databaseInfo.
                            Statement statement = null;
                            try {
                                statement = connection.createStatement();
                                // Boxed into the holder; when createStatement or getFetchSize
                                // fails, the holder stays null.
                                jdbcFetchSizeHolder.set(statement.getFetchSize());
                            } catch (SQLException ex) {
                                LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                            } finally {
                                // The Statement is closed on every path, and an error while
                                // closing is ignored so the recorded fetch size is kept.
                                try {
                                    if(statement != null) {
                                        statement.close();
                                    }
                                } catch (SQLException ignore) {
                                }
                            }
                        }
                    }
                );
            } catch (Exception e) {
                // Covers failures outside the Work, such as opening the temporary session.
                // Whatever the holders captured before the failure is still used.
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            } finally {
                // The temporary session is always closed, and a RuntimeException while closing is
                // ignored so it does not hide the result.
                if(temporarySession != null) {
                    try {
                        temporarySession.close();
                    } catch (RuntimeException ignore) {
                    }
                }
            }
            // Either argument may be null; callers test for null before use.
            return new DatabaseMetadataContext(databaseInfoAtomicReference.get(), jdbcFetchSizeHolder.get());
        }
    }

    /**
     * Adapts the captured DatabaseInfo to Hibernate's resolution source interface, so
     * DialectFactory can resolve a dialect without opening another connection.
     */
    private static final class BasicDialectResolutionInfoSource implements DialectResolutionInfoSource {

        private final DatabaseInfo databaseInfo;

        private BasicDialectResolutionInfoSource(DatabaseInfo databaseInfo) {
            this.databaseInfo = databaseInfo;
        }

        @Override
        public DialectResolutionInfo getDialectResolutionInfo() {
            // Builds a new info object on each call; DatabaseMetadataContext caches the first one.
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
     * Inherits the name and version getters from DatabaseInfo, and those getters serve as the
     * implementation of DialectResolutionInfo.
     */
    private static final class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {

        private BasicDialectResolutionInfo(
            String databaseName,
            int databaseMajorVersion,
            int databaseMinorVersion,
            String driverName,
            int driverMajorVersion,
            int driverMinorVersion
        ) {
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
     * Holds the name of a configuration property together with its raw String value.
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
     * Adds the schema Action parsed from the value, which the schema generation check switches on.
     */
    private static final class SchemaGenerationConfigurationPropertyValue extends ConfigurationPropertyValue {

        private final org.hibernate.tool.schema.Action schemaGenerationAction;

        SchemaGenerationConfigurationPropertyValue(String name, String value) {
            super(name, value);
            // JPA property names are parsed with the JPA rules and hbm2ddl.auto with the Hibernate
            // rules, because the two settings accept different value spellings.
            this.schemaGenerationAction = name.startsWith(
                "javax.persistence"
            ) ?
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
     * Each metadata call that throws is logged, and its field keeps its default: null for names
     * and 0 for versions. A partly read database still gets a DatabaseInfo.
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
        // These two getters do not declare SQLException, so they need no guard.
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
     * Returns the same fixed integer on every call.
     */
    @Override
    public final int getSignature() {
        return -173352958;
    }
}
