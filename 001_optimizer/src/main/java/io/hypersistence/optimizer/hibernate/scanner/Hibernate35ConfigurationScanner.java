/*
 * Checks a Hibernate 3.5 session factory's settings and the JDBC connection behind it, and sends
 * an event for each setting the checks flag, such as a small batch size, SQL logged to stdout,
 * schema generation, or a detected dialect that differs from the configured one. The constructor
 * first builds a DatabaseMetadataContext by opening a temporary session once. From it the context
 * reads the dialect Hibernate would detect, the database type with its driver properties, and the
 * default statement fetch size. scan() then wraps each check in an Action handed to the inherited
 * executor, and each check reports through the inherited sender. The checks read the cached
 * context and never touch the database again.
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
import io.hypersistence.optimizer.hibernate.event.configuration.fetching.JdbcFetchSizeEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.identifier.PooledSequenceOptimizerEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.ConsoleStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.MultiLineStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.SqlCommentStatementLoggingEvent;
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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.ConnectionReleaseMode;
import org.hibernate.Session;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.DatasourceConnectionProvider;
import org.hibernate.connection.DriverManagerConnectionProvider;
import org.hibernate.connection.UserSuppliedConnectionProvider;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.resolver.DialectFactory;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.jdbc.Work;
import org.hibernate.jdbc.util.SQLStatementLogger;

/**
 * <code>Hibernate35ConfigurationScanner</code> - Hibernate 3.5 Configuration Scanner.<p>
 *
 */
public final class Hibernate35ConfigurationScanner extends AbstractHibernate35Scanner {
    /**
     * Built once in the constructor. Any of its fields may be null when that part of the probe
     * failed, and the checks below test for null before using them.
     */
    private final DatabaseMetadataContext databaseMetadataContext;

    public Hibernate35ConfigurationScanner(final ConfigContext context) {
        super(context);
        // Needs a usable session factory, because newInstance opens a temporary session here.
        // Failures inside newInstance are logged and give a context with null values instead of an
        // exception.
        this.databaseMetadataContext = DatabaseMetadataContext.newInstance(getSessionFactory());
    }

    /**
     * Queues checks in this order: connection provider, dialect, transaction release mode,
     * Hibernate configuration properties, then driver properties. Each queued Action only reads
     * settings and the shared metadata context, so no check uses another's result.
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
     * Sends DriverManagerConnectionProviderEvent for the driver-manager provider. For any other
     * provider that is neither DatasourceConnectionProvider nor UserSuppliedConnectionProvider, it
     * sends DataSourceConnectionProviderEvent with that provider's class name. Those two classes
     * and a null provider send nothing.
     */
    private void scanConnectionProvider() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final ConnectionProvider connectionProvider = getSessionFactory().getSettings()
                        .getConnectionProvider();

                if(connectionProvider != null) {
                    if(connectionProvider instanceof DriverManagerConnectionProvider) {
                        sender.send(new DriverManagerConnectionProviderEvent());
                    } else if (!(connectionProvider instanceof DatasourceConnectionProvider) &&
                            !(connectionProvider instanceof UserSuppliedConnectionProvider)) {
                        sender.send(new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName()));
                    }
                }
            }
        });
    }

    /**
     * Compares the configured dialect with the one DialectFactory resolved from the live
     * connection. An event is sent only when the classes differ and the suggested class is not a
     * superclass of the configured one. For example, if the configured class extends the suggested
     * class, isAssignableFrom returns true and nothing is sent. If the suggested class extends the
     * configured one, the event names both classes.
     */
    private void scanDialect() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Null when dialect resolution failed in newInstance, and the check is then
                // skipped.
                final Dialect suggestedDialect = databaseMetadataContext.getSuggestedDialect();

                if(suggestedDialect != null &&
                        !suggestedDialect.getClass().equals(dialect.getClass()) &&
                        !suggestedDialect.getClass().isAssignableFrom(dialect.getClass())) {
                    sender.send(new DialectVersionEvent(
                            dialect.getClass().getName(),
                            suggestedDialect.getClass().getName()
                    ));
                }
            }
        });
    }

    /**
     * Flags only the AFTER_STATEMENT release mode. The event's flag is true when a
     * TransactionManagerLookup is configured and false otherwise.
     */
    private void scanTransaction() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final ConnectionReleaseMode releaseMode = getSessionFactory().getSettings().getConnectionReleaseMode();

                if(ConnectionReleaseMode.AFTER_STATEMENT == releaseMode) {
                    sender.send(new ConnectionReleaseAfterStatementEvent(
                            getSessionFactory().getSettings().getTransactionManagerLookup() != null
                    ));
                }
            }
        });
    }

    /**
     * Each of these queues its own Action, and each Action reads only the session factory settings
     * or properties plus the metadata context.
     */
    private void scanConfigurationProperties() {
        scanLoggingProperties();
        scanBatchingProperties();
        scanFetchingProperties();
        scanSchemaGenerationProperties();
        scanIdentifierProperties();
    }

    /**
     * Both methods return without queuing anything when the database info could not be read.
     */
    private void scanDriverProperties() {
        scanStatementCachingProperties();
        scanBasicProperties();
    }

    /**
     * The three settings are tested separately, so one configuration can send zero to three
     * logging events.
     */
    private void scanLoggingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final SQLStatementLogger sqlStatementLogger = getSessionFactory().getSettings().getSqlStatementLogger();

                if(sqlStatementLogger.isLogToStdout()) {
                    sender.send(new ConsoleStatementLoggingEvent());
                }

                if(sqlStatementLogger.isFormatSql()) {
                    sender.send(new MultiLineStatementLoggingEvent());
                }

                if(getSessionFactory().getSettings().isCommentsEnabled()) {
                    sender.send(new SqlCommentStatementLoggingEvent());
                }
            }
        });
    }

    /**
     * A JDBC batch size of 1 or less sends only JdbcBatchSizeEvent and skips the ordering and
     * versioned-data checks. With a larger size, each disabled ordering flag sends its own event.
     * For example, with size 30, inserts ordered and updates not ordered, only
     * JdbcBatchOrderUpdatesEvent is sent.
     */
    private void scanBatchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (getSessionFactory().getSettings().getJdbcBatchSize() <= 1) {
                    sender.send(new JdbcBatchSizeEvent());
                } else {
                    if (!getSessionFactory().getSettings().isOrderInsertsEnabled()) {
                        sender.send(new JdbcBatchOrderInsertsEvent());
                    }

                    if (!getSessionFactory().getSettings().isOrderUpdatesEnabled()) {
                        sender.send(new JdbcBatchOrderUpdatesEvent());
                    }

                    // Batching of versioned data is only suggested when
                    // isDialectSupportingBatchVersionedEntities accepts the configured dialect.
                    if (!getSessionFactory().getSettings().isJdbcBatchVersionedData() &&
                            isDialectSupportingBatchVersionedEntities()) {
                        sender.send(new JdbcBatchVersionedEntitiesEvent());
                    }
                }

                // The rewrite-to-bulk-insert check runs whatever the batch size, but only when
                // newInstance could read the database info.
                if(databaseMetadataContext.databaseInfo != null) {
                    final DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
                    if(DatabaseType.POSTGRESQL.equals(databaseType)) {
                        // For POSTGRESQL the value is a String, because newInstance either copies
                        // it from the parsed URL properties or stores it with String.valueOf.
                        final String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo
                                .getDriverProperties().get("reWriteBatchedInserts");

                        // A missing value counts as false, so the event is also sent when the
                        // driver property was never found.
                        boolean reWriteBatchedInserts = false;

                        if(reWriteBatchedInsertsValue != null) {
                            reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
                        }

                        if(!reWriteBatchedInserts) {
                            sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
                        }
                    } else if (DatabaseType.MYSQL.equals(databaseType)) {
                        // For MYSQL, newInstance stores the getter's raw result, so here it is
                        // compared with Boolean.TRUE rather than parsed. An absent value sends the
                        // event.
                        final boolean rewriteBatchedStatements = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get("rewriteBatchedStatements")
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
     * When the driver's default fetch size is positive, a configured size no larger than that
     * default sends INCREASE_DEFAULT_FETCH_SIZE, and so does having no configured size (the event
     * then carries the default). When the default is null or not positive, any configured size
     * sends USE_DEFAULT_FETCH_SIZE. Example: default 10 and configured 10 sends INCREASE with 10.
     * Default 10 and configured 50 sends nothing. Default 0 and configured 50 sends USE with 50.
     */
    private void scanFetchingProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final Integer jdbcFetchSizeConfigurationProperty = getSessionFactory().getSettings().getJdbcFetchSize();
                final Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

                // A null default means the Statement probe in newInstance failed.
                if(defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {

                    if(jdbcFetchSizeConfigurationProperty != null) {
                        if(jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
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
                } else if(jdbcFetchSizeConfigurationProperty != null){
                    sender.send(new JdbcFetchSizeEvent(
                            jdbcFetchSizeConfigurationProperty,
                            JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE
                    ));
                }
            }
        });
    }

    /**
     * Sends the event when the hbm2ddl.auto value contains create, drop or update as a
     * case-sensitive substring. So create-drop matches, while validate does not.
     */
    private void scanSchemaGenerationProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final ConfigurationPropertyValue configurationPropertyValue =
                        getSchemaGenerationConfigurationPropertyValue();

                if(configurationPropertyValue != null) {
                    final String schemaGenerationAction = configurationPropertyValue.getValue();

                    if(schemaGenerationAction.contains("create") ||
                            schemaGenerationAction.contains("drop") ||
                            schemaGenerationAction.contains("update")) {
                        sender.send(new SchemaGenerationEvent(
                                configurationPropertyValue.getName(),
                                configurationPropertyValue.getValue()
                        ));
                    }
                }
            }
        });

    }

    /**
     * Sends PooledSequenceOptimizerEvent unless hibernate.id.new_generator_mappings holds a String
     * that Boolean.valueOf reads as true, which means "true" ignoring case. An absent key or any
     * other text sends the event.
     */
    private void scanIdentifierProperties() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final String useNewIdGeneratorMappingValue = (String) getSessionFactory().getProperties()
                        .get("hibernate.id.new_generator_mappings");

                if(useNewIdGeneratorMappingValue == null || !Boolean.valueOf(useNewIdGeneratorMappingValue)) {
                    sender.send(new PooledSequenceOptimizerEvent());
                }
            }
        });

    }

    /**
     * Keeps the property name next to its value so the event can report both. Returns null when
     * the property is not set, and the caller then skips the check.
     */
    private ConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
        final String configurationProperty = "hibernate.hbm2ddl.auto";
        final String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);

        if(configurationPropertyValue != null) {
            return new ConfigurationPropertyValue(configurationProperty, configurationPropertyValue);
        }

        return null;
    }

    /**
     * ReflectionUtils.getFirstSuperClassFromPackage picks a class for the configured dialect
     * within org.hibernate.dialect. A null result counts as supporting versioned batching. Only a
     * picked class whose simple name starts with Oracle returns false.
     */
    private boolean isDialectSupportingBatchVersionedEntities() {
        final Class<? extends Dialect> superClassDialect = ReflectionUtils.getFirstSuperClassFromPackage(
                dialect.getClass(),
                "org.hibernate.dialect"
        );

        return superClassDialect == null || !superClassDialect.getSimpleName().startsWith("Oracle");
    }

    /**
     * Queued only when database info exists, because every branch reads its driver properties.
     */
    private void scanStatementCachingProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    // Starts with caching enabled at size 256, then overrides both from driver
                    // properties by database type. Other types keep these defaults and so never
                    // send the event. For example, POSTGRESQL with preparedStatementCacheQueries
                    // "128" gives 128 < 256 and sends the event. MYSQL with no cachePrepStmts
                    // value turns caching off and sends the event even at size 256.
                    boolean statementCacheEnabled = true;
                    int statementCacheSize = 256;

                    if(DatabaseType.POSTGRESQL.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType()
                    )) {
                        // The POSTGRESQL values come from the URL properties merged in by
                        // newInstance, which are Strings, hence the parseInt below.
                        final String preparedStatementCacheQueries = (String) databaseMetadataContext
                                .databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");

                        if(preparedStatementCacheQueries != null) {
                            statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
                        }
                    } else if (DatabaseType.MYSQL.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType()
                    )) {
                        // MYSQL and ORACLE values hold whatever the reflective getters returned in
                        // newInstance, so the flag is compared with Boolean.TRUE and the size is
                        // cast to Integer.
                        statementCacheEnabled = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts")
                        );

                        final Integer prepStmtCacheSize = (Integer) databaseMetadataContext
                                .databaseInfo.getDriverProperties().get("prepStmtCacheSize");

                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.ORACLE.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType()
                    )) {
                        statementCacheEnabled = Boolean.TRUE.equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled")
                        );

                        final Integer prepStmtCacheSize = (Integer) databaseMetadataContext
                                .databaseInfo.getDriverProperties().get("implicitStatementCacheSize");

                        if(prepStmtCacheSize != null) {
                            statementCacheSize = prepStmtCacheSize;
                        }
                    } else if (DatabaseType.SQLSERVER.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType()
                    )) {
                        // SQLSERVER properties are copied from the connection's
                        // activeConnectionProperties as Strings. Pooling counts as enabled only
                        // when disableStatementPooling is exactly "false", so an absent key counts
                        // as disabled.
                        statementCacheEnabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling")
                        );

                        final String statementPoolingCacheSize = (String) databaseMetadataContext
                                .databaseInfo.getDriverProperties().get("statementPoolingCacheSize");

                        if(statementPoolingCacheSize != null) {
                            statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
                        }
                    }

                    // The same 256 threshold serves as default and minimum, so only a size below
                    // it, or disabled caching, is reported.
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
     * Only the SQLSERVER type is checked. The event is sent unless sendStringParametersAsUnicode
     * is exactly the string "false", so an absent key also sends it.
     */
    private void scanBasicProperties() {
        if(databaseMetadataContext.databaseInfo != null) {
            executor.execute(new Action() {
                @Override
                public void execute() {
                    if (DatabaseType.SQLSERVER.equals(
                            databaseMetadataContext.databaseInfo.getDatabaseType()
                    )) {
                        boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
                                databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode")
                        );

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
     * A snapshot of what newInstance could read from one connection. Each field is null on its own
     * when its probe failed, and all three are null when the session could not be opened.
     */
    static final class DatabaseMetadataContext {
        private final Dialect suggestedDialect;
        /**
         * The scanner reads this field directly, without a getter. newInstance fills its driver
         * properties map, and the keys differ by database type.
         */
        private final DatabaseInfo databaseInfo;
        private final Integer jdbcFetchSize;

        DatabaseMetadataContext(Dialect suggestedDialect, DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
            this.suggestedDialect = suggestedDialect;
            this.databaseInfo = databaseInfo;
            this.jdbcFetchSize = jdbcFetchSize;
        }

        Dialect getSuggestedDialect() {
            return suggestedDialect;
        }

        Integer getJdbcFetchSize() {
            return jdbcFetchSize;
        }

        /**
         * Opens a temporary session and runs a Work on its connection. The Work writes its three
         * results into AtomicReference holders, because the anonymous class can only capture
         * effectively final locals. Dialect resolution, database info and fetch size each have
         * their own try block, so one failing probe leaves the others set. The session is closed
         * in finally, and close errors are swallowed.
         */
        static DatabaseMetadataContext newInstance(final SessionFactoryImplementor sessionFactory) {
            final AtomicReference<Dialect> suggestedDialectHolder = new AtomicReference<>();
            final AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
            final AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();
            Session session = null;
            try {
                session = sessionFactory.openTemporarySession();
                session.doWork(
                        new Work() {
                            @Override
                            public void execute(Connection connection) {
                                try {
                                    final Properties properties = new Properties();
                                    // The copy is needed so that removing hibernate.dialect does
                                    // not change the factory's own properties.
                                    properties.putAll(sessionFactory.getProperties());
                                    // Without a dialect property, DialectFactory resolves the
                                    // dialect from the connection's metadata instead of returning
                                    // the configured class.
                                    properties.remove("hibernate.dialect");

                                    suggestedDialectHolder.set(DialectFactory.buildDialect(
                                            properties,
                                            connection
                                    ));
                                } catch (Exception e) {
                                    LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
                                }

                                try {
                                    // databaseInfo is stored before the enrichment below. If a
                                    // later unwrap throws SQLException, the holder keeps an info
                                    // whose driver properties are only partly filled.
                                    final DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
                                    databaseInfoAtomicReference.set(databaseInfo);
                                    // Each branch looks up driver classes by name and skips itself
                                    // when the lookup returns null.
                                    if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
                                        final Class<? extends Connection> connectionClass =
                                                ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
                                        final Class driverClass =
                                                ReflectionUtils.getClassOrNull("org.postgresql.Driver");

                                        if(connectionClass != null && driverClass != null
                                        ) {
                                            // The connection is unwrapped to the driver's own
                                            // class so that reflective calls reach the vendor
                                            // object rather than a pool proxy.
                                            Connection dbConnection = connection.unwrap(connectionClass);
                                            final String url = (String) ReflectionUtils.invokeMethodOrNull(
                                                    dbConnection, "getURL"
                                            );
                                            if(url != null) {
                                                // The driver class's static parseURL method is
                                                // invoked reflectively on the connection URL, and
                                                // its Properties are merged into the driver
                                                // properties with String values.
                                                Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(
                                                        driverClass, "parseURL", url, new Properties()
                                                );

                                                if(driverProperties != null) {
                                                    databaseInfo.getDriverProperties().putAll(
                                                            (Map<? extends String, ? extends Object>) (Map) driverProperties
                                                    );
                                                }
                                            }

                                            // The queryExecutor field's reWriteBatchedInserts
                                            // value is stored as a String and overrides any value
                                            // taken from the URL. scanBatchingProperties then
                                            // parses it with parseBoolean.
                                            final Object queryExecutor = ReflectionUtils.getFieldValueOrNull(
                                                    dbConnection, "queryExecutor"
                                            );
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
                                        // Each value read through a getter is stored under the key
                                        // that the scan methods look up, and keeps the getter's
                                        // return type.
                                        final Class<? extends Connection> connectionClass =
                                                ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");

                                        if(connectionClass != null) {
                                            // cachePrepStmts, prepStmtCacheSize and
                                            // rewriteBatchedStatements are each stored only when
                                            // their getter returns a non-null value.
                                            Connection dbConnection = connection.unwrap(connectionClass);

                                            final Object cachePreparedStatements =
                                                    ReflectionUtils.invokeGetterOrNull(dbConnection, "cachePreparedStatements"
                                                    );

                                            if(cachePreparedStatements != null) {
                                                databaseInfo.getDriverProperties().put(
                                                        "cachePrepStmts",
                                                        cachePreparedStatements
                                                );
                                            }

                                            final Object preparedStatementCacheSize =
                                                    ReflectionUtils.invokeGetterOrNull(dbConnection, "preparedStatementCacheSize"
                                                    );

                                            if(preparedStatementCacheSize != null) {
                                                databaseInfo.getDriverProperties().put(
                                                        "prepStmtCacheSize",
                                                        preparedStatementCacheSize
                                                );
                                            }

                                            final Object rewriteBatchedStatements =
                                                    ReflectionUtils.invokeGetterOrNull(dbConnection, "rewriteBatchedStatements"
                                                    );

                                            if(rewriteBatchedStatements != null) {
                                                databaseInfo.getDriverProperties().put(
                                                        "rewriteBatchedStatements",
                                                        rewriteBatchedStatements
                                                );
                                            }
                                        }
                                    } else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
                                        // Stored under implicitCachingEnabled and
                                        // implicitStatementCacheSize, the keys
                                        // scanStatementCachingProperties reads for ORACLE.
                                        final Class<? extends Connection> connectionClass =
                                                ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");

                                        if(connectionClass != null) {
                                            Connection dbConnection = connection.unwrap(connectionClass);

                                            final Object implicitCachingEnabled =
                                                    ReflectionUtils.invokeGetterOrNull(dbConnection, "implicitCachingEnabled"
                                                    );

                                            if(implicitCachingEnabled != null) {
                                                databaseInfo.getDriverProperties().put(
                                                        "implicitCachingEnabled",
                                                        implicitCachingEnabled
                                                );
                                            }

                                            final Object implicitStatementCacheSize =
                                                    ReflectionUtils.invokeGetterOrNull(dbConnection, "statementCacheSize"
                                                    );

                                            if(implicitStatementCacheSize != null) {
                                                databaseInfo.getDriverProperties().put(
                                                        "implicitStatementCacheSize",
                                                        implicitStatementCacheSize
                                                );
                                            }
                                        }
                                    } else if(DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
                                        // Copies the whole activeConnectionProperties field. The
                                        // scan methods then compare its String values against
                                        // "false" and parse the cache size.
                                        final Class<? extends Connection> connectionClass =
                                                ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");

                                        if(connectionClass != null) {
                                            Connection dbConnection = connection.unwrap(connectionClass);

                                            final Properties activeConnectionProperties =
                                                    (Properties) ReflectionUtils.getFieldValueOrNull(
                                                            dbConnection, "activeConnectionProperties"
                                                    );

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

                                // A fresh Statement reports the driver's default fetch size before
                                // any setFetchSize call. It is closed in finally whether or not
                                // getFetchSize succeeded.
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
                                    } catch (SQLException ignore) {}
                                }
                            }
                        }
                );
            } catch(Exception e) {
                // Catches failures from opening the session or running the Work. The context is
                // still built from whichever holders were set before the failure.
                LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
            } finally {
                if(session != null) {
                    try {
                        session.close();
                    } catch (Exception ignore) {}
                }
            }

            // Holders that are still null become null fields, and the checks test for null before
            // use.
            return new DatabaseMetadataContext(
                    suggestedDialectHolder.get(),
                    databaseInfoAtomicReference.get(),
                    jdbcFetchSizeHolder.get()
            );
        }
    }

    /**
     * Pairs a property name with its String value so the schema-generation event can report which
     * property held the value.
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
     * Each of the four metadata reads is tried on its own. A failing read keeps its default (null
     * name, or version 0) and logs a warning, while the others are still read. The driver version
     * getters declare no SQLException and are called directly.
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

        final int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
        final int driverMinorVersion = databaseMetaData.getDriverMinorVersion();

        // The database type the scan methods switch on is taken by DatabaseInfo from these values.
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
