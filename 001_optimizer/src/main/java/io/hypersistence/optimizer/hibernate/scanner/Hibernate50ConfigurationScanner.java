/*
 * Inspects a built Hibernate session factory and the JDBC driver behind it, and reports settings
 * that can hurt performance by sending event objects through the inherited sender. The constructor
 * opens a temporary session once to capture database metadata, driver properties and the default
 * statement fetch size into a DatabaseMetadataContext, which the later checks read instead of
 * querying the database again. scan submits one Action per concern to the inherited executor, and
 * each action reads the service registry, the session factory options or the captured driver
 * properties and sends zero or more events. When metadata cannot be read, the context holds nulls
 * and the checks keyed to the database type or dialect resolution are skipped, while the checks
 * based only on Hibernate settings still run.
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
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle12cDialect;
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
import org.hibernate.jdbc.Work;
import org.hibernate.resource.transaction.TransactionCoordinatorBuilder;
import org.hibernate.service.Service;
import org.hibernate.service.spi.ServiceRegistryImplementor;

/**
 * <code>Hibernate50ConfigurationScanner</code> - Hibernate version 5.0.x configuration scanner
 */
public final class Hibernate50ConfigurationScanner extends AbstractHibernate50Scanner {

    /**
     * Taken from the session factory once in the constructor, so every action looks up services
     * from the same registry.
     */
    private final ServiceRegistryImplementor serviceRegistry;

    /**
     * Built eagerly in the constructor, which means constructing the scanner opens a database
     * connection; if that fails, the context still exists but carries null values.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * The session factory must already be available from the base class when super returns,
     * because both fields are derived from it here.
     */
    public Hibernate50ConfigurationScanner(ConfigContext configContext) {
        super(configContext);

        SessionFactoryImplementor sessionFactory = getSessionFactory();

        this.serviceRegistry = sessionFactory.getServiceRegistry();
        // Failures while reading metadata are logged inside newInstance and do not abort
        // construction.
        this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
    }

    /**
     * Submits the checks in a fixed order: connection provider, dialect, transaction, Hibernate
     * configuration properties, then driver properties. Each check is an independent Action, so
     * one check that finds nothing does not stop the others.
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
     * Reports a DriverManagerConnectionProviderEvent for the built-in driver-manager provider, and
     * a DataSourceConnectionProviderEvent naming the provider class for any provider outside the
     * three data-source or user-supplied implementations listed here. A null provider sends
     * nothing.
     */
    private void scanConnectionProvider() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);

                // Checking DriverManagerConnectionProviderImpl first matters: it gets its own
                // event and never reaches the exclusion test below.
                if (connectionProvider != null) {
                    if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(new DriverManagerConnectionProviderEvent());
                    } else if (!(
                            (connectionProvider instanceof DatasourceConnectionProviderImpl) ||
                            (connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) ||
                            (connectionProvider instanceof UserSuppliedConnectionProviderImpl) )
                    ) {
                        // Only reached for a provider that is neither the driver-manager one nor
                        // one of the three excluded classes, so a custom provider class is
                        // reported by its fully qualified name.
                        sender.send(new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName()));
                    }
                }
            }
        });
    }

    /**
     * Compares the dialect Hibernate would resolve from the live database metadata with the
     * inherited configured dialect, and reports a DialectVersionEvent when they differ.
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when no metadata was captured or when dialect resolution failed, and in
                // both cases the check ends silently.
                Dialect suggestedDialect = getSuggestedDialect();

                if (suggestedDialect != null) {
                    // No event when the classes are equal or the configured dialect is a subclass
                    // of the suggested one. For example, a configured subclass of the suggested
                    // dialect passes, while a configured superclass or an unrelated dialect
                    // triggers the event.
                    if (
                        !suggestedDialect.getClass().equals(dialect.getClass()) &&
                        !suggestedDialect.getClass().isAssignableFrom(dialect.getClass())
                    ) {
                        // Also feeds the database name and versions into the event; if it is null,
                        // nothing is sent even though the dialects differ.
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
     * Asks Hibernate's DialectFactory to resolve a dialect from the captured metadata, and returns
     * null when no metadata exists or when resolution throws a HibernateException.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();

        if (dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(
                        ConfigurationService.class
                );
                DialectFactory dialectFactory = serviceRegistry.getService(
                        DialectFactory.class
                );
                // The settings are copied into a new HashMap so that removing a key does not
                // change the map held by the configuration service.
                Map settings = new HashMap<>(configurationService.getSettings());
                // Without the explicit dialect setting, the factory has to derive the dialect from
                // the resolution info source, which is what makes the result a suggestion rather
                // than an echo of the configuration.
                settings.remove("hibernate.dialect");

                return dialectFactory.buildDialect(
                        settings,
                        dialectResolutionInfoSource
                );
            } catch (HibernateException e) {
                // Only HibernateException is caught here; the dialect check then sees null and
                // sends nothing.
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
            }
        }

        return null;
    }

    /**
     * Reports ConnectionReleaseAfterStatementEvent when the session factory releases connections
     * after each statement, passing whether the transaction coordinator is JTA-based.
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The builder is looked up before the release-mode test, but its isJta result is
                // only used when the event is sent.
                TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(TransactionCoordinatorBuilder.class);

                if (ConnectionReleaseMode.AFTER_STATEMENT == getSessionFactory().getSessionFactoryOptions().getConnectionReleaseMode()) {
                    sender.send(new ConnectionReleaseAfterStatementEvent(transactionCoordinatorBuilder.isJta()));
                }
            }
        });
    }

    /**
     * Groups the checks that read Hibernate settings; each called method submits its own Action,
     * so this method itself runs nothing against the database.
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
     * Groups the checks that read JDBC driver properties captured by DatabaseMetadataContext; both
     * return without submitting anything when no DatabaseInfo was captured.
     */
    private void scanDriverProperties() {
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * The three logging checks are independent, so a configuration can produce none, one, two or
     * all three events in one run.
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                JdbcServices jdbcServices = serviceRegistry.getService( JdbcServices.class );
                // Console output and multi-line formatting are read from Hibernate's statement
                // logger, while SQL comments come from the session factory options.
                SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();

                if (sqlStatementLogger.isLogToStdout()) {
                    sender.send(new ConsoleStatementLoggingEvent());
                }
                if (sqlStatementLogger.isFormat()) {
                    sender.send(new MultiLineStatementLoggingEvent());
                }
                if( getSessionFactory().getSessionFactoryOptions().isCommentsEnabled() ) {
                    sender.send(new SqlCommentStatementLoggingEvent());
                }
            }
        });
    }

    /**
     * Reads the effective JDBC batch size from the batch builder and, depending on it, reports
     * disabled batching or missing ordering and versioned-data options. It then checks,
     * independently of the batch size, whether the driver rewrites batches into multi-row inserts.
     */
    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
                // The size is read from a field named size by reflection and unboxed; the cast
                // requires that field to hold an Integer.
                int jdbcBatchSize = (Integer) ReflectionUtils.getFieldValue(batchBuilder, "size");
                // Zero and one both count as batching being off, so for example a size of 1 sends
                // only JdbcBatchSizeEvent and skips the ordering and versioned-data checks below.
                if (jdbcBatchSize <= 1) {
                    sender.send(new JdbcBatchSizeEvent());
                } else {
                    if (!getSessionFactory().getSessionFactoryOptions().isOrderInsertsEnabled()) {
                        sender.send(new JdbcBatchOrderInsertsEvent());
                    }
                    if (!getSessionFactory().getSessionFactoryOptions().isOrderUpdatesEnabled()) {
                        sender.send(new JdbcBatchOrderUpdatesEvent());
                    }
                    // When versioned batching is off, the event without arguments is sent if the
                    // configured dialect allows it; otherwise a dialect that would allow it is
                    // looked for, and its class name is put into the event.
                    if (!getSessionFactory().getSessionFactoryOptions().isJdbcBatchVersionedData()) {
                        if (isDialectSupportingBatchVersionedEntities(dialect)) {
                            sender.send(new JdbcBatchVersionedEntitiesEvent());
                        } else {
                            // Returns a dialect only for the oracle database at major version 12
                            // or later; any other case yields null and no event.
                            Dialect dialectSupportingBatchVersionedEntities = getDialectSupportingBatchVersionedEntities();

                            if (dialectSupportingBatchVersionedEntities != null) {
                                if (isDialectSupportingBatchVersionedEntities(dialectSupportingBatchVersionedEntities)) {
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
                // This part runs whatever the batch size is, and only when database info was
                // captured during construction.
                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();

                    if (DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // Stored as a String by newInstance, either from the parsed connection URL
                        // or from String.valueOf on the driver's field, so the String cast matches
                        // what was put there.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("reWriteBatchedInserts");
                        // Absent means false, so a driver with no recorded value still gets the
                        // bulk insert event.
                        boolean reWriteBatchedInserts = false;

                        if (reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if (!reWriteBatchedInserts) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
                        }
                    } else if (DatabaseType.MYSQL.equals(databaseType)) {
                        // Only a Boolean TRUE counts as enabled; a missing key, or a value stored
                        // in another type such as the string true, leads to the event.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(
                                    databaseMetadataContext.databaseInfo.getDriverProperties().get("rewriteBatchedStatements")
                                );

                        if (!rewriteBatchedStatements) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
                        }
                    }
                }
            }
        });
    }

    /**
     * Compares the configured JDBC fetch size with the driver's default, read from a plain
     * Statement at construction, and reports whether to raise it or keep the default. It also
     * reports lazy loading outside transactions.
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                SessionFactoryOptions sessionFactoryOptions = getSessionFactory().getSessionFactoryOptions();

                Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // A positive default means the driver prefetches rows. For example, with a default
                // of 10, a configured size of 10 sends an INCREASE event carrying 10, a configured
                // size of 50 sends nothing, and no configured size sends an INCREASE event
                // carrying the default 10.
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

                // Independent of the fetch-size result; enabling initialization of lazy state
                // outside a transaction always sends the event.
                if (sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(
                            new TempSessionLazyLoadingEvent()
                    );
                }
            }
        });
    }

    /**
     * Reports schema generation set to create, drop or update, using the first of the three schema
     * properties that has a value.
     */
    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConfigurationPropertyValue configurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();

                if (configurationPropertyValue != null) {
                    String schemaGenerationAction = configurationPropertyValue.getValue();

                    // Substring matching covers compound values: create-drop matches on create,
                    // while validate or none match nothing and send no event.
                    if (schemaGenerationAction.contains("create") ||
                            schemaGenerationAction.contains("drop") ||
                            schemaGenerationAction.contains("update")
                    ) {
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

    /**
     * Reports PooledSequenceOptimizerEvent only when hibernate.id.new_generator_mappings is
     * present and does not parse as true. An absent property sends nothing, and false, or any text
     * other than true in any letter case, sends the event.
     */
    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The cast requires the property to be held as a String; the value is read from
                // the session factory properties, not from the options object.
                String useNewIdGeneratorMappingValue = (String) getSessionFactory().getProperties().get("hibernate.id.new_generator_mappings");

                if (useNewIdGeneratorMappingValue != null && !Boolean.valueOf(useNewIdGeneratorMappingValue)) {
                    sender.send(new PooledSequenceOptimizerEvent());
                }
            }
        });
    }

    /**
     * Returns the name and value of the first schema property that is set, checked in array order,
     * or null when none is set.
     */
    private ConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        String[] configurationProperties = new String[] {
                "hibernate.hbm2ddl.auto",
                "javax.persistence.schema-generation.database.action",
                "javax.persistence.schema-generation.scripts.action"
        };

        // The first non-null value wins even if a later property would match. For example,
        // hbm2ddl.auto set to validate hides a database action of create, so the caller sends no
        // event.
        for(String configurationProperty : configurationProperties) {
            String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);

            if(configurationPropertyValue != null) {

                return new ConfigurationPropertyValue(
                        configurationProperty,
                        configurationPropertyValue
                );
            }
        }

        return null;
    }

    /**
     * Sends DefaultQueryPlanCacheMaxSizeEvent only when the plan cache size property is absent;
     * any explicit value, whatever it is, suppresses the event, and the constant passed is handed
     * to the event as is.
     */
    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
                    sender.send(
                            new DefaultQueryPlanCacheMaxSizeEvent(2048)
                    );
                }
            }
        });
    }

    /**
     * Checks the Envers audit strategy by reflection, and reports a DefaultAuditStrategyEvent when
     * the active strategy is not ValidityAuditStrategy or one of its subclasses.
     */
    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Loading the service class by name keeps this check working when Envers is absent
                // from the classpath: the result is null and the check ends.
                Class<org.hibernate.service.Service> enversServiceClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.boot.internal.EnversService");

                if(enversServiceClass != null) {
                    // A null service means Envers is on the classpath but not registered with this
                    // session factory.
                    Service enversService = getSessionFactory().getServiceRegistry().getService(enversServiceClass);

                    if(enversService != null) {
                        // isEnabled and getAuditStrategy are called by name because the Envers
                        // types are not compiled against here.
                        Boolean enversEnabled = (Boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");

                        if (enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.ValidityAuditStrategy");
                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();

                            // isAssignableFrom lets subclasses of the validity strategy pass, so
                            // only other strategies are reported, with their class name and the
                            // validity strategy's name.
                            if (!validityAuditStrategyClass.isAssignableFrom(currentAuditStrategyClass)) {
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
     * Picks a dialect that allows batching of versioned entities for the detected database. Only a
     * database named oracle, in any letter case, is handled: major version 12 or later gives
     * Oracle12cDialect, and version 11, for example, gives null.
     */
    private Dialect getDialectSupportingBatchVersionedEntities() {
        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();

        if (dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();

            if ("oracle".equalsIgnoreCase(databaseName)) {
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ? new Oracle12cDialect() : null;
            } else {
                // Any other database name is logged as an error and null is returned, so the
                // caller sends no versioned-batching event.
                LogUtils.LOGGER.error(
                    "The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. " +
                    "This might indicate a bug in this framework!"
                );
            }
        }

        return null;
    }

    /**
     * Reads the hibernate.jdbc.batch_versioned_data default that the dialect declares. An absent
     * property or exactly the text true counts as support; false, or TRUE in upper case, counts as
     * no support because the comparison is case-sensitive.
     */
    private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
        String supportsBatchVersionEntities =
                dialect.getDefaultProperties().getProperty("hibernate.jdbc.batch_versioned_data");

        return
                supportsBatchVersionEntities == null ||
                Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
    }

    /**
     * Works out whether the driver's statement cache is enabled and how large it is, starting from
     * enabled with a size of 256. It sends JdbcStatementCacheSizeEvent when the cache is disabled
     * or smaller than 256. The null check runs before the action is submitted, so no action is
     * queued without database info.
     */
    private void scanStatementCachingProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;

                    // PostgreSQL only overrides the size, from a String value, and the cache stays
                    // enabled. For example, preparedStatementCacheQueries of 128 leads to an event
                    // with size 128.
                    if (DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("preparedStatementCacheQueries");

                        if (preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if (DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // For MySQL the cache counts as enabled only when cachePrepStmts is a
                        // Boolean TRUE, so a missing key reports a disabled cache even if the size
                        // is large.
                        statementCacheEnabled = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("cachePrepStmts")
                        );
                        // The Integer cast matches values stored as the objects returned by the
                        // driver getters in newInstance.
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("prepStmtCacheSize");

                        if (prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // Oracle is handled like MySQL but under the keys implicitCachingEnabled
                        // and implicitStatementCacheSize, which newInstance fills from the
                        // connection's getters.
                        statementCacheEnabled = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("implicitCachingEnabled")
                        );
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("implicitStatementCacheSize");

                        if (prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // SQL Server values come from the driver's active connection Properties as
                        // strings, so the cache is enabled only when disableStatementPooling is
                        // exactly the text false; a missing key counts as disabled.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("disableStatementPooling")
                        );
                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties()
                                .get("statementPoolingCacheSize");

                        if (statementPoolingCacheSize != null) {
                            // Integer.parseInt throws NumberFormatException on a non-numeric
                            // value, and the catch in this action does not cover that.
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // Database types not handled above keep the defaults, enabled and 256, so they
                    // never trigger this event. A size of exactly 256 also passes.
                    if (!statementCacheEnabled || statementCacheSize < 256) {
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
     * SQL Server only: sends SqlServerSendStringParametersAsUnicodeEvent unless
     * sendStringParametersAsUnicode is exactly the text false. A missing key therefore sends the
     * event.
     */
    private void scanBasicProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties()
                                        .get("sendStringParametersAsUnicode")
                        );

                        if (!sendStringParametersAsUnicodeDisabled) {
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
     * Returns a fixed constant; nothing in this class derives or checks it.
     */
    @Override
    public final int getSignature() {
        return -173352958;
    }

    /**
     * <code>DatabaseMetadataContext</code> - Database metadata holder
     */
    final static class DatabaseMetadataContext {

        /**
         * Null when metadata could not be read; outer-class checks read this private field
         * directly, which the nested-class access rules allow.
         */
        private final DatabaseInfo databaseInfo;

        /**
         * Created lazily on first request and then reused; stays null while databaseInfo is null.
         */
        private DialectResolutionInfoSource dialectResolutionInfoSource;

        /**
         * Cached after the first call so the dialect and batching checks share one instance built
         * from the same DatabaseInfo.
         */
        private DialectResolutionInfo dialectResolutionInfo;

        /**
         * Default fetch size of a plain Statement on the captured connection; null when it could
         * not be read.
         */
        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(
                DatabaseInfo databaseInfo,
                Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        /**
         * Builds the source from databaseInfo only once; with no databaseInfo it returns null on
         * every call.
         */
        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            if(dialectResolutionInfoSource == null && databaseInfo != null) {
                dialectResolutionInfoSource =
                        new BasicDialectResolutionInfoSource(
                                databaseInfo
                        );
            }

            return dialectResolutionInfoSource;
        }

        DialectResolutionInfo getDialectResolutionInfo() {
            // The databaseInfo null check guarantees that getDialectResolutionInfoSource returns a
            // non-null source here, so the call below cannot hit a null source.
            if(dialectResolutionInfo == null && databaseInfo != null) {
                dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
            }

            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Opens a temporary session, runs one JDBC Work on its connection to collect DatabaseInfo,
         * vendor driver settings and the default fetch size, then closes the session. Any failure
         * is logged and a context with the values gathered so far is returned, never null.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            // The anonymous Work cannot assign local variables of this method, so these holders
            // carry results out of the callback.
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
                                    DatabaseMetaData databaseMetaData = connection.getMetaData();
                                    // Stored immediately below, before any driver-specific
                                    // reflection, so a later failure in the probing still leaves
                                    // the basic database info in the context.
                                    DatabaseInfo databaseInfo = getDatabaseInfo(databaseMetaData);

                                    databaseInfoAtomicReference.set(databaseInfo);

                                    // Each driver branch loads the vendor classes by name, so a
                                    // missing driver class simply skips the probe for that
                                    // database.
                                    if (DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                                        Class<? extends Connection> connectionClass =
                                                ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                                        Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");

                                        if (connectionClass != null && driverClass != null) {
                                            // unwrap reaches the driver's own connection through a
                                            // pooled or proxied one, which the reflective calls
                                            // below need.
                                            Connection dbConnection = connection.unwrap(connectionClass);
                                            String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");

                                            if (url != null) {
                                                // parseURL is called on the driver class to turn the
                                                // connection URL into properties, whose values are
                                                // Strings, matching the String casts in the checks.
                                                Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(
                                                        driverClass, "parseURL", url, new Properties()
                                                );

                                                if (driverProperties != null) {
                                                    // The double cast lets Properties, a Map of Object
                                                    // to Object, be added to the driver property map
                                                    // without a generics error.
                                                    databaseInfo.getDriverProperties().putAll(
                                                            (Map<? extends String, ? extends Object>) (Map) driverProperties
                                                    );
                                                }
                                            }

                                            Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");

                                            if (queryExecutor != null) {
                                                // Read from the query executor's field rather than
                                                // the URL, so the value in effect on the connection
                                                // overrides what the URL said under the same key.
                                                Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");

                                                if (reWriteBatchedInserts != null) {
                                                    databaseInfo.getDriverProperties().put(
                                                            "reWriteBatchedInserts",
                                                            String.valueOf(reWriteBatchedInserts)
                                                    );
                                                }
                                            }
                                        }
                                    } else if (DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                                        // The newer MySQL connection class exposes a property set,
                                        // and each runtime property's value is stored as returned,
                                        // which the Boolean and Integer checks later compare
                                        // against.
                                        Class<? extends Connection> connectionClass =
                                                ReflectionUtils.getClassOrNull("com.mysql.cj.jdbc.JdbcConnection");

                                        if (connectionClass != null) {
                                            Connection dbConnection = connection.unwrap(connectionClass);
                                            Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");

                                            if (propertySet != null) {
                                                Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(
                                                        propertySet, "getBooleanProperty", String.class
                                                );

                                                if(getBooleanPropertyMethod != null) {
                                                    Object runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "cachePrepStmts");

                                                    if (runtimeProperty != null) {
                                                        databaseInfo.getDriverProperties().put(
                                                                "cachePrepStmts",
                                                                ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                        );
                                                    }

                                                    runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "prepStmtCacheSize");

                                                    if (runtimeProperty != null) {
                                                        databaseInfo.getDriverProperties().put(
                                                                "prepStmtCacheSize",
                                                                ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                        );
                                                    }

                                                    runtimeProperty = ReflectionUtils.invokeMethod(propertySet, getBooleanPropertyMethod, "rewriteBatchedStatements");

                                                    if (runtimeProperty != null) {
                                                        databaseInfo.getDriverProperties().put(
                                                                "rewriteBatchedStatements",
                                                                ReflectionUtils.invokeGetter(runtimeProperty, "value")
                                                        );
                                                    }
                                                }
                                            }
                                        } else {
                                            // The older MySQL driver exposes plain getters
                                            // instead; values are stored under the same keys as
                                            // the newer branch so the checks need not tell the
                                            // drivers apart.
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
                                    } else if (DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                                        // Oracle values are stored under the
                                        // implicitCachingEnabled and implicitStatementCacheSize
                                        // keys, the latter read from the statementCacheSize
                                        // getter.
                                        Class<? extends Connection> connectionClass =
                                                ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");

                                        if (connectionClass != null) {
                                            Connection dbConnection = connection.unwrap(connectionClass);
                                            Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(dbConnection, "implicitCachingEnabled");

                                            if (implicitCachingEnabled != null) {
                                                databaseInfo.getDriverProperties().put("implicitCachingEnabled", implicitCachingEnabled);
                                            }

                                            Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "statementCacheSize");

                                            if (implicitStatementCacheSize != null) {
                                                databaseInfo.getDriverProperties().put("implicitStatementCacheSize", implicitStatementCacheSize);
                                            }
                                        }
                                    } else if (DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
                                        Class<? extends Connection> connectionClass =
                                                ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");

                                        if (connectionClass != null) {
                                            Connection dbConnection = connection.unwrap(connectionClass);
                                            // The SQL Server driver's active connection properties
                                            // are copied as a whole, so their String values reach
                                            // the checks as text.
                                            Properties activeConnectionProperties =
                                                    (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");

                                            if (activeConnectionProperties != null) {
                                                databaseInfo.getDriverProperties().putAll(
                                                        (Map<? extends String, ? extends Object>) (Map) activeConnectionProperties
                                                );
                                            }
                                        }
                                    }
                                } catch (SQLException e) {
                                    // SQLException from metadata access, unwrap or other JDBC
                                    // calls ends the probing here, but the fetch-size step below
                                    // still runs.
                                    LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                                }

                                //Execute outside the `databaseMetaData` block
                                Statement statement = null;

                                try {
                                    statement = connection.createStatement();
                                    // A freshly created Statement reports the driver's default
                                    // fetch size, which the fetching check compares with the
                                    // configured one.
                                    jdbcFetchSizeHolder.set(statement.getFetchSize());
                                } catch (SQLException e) {
                                    LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                                } finally {
                                    // Closing in finally releases the statement even when
                                    // getFetchSize fails; a failing close is ignored so it cannot
                                    // hide the fetch size already recorded.
                                    try {
                                        if(statement != null) {
                                            statement.close();
                                        }
                                    } catch (SQLException ignore) {
                                        // ignore
                                    }
                                }
                            }
                        }
                );
            } catch (Exception e) {
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            } finally {
                // The session is closed whatever happened, and errors from closing are ignored so
                // the context is still returned.
                if (temporarySession != null) {
                    try {
                        temporarySession.close();
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
            }

            // Either value may be null here; each check tests for null before using it.
            return new DatabaseMetadataContext(
                    databaseInfoAtomicReference.get(),
                    jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Feeds the captured DatabaseInfo to Hibernate's dialect resolution; each call creates a new
     * info object, which DatabaseMetadataContext caches.
     */
    private final static class BasicDialectResolutionInfoSource implements DialectResolutionInfoSource {

        private final DatabaseInfo databaseInfo;

        private BasicDialectResolutionInfoSource(DatabaseInfo databaseInfo) {
            this.databaseInfo = databaseInfo;
        }

        @Override
        public DialectResolutionInfo getDialectResolutionInfo() {
            // Only the names and version numbers are passed on, which are the six values dialect
            // resolution reads.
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
     * The getters inherited from DatabaseInfo satisfy the DialectResolutionInfo methods, which is
     * why this class declares no methods of its own.
     */
    private final static class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {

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
     * <code>ConfigurationPropertyValue</code> - Configuration property name and value holder
     */
    private static class ConfigurationPropertyValue {

        private final String name;

        private final String value;

        ConfigurationPropertyValue(
                String name,
                String value) {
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
     * Builds DatabaseInfo from JDBC metadata with each read guarded on its own, so one failing
     * call leaves only that value at its default, null or 0, while the others are still read.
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
        // These two are not wrapped because DatabaseMetaData declares the driver version methods
        // without SQLException.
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
