/*
 * Inspects a built Hibernate session factory and its JDBC driver settings, and reports what it
 * finds by sending events. The constructor captures the session factory options and the service
 * registry. Through DatabaseMetadataContext it also opens one temporary session to read database
 * metadata, driver properties and the default Statement fetch size. scan() then hands one Action
 * per check to the inherited executor in a fixed order, and each Action reads the captured state
 * and calls sender.send for every condition it finds. Driver-level checks are scheduled only when
 * database metadata was read, and dialect comparisons resolve a suggested Dialect from that
 * metadata through Hibernate's DialectFactory.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatch7785975407Event;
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
import org.hibernate.cfg.AvailableSettings;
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

public final class Hibernate63ConfigurationScanner extends AbstractHibernateScanner {

    /**
     * Options of the scanned session factory, read by the transaction, logging, batching, fetching
     * and query checks.
     */
    private final SessionFactoryOptions sessionFactoryOptions;
    /**
     * Registry used to look up Hibernate services such as the connection provider, dialect factory
     * and batch builder when each Action runs, not at construction.
     */
    private final ServiceRegistryImplementor serviceRegistry;
    /**
     * Metadata read once at construction. Its databaseInfo may be null when reading failed; then
     * the driver checks are not scheduled and the dialect checks find nothing.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    /**
     * super(context) must run first because the session factory comes from the inherited
     * getSessionFactory(). Building the metadata context opens a temporary session, so
     * construction needs a database connection, though a failure there is only logged.
     */
    public Hibernate63ConfigurationScanner(ConfigContext context) {
        super(context);
        SessionFactoryImplementor sessionFactory = getSessionFactory();
        this.sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
        this.serviceRegistry = sessionFactory.getServiceRegistry();
        this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
    }

    /**
     * Schedules the checks in this order: connection provider, dialect, transaction, configuration
     * properties, then driver properties. Each helper only submits Actions, so the findings come
     * from sender calls made when the executor runs them.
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
     * Sends Connection5390468036Event for the driver-manager provider and nothing for the
     * datasource, multi-tenant datasource and user-supplied providers. Any other provider type
     * sends Connection9903031104Event unless it is an instance of the class looked up by name. A
     * null provider yields no event.
     */
    private void scanConnectionProvider() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
                if(connectionProvider != null) {
                    if(connectionProvider instanceof DriverManagerConnectionProviderImpl) {
                        sender.send(new Connection5390468036Event());
                    } else if(
                        !(connectionProvider instanceof DatasourceConnectionProviderImpl) &&
                        !(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) &&
                        !(connectionProvider instanceof UserSuppliedConnectionProviderImpl)) {
                        // The lookup result is null-checked, so when that class cannot be loaded
                        // the provider is simply reported.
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

    /**
     * Compares the configured dialect (the inherited dialect field) with the one Hibernate would
     * pick from the live metadata. Class equality is exact, so a subclass of the suggested dialect
     * still counts as different. The event is sent only when resolution info also exists.
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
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
     * Returns null when no metadata was read, and also when Hibernate cannot build a dialect, in
     * which case it logs a warning.
     */
    private Dialect getSuggestedDialect() {
        DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();
        if(dialectResolutionInfoSource != null) {
            try {
                ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
                DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
                // Copies the settings so that removing the dialect key below leaves the
                // configuration service's own map untouched.
                Map settings = new HashMap<>(configurationService.getSettings());
                // Without the explicit dialect setting, buildDialect has to resolve a dialect from
                // the metadata source instead of returning the configured one.
                settings.remove(AvailableSettings.DIALECT);
                return dialectFactory.buildDialect(settings, dialectResolutionInfoSource);
            } catch (HibernateException e) {
                LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
                return null;
            }
        }
        return null;
    }

    /**
     * Sends Connection1641560279Event when connections are released after every statement. Sends
     * Connection9071557016Event for a non-JTA coordinator whose connection provider is not
     * declared to disable auto-commit. Both can fire in the same run.
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(TransactionCoordinatorBuilder.class);
                boolean isJta = transactionCoordinatorBuilder.isJta();

                if(ConnectionReleaseMode.AFTER_STATEMENT == sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()) {
                    sender.send(new Connection1641560279Event());
                }

                if(!isJta && !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit()) {
                    sender.send(new Connection9071557016Event());
                }
            }
        });
    }

    /**
     * Each call below submits its own Action, and none of them uses another's result.
     */
    private void scanConfigurationProperties() {

        scanLoggingProperties();

        scanBatchingProperties();

        scanFetchingProperties();

        scanSchemaGenerationProperties();

        scanQueryProperties();

        scanEnversProperties();
    }

    /**
     * Both driver checks submit nothing when databaseInfo is null.
     */
    private void scanDriverProperties() {
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * Reads the SQL statement logger Hibernate built from the settings. Logging to stdout,
     * formatted SQL and SQL comments each send their own event, so all three can fire together.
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
                    sender.send(new Logging2720157041Event());
                }
                if(sessionFactoryOptions.isCommentsEnabled()) {
                    sender.send(new Logging8303339181Event());
                }
            }
        });
    }

    /**
     * Has two independent parts. Hibernate batching settings are inspected only when the
     * BatchBuilder is a BatchBuilderImpl; driver rewrite flags are inspected only when metadata
     * was read.
     */
    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
                if(batchBuilder instanceof BatchBuilderImpl) {
                    BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;
                    // A batch size of 0 or 1 means no batching, so only JdbcBatchSizeEvent is sent
                    // and the ordering and versioned-data checks are skipped. A size of 30, for
                    // example, skips this event and runs those checks instead.
                    if(batchBuilderImpl.getJdbcBatchSize() <= 1) {
                        sender.send(new JdbcBatchSizeEvent());
                    } else {
                        if (!sessionFactoryOptions.isOrderInsertsEnabled()) {
                            sender.send(new JdbcBatchOrderInsertsEvent());
                        }
                        if (!sessionFactoryOptions.isOrderUpdatesEnabled()) {
                            sender.send(new JdbcBatchOrderUpdatesEvent());
                        }
                        // With versioned-data batching off, the event is sent when the active
                        // dialect supports it. Failing that, it is sent when a dialect built from
                        // the metadata supports it, which happens only for Oracle 12 or later.
                        if (!sessionFactoryOptions.isJdbcBatchVersionedData()) {
                            if (isDialectSupportingBatchVersionedEntities(dialect)) {
                                sender.send(new JdbcBatch7785975407Event());
                            } else {
                                Dialect dialectSupportingBatchVersionedEntities = getDialectSupportingBatchVersionedEntities();
                                if (dialectSupportingBatchVersionedEntities != null && isDialectSupportingBatchVersionedEntities(dialectSupportingBatchVersionedEntities)) {
                                    sender.send(new JdbcBatch7785975407Event());
                                }
                            }
                        }
                    }
                }

                if(databaseMetadataContext.databaseInfo != null) {
                    DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // The value is read as a String, as newInstance stores it, and
                        // parseBoolean ignores case. "true" or "TRUE" sends nothing, while "false"
                        // or an absent key sends JdbcBatch243537492Event.
                        String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("reWriteBatchedInserts");
                        boolean reWriteBatchedInserts = false;
                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }
                        if(!reWriteBatchedInserts) {
                            sender.send(new JdbcBatch243537492Event());
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseType)) {
                        // For MySQL only a Boolean TRUE value counts, so an absent key, or even
                        // the String "true", sends the same event. Database types other than these
                        // two are not checked here.
                        boolean rewriteBatchedStatements = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("rewriteBatchedStatements"));
                        if(!rewriteBatchedStatements) {
                            sender.send(new JdbcBatch243537492Event());
                        }
                    }
                }
            }
        });
    }

    /**
     * Compares the configured fetch size with the default fetch size of a fresh Statement,
     * captured in newInstance.
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
                Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // With a positive default of 10, a configured size of 10 or lower, or no
                // configured size at all, sends Fetch2162256056Event, while 50 does not. With no
                // positive default (null or 0), any configured size sends it.
                if (defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
                    if (jdbcFetchSizeConfigurationProperty != null) {
                        if(jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
                            sender.send(new Fetch2162256056Event());
                        }
                    } else {
                        sender.send(new Fetch2162256056Event());
                    }
                } else if(jdbcFetchSizeConfigurationProperty != null) {
                    sender.send(new Fetch2162256056Event());
                }

                if(sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
                    sender.send(new Fetch8467734827Event());
                }
            }
        });
    }

    /**
     * Sends at most one SchemaGenerationEvent, carrying the property name and raw value of the
     * first schema-generation setting found.
     */
    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();
                if (schemaGenerationConfigurationPropertyValue != null) {
                    SchemaGenerationEvent event = null;
                    // Only the drop, create, create-only, create-drop and update actions build an
                    // event. Any other interpreted action leaves event null, and nothing is sent.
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
                    }
                    if (event != null) {
                        sender.send(event);
                    }
                }
            }
        });
    }

    /**
     * Runs four independent query checks, each able to send its own event.
     */
    private void scanQueryProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {

                // instanceof also matches subclasses of these three dialects. For them, any
                // criteria value handling other than BIND sends Query1277017085Event.
                if(dialect instanceof OracleDialect || dialect instanceof SQLServerDialect || dialect instanceof DB2Dialect) {
                    ValueHandlingMode valueHandlingMode = sessionFactoryOptions.getCriteriaValueHandlingMode();
                    if (valueHandlingMode != ValueHandlingMode.BIND) {
                        sender.send(new Query1277017085Event());
                    }
                }

                if(!sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
                    sender.send(new Query2468924130Event());
                }

                if(!sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
                    sender.send(new Query7786258879Event());
                }

                // Checks only whether the key appears among the session factory properties, so an
                // explicit value of any size suppresses Query3924404891Event.
                if( getSessionFactory().getProperties().get(AvailableSettings.QUERY_PLAN_CACHE_MAX_SIZE) == null) {
                    sender.send(new Query3924404891Event());
                }
            }
        });
    }

    /**
     * Works without a compile-time dependency on the auditing module. The service class, its
     * isEnabled and getAuditStrategy methods, and the strategy class are all reached by
     * reflection.
     */
    private void scanEnversProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.boot.internal.EnversService");
                if(enversServiceClass != null) {
                    Service enversService = getSessionFactory().getServiceRegistry().getService(enversServiceClass);
                    if(enversService != null) {
                        // The reflective result is unboxed, and the strategy is inspected only
                        // when auditing is enabled.
                        boolean enversEnabled = (Boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");
                        if(enversEnabled) {
                            Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
                            Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.internal.ValidityAuditStrategy");
                            Class<?> currentAuditStrategyClass = auditStrategy.getClass();
                            // An audit strategy that is neither the validity strategy nor a
                            // subclass of it sends Envers1668896576Event. A disabled service, an
                            // unregistered service or a class that cannot be loaded sends nothing.
                            if(!validityAuditStrategyClass.isAssignableFrom(currentAuditStrategyClass)) {
                                sender.send(new Envers1668896576Event());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks keys in array order and returns the first non-null value, so with both
     * hibernate.hbm2ddl.auto and a jakarta key set, the hbm2ddl value wins. Returns null when none
     * is set. Values are cast to String.
     */
    private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        final String[] configurationProperties = new String[]{
            "hibernate.hbm2ddl.auto",
            "javax.persistence.schema-generation.database.action",
            "javax.persistence.schema-generation.scripts.action",
            "jakarta.persistence.schema-generation.database.action",
            "jakarta.persistence.schema-generation.scripts.action"
        };
        for(String configurationProperty : configurationProperties) {
            String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);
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
     * Builds a dialect only for a database named oracle, in any letter case, at major version 12
     * or later. For example, 19 gives an OracleDialect for version 19 and 11 gives null. Any other
     * name logs an error and returns null.
     */
    private Dialect getDialectSupportingBatchVersionedEntities() {
        DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
        if(dialectResolutionInfo != null) {
            String databaseName = dialectResolutionInfo.getDatabaseName();
            if("oracle".equalsIgnoreCase(databaseName)) {
                return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ?
                        new OracleDialect(DatabaseVersion.make(dialectResolutionInfo.getDatabaseMajorVersion())) : null;
            } else {
                LogUtils.LOGGER.error("The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. This might indicate a bug in this framework!");
            }
        }
        return null;
    }

    /**
     * Reads the dialect's default for the batch-versioned-data setting. An absent value counts as
     * support, as does exactly "true". Because the comparison is case-sensitive, both "false" and
     * "TRUE" count as no support.
     */
    private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
        String supportsBatchVersionEntities = dialect.getDefaultProperties().getProperty(
                AvailableSettings.BATCH_VERSIONED_DATA
        );
        return supportsBatchVersionEntities == null || Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
    }

    /**
     * Starts from caching on with a size of 256 and overrides both from the driver properties for
     * each database type. Sends JdbcCache8914970511Event when caching is off or the size is below
     * 256; unlisted database types keep the defaults and send nothing.
     */
    private void scanStatementCachingProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;

                    // PostgreSQL keeps caching on and takes the size from the String
                    // preparedStatementCacheQueries. "128" gives 128 and an event, while "256"
                    // gives none.
                    if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // MySQL, and Oracle below, count caching as enabled only for a Boolean
                        // TRUE, so an absent flag means disabled and an event. Their sizes are
                        // read as Integer values.
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts"));
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled"));
                        Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");
                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // SQL Server counts caching as enabled only when disableStatementPooling
                        // is exactly the string "false". With the key absent, caching counts as
                        // off and the event is sent whatever the size.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling"));
                        String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");
                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }
                    if((!statementCacheEnabled || statementCacheSize < 256)) {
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
                    if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
                        // JdbcEncoding475515599Event is sent unless sendStringParametersAsUnicode
                        // is exactly the string "false", so an absent key and "true" both send it.
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode"));
                        if(!sendStringParametersAsUnicodeDisabled) {
                            sender.send(new JdbcEncoding475515599Event());
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds what newInstance read from the database. The two resolution fields are filled lazily
     * on first request and reused afterwards; the other two fields never change.
     */
    final static class DatabaseMetadataContext {
        private final DatabaseInfo databaseInfo;
        /**
         * Null until first requested, and stays null while databaseInfo is null.
         */
        private DialectResolutionInfoSource dialectResolutionInfoSource;
        private DialectResolutionInfo dialectResolutionInfo;
        /**
         * Default fetch size of a fresh Statement, or null when it could not be read.
         */
        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(
                DatabaseInfo databaseInfo,
                Integer jdbcFetchSize) {
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        /**
         * Builds the source only when metadata exists; otherwise it returns null on every call.
         */
        DialectResolutionInfoSource getDialectResolutionInfoSource() {
            if(dialectResolutionInfoSource == null) {
                if(databaseInfo != null) {
                    dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(databaseInfo);
                }
            }
            return dialectResolutionInfoSource;
        }

        /**
         * The databaseInfo check guarantees that the source above is non-null. The source creates
         * a new info object on each call, so caching here keeps a single instance.
         */
        DialectResolutionInfo getDialectResolutionInfo() {
            if(dialectResolutionInfo == null) {
                if(databaseInfo != null) {
                    dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
                }
            }
            return dialectResolutionInfo;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Opens a temporary session and, inside doWork, reads metadata, adds driver properties for
         * each database type and reads the default fetch size. Failures are logged, never thrown,
         * and the context is built from whatever was captured, so either value may be null.
         */
        static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
            // The holders carry values out of the lambda, whose captured locals must be
            // effectively final.
            AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();

            // try-with-resources closes the temporary session even when doWork fails.
            try (SessionImplementor session = sessionFactory.openTemporarySession()) {
                session.doWork(connection -> {
                    try {
                        DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                        databaseInfoAtomicReference.set(databaseInfo);
                        // Each branch unwraps the connection to the vendor's connection class,
                        // found by name. It then copies selected settings into
                        // getDriverProperties() under the keys that the batching, caching and
                        // encoding checks read.
                        if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                            Class<? extends Connection> connectionClass =
                                ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                            Class driverClass =
                                ReflectionUtils.getClassOrNull("org.postgresql.Driver");
                            if(connectionClass != null && driverClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);

                                // The URL is parsed with the driver's static parseURL against
                                // empty defaults, and every parsed property is merged in.
                                String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
                                if(url != null) {
                                    Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(driverClass, "parseURL", url, new Properties());
                                    if(driverProperties != null) {
                                        databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
                                    }
                                }

                                // Written after the URL properties, so the live executor's
                                // reWriteBatchedInserts replaces any URL value. It is stored as a
                                // String because scanBatchingProperties casts it to String.
                                Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
                                if(queryExecutor != null) {
                                    Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
                                    if(reWriteBatchedInserts != null) {
                                        databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
                                    }
                                }
                            }
                        } else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
                            Class<? extends Connection> connectionClass =
                                ReflectionUtils.getClassOrNull("com.mysql.cj.jdbc.JdbcConnection");
                            // Tries the newer driver's connection class first, reading each
                            // setting from its property set through getBooleanProperty and then
                            // the property's value getter.
                            if(connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");
                                if(propertySet != null) {
                                    Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(propertySet, "getBooleanProperty", String.class);
                                    if(getBooleanPropertyMethod != null) {
                                        Object runtimeProperty = ReflectionUtils.invokeMethod(
                                            propertySet,
                                            getBooleanPropertyMethod,
                                            "cachePrepStmts"
                                        );
                                        if(runtimeProperty != null) {
                                            databaseInfo.getDriverProperties().put("cachePrepStmts", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                        }

                                        runtimeProperty = ReflectionUtils.invokeMethod(
                                            propertySet,
                                            getBooleanPropertyMethod,
                                            "prepStmtCacheSize"
                                        );
                                        if(runtimeProperty != null) {
                                            databaseInfo.getDriverProperties().put("prepStmtCacheSize", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                        }

                                        runtimeProperty = ReflectionUtils.invokeMethod(
                                            propertySet,
                                            getBooleanPropertyMethod,
                                            "rewriteBatchedStatements"
                                        );
                                        if(runtimeProperty != null) {
                                            databaseInfo.getDriverProperties().put("rewriteBatchedStatements", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
                                        }
                                    }
                                }
                            } else {
                                // Falls back to the older driver class, reading the same three
                                // settings through plain getters and storing them under the same
                                // keys.
                                connectionClass =
                                    ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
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
                            }
                        } else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                            Class<? extends Connection> connectionClass =
                                ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");
                            if(connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);

                                Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(dbConnection, "implicitCachingEnabled");
                                if(implicitCachingEnabled != null) {
                                    databaseInfo.getDriverProperties().put("implicitCachingEnabled", implicitCachingEnabled);
                                }

                                // The statementCacheSize getter's value is stored under
                                // implicitStatementCacheSize, the key that
                                // scanStatementCachingProperties reads for Oracle.
                                Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "statementCacheSize");
                                if(implicitStatementCacheSize != null) {
                                    databaseInfo.getDriverProperties().put("implicitStatementCacheSize", implicitStatementCacheSize);
                                }
                            }
                        } else if(DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
                            Class<? extends Connection> connectionClass =
                                ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
                            if(connectionClass != null) {
                                Connection dbConnection = connection.unwrap(connectionClass);
                                // Copies every active connection property, including the ones the
                                // caching and encoding checks read as Strings.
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
                    // Runs whether or not the metadata block succeeded, so the fetch size can be
                    // captured even when the driver details could not.
                    Statement statement = null;
                    try {
                        statement = connection.createStatement();
                        // A newly created Statement reports the driver's default fetch size, since
                        // nothing has set it yet.
                        jdbcFetchSizeHolder.set(statement.getFetchSize());
                    } catch (SQLException e) {
                        LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
                    } finally {
                        try {
                            if(statement != null) {
                                statement.close();
                            }
                        } catch (SQLException ignore) {
                        }
                    }
                });
            } catch (Exception e) {
                // Reached when the session or connection cannot be obtained, or when an unchecked
                // error escapes doWork. Values captured before the failure are kept.
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            }

            return new DatabaseMetadataContext(
                    databaseInfoAtomicReference.get(),
                    jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Adapts the captured metadata to Hibernate's resolution interface, so DialectFactory can pick
     * a dialect without a live connection. Each call returns a new info object.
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
     * Declares no members of its own, so DialectResolutionInfo is met by what it inherits from
     * DatabaseInfo.
     */
    private static final class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {

        private BasicDialectResolutionInfo(String databaseName, String databaseVersion, int databaseMajorVersion, int databaseMinorVersion, String driverName, int driverMajorVersion, int driverMinorVersion, String sqlKeywords) {
            super(databaseName, databaseVersion, databaseMajorVersion, databaseMinorVersion, driverName, driverMajorVersion, driverMinorVersion, sqlKeywords);
        }
    }

    /**
     * Immutable name and raw value of one configuration property.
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

            // Names beginning with jakarta.persistence are interpreted as JPA settings. Every
            // other name, including the javax ones, goes through the hbm2ddl interpretation.
            this.schemaGenerationAction = name.startsWith("jakarta.persistence") ?
                org.hibernate.tool.schema.Action.interpretJpaSetting(value) :
                org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(value);
        }

        org.hibernate.tool.schema.Action getSchemaGenerationAction() {
            return schemaGenerationAction;
        }
    }

    /**
     * Reads each metadata item in its own try block. One SQLException leaves only that item at its
     * default (null, or 0 for versions) and logs a warning, while the other items are still read.
     */
    private static DatabaseInfo getDatabaseInfo(
            DatabaseMetaData databaseMetaData) {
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
        // These two JDBC methods declare no SQLException, so they need no guard.
        int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
        int driverMinorVersion = databaseMetaData.getDriverMinorVersion();

        try {
            sqlKeywords = databaseMetaData.getSQLKeywords();
        } catch (SQLException ignore) {
            LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getSQLKeywords. Some database checks will be disabled.");
        }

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
