/*
 * Inspects a built Hibernate session factory's services and options, along with its JDBC driver
 * settings, and sends an event for each setting it flags. The constructor opens one temporary
 * session to capture database metadata, vendor driver properties and the default statement fetch
 * size into a DatabaseMetadataContext, which later checks read. scan() queues the checks in a
 * fixed order. Each check is wrapped in an Action handed to the inherited executor and reports
 * through the inherited sender. The nested helper classes adapt the captured DatabaseInfo to
 * Hibernate's dialect-resolution interfaces, so the dialect built from metadata alone can be
 * compared with the configured one.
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

/**
 * Scanner built for one session factory. All state is captured in the constructor and then only
 * read by the queued actions.
 */
public final class Hibernate66ConfigurationScanner extends AbstractHibernateScanner {

	/**
	 * Options read by the transaction, logging, batching, fetching and query checks.
	 */
	private final SessionFactoryOptions sessionFactoryOptions;

	/**
	 * Registry used to look up ConnectionProvider, TransactionCoordinatorBuilder, JdbcServices,
	 * BatchBuilder, ConfigurationService and DialectFactory.
	 */
	private final ServiceRegistryImplementor serviceRegistry;

	/**
	 * Snapshot of database and driver details. Its fields may be null when the temporary session
	 * or the metadata calls failed.
	 */
	private final DatabaseMetadataContext databaseMetadataContext;

	/**
	 * Obtains the session factory from the superclass, so super(config) must run before any field
	 * here is set.
	 */
	public Hibernate66ConfigurationScanner(ConfigContext config) {
		super(config);

		SessionFactoryImplementor sessionFactory = getSessionFactory();

		this.sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
		this.serviceRegistry = sessionFactory.getServiceRegistry();
		// Opens a temporary session and a JDBC connection during construction. Any failure is
		// logged inside newInstance and leaves a context with null fields, so construction itself
		// does not fail for that reason.
		this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
	}

	/**
	 * Each scan method below only queues Actions, so this call order is the order in which work is
	 * handed to the executor.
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
	 * Queues a check that sends Connection5390468036Event for the driver-manager provider and
	 * Connection9903031104Event for any other provider type, except the four listed Hibernate
	 * types and the Quarkus provider.
	 */
	private void scanConnectionProvider() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// A registry without a ConnectionProvider service yields null here, and then no
				// event is sent.
				ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);

				if (connectionProvider != null) {
					if (connectionProvider instanceof DriverManagerConnectionProviderImpl) {
						sender.send(new Connection5390468036Event());
					} else if (
							!(connectionProvider instanceof DatasourceConnectionProviderImpl) &&
							!(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) &&
							!(connectionProvider instanceof UserSuppliedConnectionProviderImpl)) {
						// The class is resolved by name at run time rather than referenced
						// directly, and it is checked for null before use, so this file does not
						// need that class on the classpath.
						Class<? extends ConnectionProvider> quarkusConnectionProviderClass = (Class<? extends ConnectionProvider>)
								ReflectionUtils.getClassOrNull(
									"io.quarkus.hibernate.orm.runtime.customized.QuarkusConnectionProvider"
								);
						if(quarkusConnectionProviderClass != null && quarkusConnectionProviderClass.isInstance(connectionProvider)) {
							//Quarkus application, no need to warn.
							return;
						}
						// Reached for a provider that is neither driver-manager based, one of the
						// three DataSource or user-supplied Hibernate types, nor a Quarkus
						// provider.
						sender.send(new Connection9903031104Event());
					}
				}
			}
		});
	}

	/**
	 * Sends Dialect5088476391Event when the dialect Hibernate resolves from metadata alone has a
	 * different class from the configured dialect.
	 */
	private void scanDialect() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Dialect suggestedDialect = getSuggestedDialect();

				// The comparison uses exact class equality. For example, a configured subclass of
				// the suggested dialect class still counts as a mismatch.
				if (suggestedDialect != null &&
						!suggestedDialect.getClass().equals(dialect.getClass())) {
					DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
					// getSuggestedDialect only returns non-null when a resolution source exists.
					// This additionally requires the resolution info to be available before the
					// event is sent.
					if (dialectResolutionInfo != null) {
						sender.send(new Dialect5088476391Event());
					}
				}
			}
		});
	}

	/**
	 * Returns null when no DatabaseInfo was captured, or when the DialectFactory throws a
	 * HibernateException; the latter is logged as a warning.
	 */
	private Dialect getSuggestedDialect() {
		DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();
		if (dialectResolutionInfoSource != null) {
			try {
				ConfigurationService configurationService =
						serviceRegistry.getService( ConfigurationService.class );
				DialectFactory dialectFactory =
						serviceRegistry.getService( DialectFactory.class );
				// The settings are copied into a new map so that removing the key below leaves the
				// ConfigurationService's own settings untouched.
				Map settings = new HashMap(configurationService.getSettings());
				// Without an explicit dialect setting, buildDialect has to resolve the dialect
				// from the metadata-based source passed next, which gives the suggested dialect.
				settings.remove("hibernate.dialect");
				Dialect suggestedDialect = dialectFactory.buildDialect(
						settings,
						dialectResolutionInfoSource
				);
				return suggestedDialect;
			} catch (HibernateException e) {
				LogUtils.LOGGER.warn( "Could not resolve the suggested Dialect. Some database checks will be disabled." );
			}
		}
		return null;
	}

	/**
	 * Two independent checks: the connection release mode, and auto-commit for non-JTA
	 * transactions.
	 */
	private void scanTransaction() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(TransactionCoordinatorBuilder.class);

				boolean isJta = transactionCoordinatorBuilder.isJta();

				// Only the AFTER_STATEMENT release mode triggers this event; every other mode
				// sends nothing.
				if ( ConnectionReleaseMode.AFTER_STATEMENT
						== sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode() ) {
					sender.send( new Connection1641560279Event() );
				}

				// Sent only for resource-local (non-JTA) coordination when the options do not
				// state that the connection provider disables auto-commit.
				if(!isJta && !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit()) {
					sender.send(new Connection9071557016Event());
				}
			}
		});
	}

	/**
	 * Six independent actions, queued in this order.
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
	 * Both actions are queued only when DatabaseInfo was captured.
	 */
	private void scanDriverProperties() {
		scanStatementCachingProperties();
		scanBasicProperties();
	}

	/**
	 * Reads the SqlStatementLogger flags from JdbcServices and the SQL comments option from the
	 * session factory options. Each flag that is on sends its own event.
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
					sender.send(new Logging2720157041Event());
				}

				if(sessionFactoryOptions.isCommentsEnabled()) {
					sender.send(new Logging8303339181Event());
				}
			}
		});
	}

	/**
	 * Checks the Hibernate batch settings, then the vendor driver's batch-rewrite flag. The two
	 * parts are independent, so the driver part runs even when the batch builder is not a
	 * BatchBuilderImpl.
	 */
	private void scanBatchingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);

				// Only the built-in BatchBuilderImpl exposes a batch size here. A custom
				// BatchBuilder skips every Hibernate-side batching check.
				if (batchBuilder instanceof BatchBuilderImpl) {
					BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;

					// Sizes 0 and 1 both count as batching disabled. For example, size 1 sends
					// only JdbcBatchSizeEvent, while size 30 moves on to the ordering and
					// versioned-data checks.
					if (batchBuilderImpl.getJdbcBatchSize() <= 1) {
						sender.send(new JdbcBatchSizeEvent());
					} else {
						if (!sessionFactoryOptions.isOrderInsertsEnabled()) {
							sender.send(new JdbcBatchOrderInsertsEvent());
						}

						if (!sessionFactoryOptions.isOrderUpdatesEnabled()) {
							sender.send(new JdbcBatchOrderUpdatesEvent());
						}

						if(!sessionFactoryOptions.isJdbcBatchVersionedData()) {
							// The configured dialect's defaults are consulted first. If they turn
							// batching of versioned data off, a version-specific dialect built
							// from the metadata gets a second look.
							if(isDialectSupportingBatchVersionedEntities(dialect)) {
								sender.send(new JdbcBatch7785975407Event());
							} else {
								// Only Oracle 12 or later yields a dialect here; other databases
								// give null, and a non-Oracle database also logs an error.
								Dialect dialectSupportingBatchVersionedEntities = getDialectSupportingBatchVersionedEntities();

								if(dialectSupportingBatchVersionedEntities != null &&
										isDialectSupportingBatchVersionedEntities(dialectSupportingBatchVersionedEntities)) {
									sender.send(new JdbcBatch7785975407Event());
								}
							}
						}
					}
				}

				if (databaseMetadataContext.databaseInfo != null) {
					DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();

					if(DatabaseType.POSTGRESQL.equals(databaseType)) {
						// newInstance stores this key as a String via String.valueOf, which is why
						// it is cast and parsed instead of compared with Boolean.TRUE.
						String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("reWriteBatchedInserts");
						boolean reWriteBatchedInserts = false;

						if (reWriteBatchedInsertsValue != null) {
							// Boolean.parseBoolean returns true only for "true", ignoring case. A
							// missing key leaves the default false, so the event is sent.
							reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
						}

						if (!reWriteBatchedInserts) {
							sender.send(new JdbcBatch243537492Event());
						}
					}
					else if(DatabaseType.MYSQL.equals(databaseType)) {
						// newInstance stores these MySQL values as the objects returned by the
						// driver. Only an actual Boolean.TRUE counts as enabled, and a missing key
						// counts as disabled.
						boolean rewriteBatchedStatements = Boolean.TRUE.equals(
							databaseMetadataContext.databaseInfo.getDriverProperties().get("rewriteBatchedStatements")
						);

						if (!rewriteBatchedStatements) {
							sender.send(new JdbcBatch243537492Event());
						}
					}
				}
			}
		});
	}

	/**
	 * Compares the configured JDBC fetch size with the default fetch size of a fresh Statement
	 * captured by newInstance, then checks lazy loading outside transactions.
	 */
	private void scanFetchingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
				Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

				// With a positive driver default, the event is sent when no size is configured, or
				// when the configured size does not exceed the default. For example, a default of
				// 10 with 10 configured sends it, with 100 configured does not, and with nothing
				// configured sends it.
				if (defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
					if(jdbcFetchSizeConfigurationProperty != null) {
						if(jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
							sender.send(new Fetch2162256056Event());
						}
					}
					else {
						sender.send(new Fetch2162256056Event());
					}
				}
				else {
					// With a null or zero driver default, any configured size sends the event.
					if(jdbcFetchSizeConfigurationProperty != null) {
						sender.send(new Fetch2162256056Event());
					}
				}

				if(sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
					sender.send(new Fetch8467734827Event());
				}
			}
		});
	}

	/**
	 * Uses the first schema-generation property found and sends SchemaGenerationEvent carrying
	 * that property's name and raw value when its action is one of the five listed.
	 */
	private void scanSchemaGenerationProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue =
					getSchemaGenerationConfigurationPropertyValue();

				if(schemaGenerationConfigurationPropertyValue != null) {
					SchemaGenerationEvent event = null;

					// Any action outside the listed cases leaves event null, so nothing is sent.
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

					if(event != null) {
						sender.send(event);
					}
				}
			}
		});
	}

	private void scanQueryProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// instanceof also matches subclasses of these three dialects. Every other dialect
				// skips the value-handling check.
				if(dialect instanceof OracleDialect || dialect instanceof SQLServerDialect || dialect instanceof DB2Dialect) {
					ValueHandlingMode valueHandlingMode =
							sessionFactoryOptions.getCriteriaValueHandlingMode();

					// Any mode other than BIND, including null, sends the event.
					if(valueHandlingMode != ValueHandlingMode.BIND) {
						sender.send(new Query1277017085Event());
					}
				}

				if(!sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
					sender.send(new Query2468924130Event());
				}

				if(!sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
					sender.send(new Query7786258879Event());
				}

				// Only checks that the key exists in the raw session factory properties; its value
				// is never inspected.
				if(getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
					sender.send(new Query3924404891Event());
				}
			}
		});
	}

	/**
	 * Accesses Envers through reflection only, so the check does nothing when the Envers service
	 * class cannot be loaded or is not registered.
	 */
	private void scanEnversProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull("org.hibernate.envers.boot.internal.EnversService");
				if(enversServiceClass != null) {
					Service enversService = getSessionFactory().getServiceRegistry().getService(enversServiceClass);
					if(enversService != null) {
						// The result is unboxed to boolean, so isEnabled must return a non-null
						// Boolean.
						boolean enversEnabled = (Boolean) ReflectionUtils.invokeMethod(enversService, "isEnabled");
						if(enversEnabled) {
							Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
							Class<?> validityAuditStrategyClass = ReflectionUtils.getClass("org.hibernate.envers.strategy.internal.ValidityAuditStrategy");
							Class<?> currentAuditStrategyClass = auditStrategy.getClass();
							// isAssignableFrom accepts ValidityAuditStrategy and its subclasses.
							// Any other strategy class sends Envers1668896576Event.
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
	 * Returns the first of these keys that has a non-null value, so the array order sets
	 * precedence. For example, with both hibernate.hbm2ddl.auto=update and a jakarta database
	 * action of create, the update value is used. Returns null when none of the keys is set.
	 */
	private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
		String[] configurationProperties = new String[] {
				"hibernate.hbm2ddl.auto",
				"javax.persistence.schema-generation.database.action",
				"javax.persistence.schema-generation.scripts.action",
				"jakarta.persistence.schema-generation.database.action",
				"jakarta.persistence.schema-generation.scripts.action",
		};

		for (String configurationProperty : configurationProperties) {
			// A non-String value stored under one of these keys would fail this cast.
			String configurationPropertyValue = (String) getSessionFactory().getProperties().get(configurationProperty);
			if(configurationPropertyValue != null) {
				return new SchemaGenerationConfigurationPropertyValue(configurationProperty, configurationPropertyValue);
			}
		}

		return null;
	}

	/**
	 * Builds a dialect from the captured metadata only for Oracle. Oracle 19 gives an
	 * OracleDialect made with major version 19, Oracle 11 gives null without logging, and any
	 * other database name gives null after logging an error.
	 */
	private Dialect getDialectSupportingBatchVersionedEntities() {
		DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();

		if(dialectResolutionInfo != null) {
			String databaseName = dialectResolutionInfo.getDatabaseName();

			// The name is compared ignoring case with the product name that DatabaseMetaData
			// reported.
			if("oracle".equalsIgnoreCase(databaseName)) {
				return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ?
					new OracleDialect(DatabaseVersion.make(dialectResolutionInfo.getDatabaseMajorVersion())) :
					null;
			} else {
				LogUtils.LOGGER.error("The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. This might indicate a bug in this framework!");
			}
		}

		return null;
	}

	/**
	 * Reads the dialect's default hibernate.jdbc.batch_versioned_data property. An absent property
	 * counts as supported; otherwise only the exact string "true" does, so "false" or "TRUE" both
	 * give false.
	 */
	private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
		String supportsBatchVersionEntities = dialect.getDefaultProperties().getProperty("hibernate.jdbc.batch_versioned_data");
		return supportsBatchVersionEntities == null || Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
	}

	/**
	 * Sends JdbcCache8914970511Event when the driver's statement cache is off or holds fewer than
	 * 256 entries. Each vendor stores its settings under different keys.
	 */
	private void scanStatementCachingProperties() {
		if (databaseMetadataContext.databaseInfo != null) {
			executor.execute(new Action() {
				@Override
				public void execute() {
					// These defaults apply to any database type not matched below, so such
					// databases never trigger the event.
					boolean statementCacheEnabled = true;
					int statementCacheSize = 256;

					if (DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
						if (preparedStatementCacheQueries != null) {
							// PostgreSQL only supplies a size, parsed from the String the URL
							// parser produced. Caching is always treated as enabled.
							statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
						}
					} else if (DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						// The MySQL values are stored as driver objects, so the flag must be
						// Boolean.TRUE and the size is cast to Integer.
						statementCacheEnabled = Boolean.TRUE.equals(
							databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts")
						);

						Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");

						if (prepStmtCacheSize != null) {
							statementCacheSize = prepStmtCacheSize;
						}
					} else if (DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						statementCacheEnabled = Boolean.TRUE.equals(
							databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled")
						);

						Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");

						if (prepStmtCacheSize != null) {
							statementCacheSize = prepStmtCacheSize;
						}
					} else if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						// SQL Server properties come from the connection's Properties, so values
						// are Strings. Caching counts as enabled only when disableStatementPooling
						// is exactly "false"; a missing key counts as disabled.
						statementCacheEnabled = Boolean.FALSE.toString()
								.equals(
										databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling")
								);

						String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");

						if (statementPoolingCacheSize != null) {
							statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
						}
					}

					// For example, a PostgreSQL preparedStatementCacheQueries of 128 sends the
					// event, while 256 with caching enabled does not.
					if (!statementCacheEnabled || statementCacheSize < 256) {
						sender.send(new JdbcCache8914970511Event());
					}
				}
			});
		}
	}

	/**
	 * Only SQL Server is checked. The event is sent unless sendStringParametersAsUnicode is
	 * exactly the string "false", so a missing key also sends it.
	 */
	private void scanBasicProperties() {
		if (databaseMetadataContext.databaseInfo != null) {
			executor.execute(new Action() {
				@Override
				public void execute() {
					if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString()
								.equals(
										databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode")
								);

						if (!sendStringParametersAsUnicodeDisabled) {
							sender.send(new JdbcEncoding475515599Event());
						}
					}
				}
			});
		}
	}

	/**
	 * Identifies the {@link Dialect} and {@link Connection} JDBC driver.
	 */
	static final class DatabaseMetadataContext {

		/**
		 * The {@link DatabaseInfo} resolved from the JDBC connection metadata.
		 */
		private final DatabaseInfo databaseInfo;

		/**
		 * The {@link DialectResolutionInfoSource} for resolving the {@link #getDialectResolutionInfo}. Uses the
		 * {@link #databaseInfo} in order to construct an instance of {@link DialectResolutionInfoSource}.
		 */
		private DialectResolutionInfoSource dialectResolutionInfoSource;

		/**
		 * The {@link DialectResolutionInfo} resolved using the {@link #dialectResolutionInfoSource}.
		 */
		private DialectResolutionInfo dialectResolutionInfo;

		/**
		 * Default fetch size of a fresh JDBC Statement, or null when it could not be read.
		 */
		private final Integer jdbcFetchSize;

		/**
		 * Either argument may be null. The resolution fields start null and are filled on demand
		 * by the getters.
		 */
		DatabaseMetadataContext(DatabaseInfo databaseInfo, Integer jdbcFetchSize) {
			this.databaseInfo = databaseInfo;
			this.jdbcFetchSize = jdbcFetchSize;
		}

		/**
		 * Returns the {@link DialectResolutionInfoSource} associated with this context.
		 *
		 * @return the {@link DialectResolutionInfoSource} associated with this context
		 */
		DialectResolutionInfoSource getDialectResolutionInfoSource() {
			// Created on the first call and reused afterwards. It stays null for as long as
			// databaseInfo is null.
			if (dialectResolutionInfoSource == null) {
				if (databaseInfo != null) {
					dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(databaseInfo);
				}
			}
			return dialectResolutionInfoSource;
		}

		/**
		 * Returns the {@link DialectResolutionInfo} associated with this context.
		 *
		 * @return the {@link DialectResolutionInfo} associated with this context
		 */
		DialectResolutionInfo getDialectResolutionInfo() {
			if (dialectResolutionInfo == null) {
				if (databaseInfo != null) {
					// Cached after the first successful call. BasicDialectResolutionInfoSource
					// builds a new object on each call, so caching keeps one instance for every
					// later caller.
					dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
				}
			}
			return dialectResolutionInfo;
		}

		Integer getJdbcFetchSize() {
			return jdbcFetchSize;
		}

		/**
		 * Opens a temporary session and runs all probing inside doWork on its connection. Results
		 * leave the lambda through AtomicReferences, because the lambda cannot assign local
		 * variables. Any exception is logged, and the context is built from whatever had been set
		 * by then.
		 */
		static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
			AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
			AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();

			// try-with-resources closes the temporary session once the work is done, including
			// when doWork throws.
			try (SessionImplementor temporarySession = sessionFactory.openTemporarySession()) {
				temporarySession
						.doWork(connection -> {
							try {
								// An SQLException from getMetaData skips all vendor probing, but
								// the fetch-size step below still runs.
								DatabaseInfo databaseInfo = getDatabaseInfo(connection.getMetaData());
								databaseInfoAtomicReference.set(databaseInfo);
								// For PostgreSQL, the URL is parsed into driver properties, and
								// then the live reWriteBatchedInserts field is read. That field is
								// put afterwards, so it overrides any URL value.
								if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
									Class<? extends Connection> connectionClass =
											(Class<? extends Connection>) ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
									Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");

									if(connectionClass != null && driverClass != null) {
										// unwrap exposes the vendor connection behind any pool or
										// proxy wrapper, and the reflective calls below need that
										// vendor connection.
										Connection dbConnection = connection.unwrap(connectionClass);

										String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");

										if(url != null) {
											Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(driverClass,
												"parseURL", url, new Properties());
											if(driverProperties != null) {
												databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) driverProperties);
											}
										}

										Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
										if(queryExecutor != null) {
											Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
											if(reWriteBatchedInserts != null) {
												// Stored as a String so that scanBatchingProperties
												// can parse it with Boolean.parseBoolean.
												databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
											}
										}
									}
								} else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
									// Tries the newer MySQL driver connection type first and falls
									// back to the older type in the else branch.
									Class<? extends Connection> connectionClass =
											(Class<? extends Connection>) ReflectionUtils.getClassOrNull("com.mysql.cj.jdbc.JdbcConnection");
									if(connectionClass != null) {
										Connection dbConnection = connection.unwrap(connectionClass);
										Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");

										if(propertySet != null) {
											Method getBooleanPropertyMethod = ReflectionUtils.getMethodOrNull(propertySet, "getBooleanProperty", String.class);

											if(getBooleanPropertyMethod != null) {
												// Each named property object is looked up through
												// getBooleanProperty, and its "value" getter
												// supplies what is stored under the scanners' key.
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
										// Older driver path: the getters' results are stored
										// directly under the same keys the newer path uses, so the
										// scan methods read either path the same way.
										connectionClass =
												(Class<? extends Connection>) ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");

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
											(Class<? extends Connection>) ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");

									if(connectionClass != null) {
										Connection dbConnection = connection.unwrap(connectionClass);
										// Stored as the raw getter results. The caching scan
										// expects a Boolean and an Integer here.
										Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull(dbConnection, "implicitCachingEnabled");

										if(implicitCachingEnabled != null) {
											databaseInfo.getDriverProperties().put("implicitCachingEnabled", implicitCachingEnabled);
										}

										// Stored under implicitStatementCacheSize, the key
										// scanStatementCachingProperties reads for Oracle.
										Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull(dbConnection, "statementCacheSize");

										if(implicitStatementCacheSize != null) {
											databaseInfo.getDriverProperties().put("implicitStatementCacheSize", implicitStatementCacheSize);
										}
									}
								} else if(DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
									Class<? extends Connection> connectionClass =
											(Class<? extends Connection>) ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");

									if(connectionClass != null) {
										Connection dbConnection = connection.unwrap(connectionClass);

										// Copies the driver's active connection properties
										// wholesale, which is why the SQL Server checks compare
										// String values.
										Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull(dbConnection,"activeConnectionProperties");
										if(activeConnectionProperties != null) {
											databaseInfo.getDriverProperties().putAll((Map<? extends String, ? extends Object>) (Map) activeConnectionProperties);
										}
									}
								}
							}
							catch (SQLException e1) {
								LogUtils.LOGGER.warn( "Could not resolve the DatabaseInfo. Some database checks will be disabled." );
							}

							// Creates a throwaway Statement only to read its default fetch size.
							// The finally block closes it, and any error while closing is ignored.
							Statement statement = null;

							try {
								statement =
										connection.createStatement();

								jdbcFetchSizeHolder.set(statement.getFetchSize());
							}
							catch (SQLException e1) {
								LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
							} finally {
								try {
									if ( statement != null ) {
										statement.close();
									}
								}
								catch (SQLException ignore) {
									//ignore exception
								}
							}
						});
			}
			catch (Exception e) {
				// Catches failures from opening the session or running doWork. The context then
				// gets whichever references were already set, possibly both null.
				LogUtils.LOGGER.warn( "The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled." );
			}

			return new DatabaseMetadataContext(
					databaseInfoAtomicReference.get(),
					jdbcFetchSizeHolder.get()
			);
		}
	}

	/**
	 * Basic implementation that sources its information from the database metadata.
	 */
	private static final class BasicDialectResolutionInfoSource
			implements DialectResolutionInfoSource {

		/**
		 * Source of the metadata that the dialect resolution info is built from.
		 */
		private final DatabaseInfo databaseInfo;

		private BasicDialectResolutionInfoSource(DatabaseInfo databaseInfo) {
			this.databaseInfo = databaseInfo;
		}

		@Override
		public DialectResolutionInfo getDialectResolutionInfo() {
			// Builds a new info object on each call from the captured metadata fields.
			return new BasicDialectResolutionInfo(
					this.databaseInfo.getDatabaseName(),
					this.databaseInfo.getDatabaseVersion(),
					this.databaseInfo.getDatabaseMajorVersion(),
					this.databaseInfo.getDatabaseMinorVersion(),
					this.databaseInfo.getDriverName(),
					this.databaseInfo.getDriverMajorVersion(),
					this.databaseInfo.getDriverMinorVersion(),
					this.databaseInfo.getSQLKeywords()
			);
		}
	}

	/**
	 * Reuses DatabaseInfo's fields and accessors to satisfy DialectResolutionInfo without copying
	 * them by hand.
	 */
	private static final class BasicDialectResolutionInfo
			extends DatabaseInfo
			implements DialectResolutionInfo {

		private BasicDialectResolutionInfo(
				String databaseName,
				String databaseVersion,
				int databaseMajorVersion,
				int databaseMinorVersion,
				String driverName,
				int driverMajorVersion,
				int driverMinorVersion,
				String sqlKeywords
		) {
			super(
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

	/**
	 * Immutable pair of a configuration property's name and its raw String value.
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

		/**
		 * Parsed once in the constructor from the raw value.
		 */
		private final org.hibernate.tool.schema.Action schemaGenerationAction;

		SchemaGenerationConfigurationPropertyValue(String name, String value) {
			super(name, value);
			// Only keys starting with jakarta.persistence use the JPA interpreter. The hbm2ddl key
			// and both javax keys are parsed with the hbm2ddl interpreter.
			schemaGenerationAction = name.startsWith("jakarta.persistence") ?
					org.hibernate.tool.schema.Action.interpretJpaSetting(value) :
					org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(value);
		}

		org.hibernate.tool.schema.Action getSchemaGenerationAction() {
			return schemaGenerationAction;
		}
	}

	/**
	 * Given a {@link DatabaseMetaData}, it extracts a {@link DatabaseInfo} containing
	 * the most relevant aspects of the underlying database.
	 *
	 * @param databaseMetaData - the database metadata wrapper
	 * @return the relevant database properties
	 */
	private static DatabaseInfo getDatabaseInfo(DatabaseMetaData databaseMetaData) {
		// These defaults, null or 0, remain for any field whose metadata call throws. Each call
		// has its own try, so one failure does not lose the others.
		String databaseName = null;
		String databaseVersion = null;
		int databaseMajorVersion = 0;
		int databaseMinorVersion = 0;
		String driverName = null;
		String sqlKeywords = null;

		try {
			databaseName = databaseMetaData.getDatabaseProductName();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDatabaseProductName. Some database checks will be disabled." );
		}
		try {
			databaseVersion = databaseMetaData.getDatabaseProductVersion();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDatabaseProductName. Some database checks will be disabled." );
		}
		try {
			databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDatabaseMajorVersion. Some database checks will be disabled." );
		}
		try {
			databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDatabaseMinorVersion. Some database checks will be disabled." );
		}
		try {
			driverName = databaseMetaData.getDriverName();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDriverName. Some database checks will be disabled." );
		}

		// These two DatabaseMetaData methods declare no SQLException, so they need no try block.
		int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
		int driverMinorVersion = databaseMetaData.getDriverMinorVersion();
		try {
			sqlKeywords = databaseMetaData.getSQLKeywords();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDriverName. Some database checks will be disabled." );
		}
		// The constructed DatabaseInfo also carries the driver-properties map that newInstance
		// fills with vendor settings afterwards.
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
