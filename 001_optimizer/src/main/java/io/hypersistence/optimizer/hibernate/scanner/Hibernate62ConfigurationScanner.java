/*
 * Inspects a running Hibernate 6.2 session factory and the database behind it, and sends an event
 * through the inherited sender for each setting that one of its checks flags. The constructor
 * reads the session factory options and service registry once. It also builds a
 * DatabaseMetadataContext by opening a temporary session that reads JDBC metadata, driver settings
 * found through reflection, and the default statement fetch size. scan() then gives a series of
 * Action objects to the inherited executor, and each action reads only that shared state before
 * sending its events. Checks that need driver settings are skipped when no database info could be
 * captured.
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
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle12cDialect;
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
 * Hibernate62ConfigurationScanner is responsible for scanning the Hibernate 6.2.x configuration.
 */
@SuppressWarnings("unchecked")
public final class Hibernate62ConfigurationScanner extends AbstractHibernateScanner {

	/**
	 * Set once in the constructor and read by many of the scan actions; fetch size, batching
	 * order, comments and pagination rules all come from here.
	 */
	private final SessionFactoryOptions sessionFactoryOptions;

	/**
	 * Registry used to look up the connection provider, dialect factory, JDBC services, batch
	 * builder, transaction coordinator builder and the optional Envers service.
	 */
	private final ServiceRegistryImplementor serviceRegistry;

	/**
	 * Built once at construction; its databaseInfo is null when the metadata could not be read,
	 * which switches off the driver-level checks and dialect suggestion.
	 */
	private final DatabaseMetadataContext databaseMetadataContext;

	/**
	 * newInstance catches its own exceptions and logs them, so a database that cannot be reached
	 * here yields a context with null values rather than a failed constructor.
	 */
	public Hibernate62ConfigurationScanner(ConfigContext configContext) {
		super(configContext);
		SessionFactoryImplementor sessionFactory = getSessionFactory();
		this.sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
		this.serviceRegistry = sessionFactory.getServiceRegistry();
		this.databaseMetadataContext = DatabaseMetadataContext.newInstance(
				sessionFactory
		);
	}

	/**
	 * The calls only submit actions to the executor; each action reads fields fixed in the
	 * constructor, so the outcome of one check does not feed another.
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
	 * Sends Connection5390468036Event for Hibernate's DriverManagerConnectionProviderImpl, and
	 * Connection9903031104Event for any provider that is not a datasource, multi-tenant datasource
	 * or user-supplied provider; a null provider sends nothing.
	 */
	private void scanConnectionProvider() {
		executor.execute( new Action() {
			@Override
			public void execute() {
				ConnectionProvider connectionProvider = serviceRegistry.getService(
						ConnectionProvider.class );
				if(connectionProvider != null) {
					if(connectionProvider instanceof DriverManagerConnectionProviderImpl) {
						sender.send(
								new Connection5390468036Event()
						);
					}
					else if(!(
							(connectionProvider instanceof DatasourceConnectionProviderImpl) ||
							(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) ||
							(connectionProvider instanceof UserSuppliedConnectionProviderImpl)
					)) {
						// The Quarkus provider is looked up by name so there is no compile-time
						// dependency on it; when the class is not on the classpath getClassOrNull
						// gives null and the event is sent.
						Class<? extends ConnectionProvider> quarkusConnectionProviderClass = ReflectionUtils.getClassOrNull("io.quarkus.hibernate.orm.runtime.customized.QuarkusConnectionProvider");
						if(quarkusConnectionProviderClass != null && quarkusConnectionProviderClass.isInstance(connectionProvider)) {
							// A Quarkus provider is handled like the accepted providers: the
							// action ends without an event.
							return;
						}
						sender.send(
								new Connection9903031104Event()
						);
					}
				}
			}
		} );
	}

	/**
	 * Compares the configured dialect (the inherited dialect field) with the dialect Hibernate
	 * would resolve from the database metadata alone.
	 */
	private void scanDialect() {
		executor.execute( new Action() {
			@Override
			public void execute() {
				Dialect suggestedDialect = getSuggestedDialect();

				// Exact class equality, not instanceof, so a subclass of the suggested dialect
				// also counts as a mismatch; a null suggestion means no check.
				if (suggestedDialect != null && !suggestedDialect.getClass().equals(dialect.getClass())) {
					DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
					// The event is only sent when resolution info exists, which matches the case
					// where a suggested dialect could be built at all.
					if (dialectResolutionInfo != null) {
						sender.send(
								new Dialect5088476391Event()
						);
					}
				}
			}
		} );
	}

	/**
	 * Returns null when no database info was captured (no resolution source) or when Hibernate
	 * fails to build a dialect from it; the failure is logged, not rethrown.
	 */
	private Dialect getSuggestedDialect() {
		DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();
		if(dialectResolutionInfoSource != null) {
			try {
				ConfigurationService configurationService = serviceRegistry.getService(ConfigurationService.class);
				DialectFactory dialectFactory = serviceRegistry.getService(DialectFactory.class);
				// Copied into a new map so the removal below leaves the live configuration
				// settings untouched.
				Map<String, Object> settings = new HashMap<>(configurationService.getSettings());
				// With the explicit dialect setting gone, the dialect factory has to resolve the
				// dialect from dialectResolutionInfoSource, that is, from the captured database
				// metadata.
				settings.remove("hibernate.dialect");
				return dialectFactory.buildDialect(settings, dialectResolutionInfoSource);
			}
			catch (HibernateException e) {
				LogUtils.LOGGER.warn("Could not resolve the suggested Dialect. Some database checks will be disabled.");
				return null;
			}
		}
		return null;
	}

	/**
	 * Checks the connection release mode and auto-commit handling; the
	 * TransactionCoordinatorBuilder service is dereferenced without a null check.
	 */
	private void scanTransaction() {
		executor.execute( new Action() {
			@Override
			public void execute() {
				TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(
						TransactionCoordinatorBuilder.class );

				boolean isJta = transactionCoordinatorBuilder.isJta();

				// Sends Connection1641560279Event when physical connections are released after
				// every statement.
				if ( ConnectionReleaseMode.AFTER_STATEMENT == sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()  ) {
					sender.send(
							new Connection1641560279Event()
					);
				}

				// Sends Connection9071557016Event only for non-JTA setups where the provider has
				// not been declared to disable auto-commit; JTA setups never send it.
				if ( !isJta && !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit() ) {
					sender.send(
							new Connection9071557016Event()
					);
				}

			}
		} );
	}

	/**
	 * Each helper submits its own action, so the six groups of checks are independent of each
	 * other.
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
	 * Both helpers submit nothing when no database info was captured.
	 */
	private void scanDriverProperties() {
		scanStatementCachingProperties();
		scanBasicProperties();
	}

	/**
	 * Each of the three conditions sends its own event, so a setup that logs SQL to stdout,
	 * formats it and adds comments sends three events.
	 */
	private void scanLoggingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				JdbcServices jdbcServices = serviceRegistry.getService( JdbcServices.class );
				SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();

				if(sqlStatementLogger.isLogToStdout()) {
					sender.send(
						new ConsoleStatementLoggingEvent()
					);
				}

				if(sqlStatementLogger.isFormat()) {
					sender.send(
							new Logging2720157041Event()
					);
				}

				if(sessionFactoryOptions.isCommentsEnabled()) {
					sender.send(
							new Logging8303339181Event()
					);
				}
			}
		});
	}

	/**
	 * Batch size of 1 or less sends only JdbcBatchSizeEvent and skips the ordering and
	 * versioned-data checks; for example, size 30 with insert and update ordering both off sends
	 * JdbcBatchOrderInsertsEvent and JdbcBatchOrderUpdatesEvent.
	 */
	private void scanBatchingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
				// Only the built-in BatchBuilderImpl exposes the batch size; with any other
				// BatchBuilder the whole block is skipped, but the driver rewrite check below
				// still runs.
				if(batchBuilder instanceof BatchBuilderImpl) {
					BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;
					if(batchBuilderImpl.getJdbcBatchSize() <= 1) {
						sender.send(
								new JdbcBatchSizeEvent()
						);
					}
					else {

						if ( !sessionFactoryOptions.isOrderInsertsEnabled() ) {
							sender.send(
									new JdbcBatchOrderInsertsEvent()
							);
						}

						if ( !sessionFactoryOptions.isOrderUpdatesEnabled() ) {
							sender.send(
									new JdbcBatchOrderUpdatesEvent()
							);
						}

						// With versioned-data batching off, the event is sent when the current
						// dialect does not set that property to anything but true; otherwise a
						// dialect derived from the metadata (Oracle 12 or later only) gets the
						// same test.
						if ( !sessionFactoryOptions.isJdbcBatchVersionedData() ) {
							if(isDialectSupportingBatchVersionedEntities( dialect )) {
								sender.send(
										new JdbcBatch7785975407Event()
								);
							} else {
								Dialect dialectSupportingBatchVersionedEntities = getDialectSupportingBatchVersionedEntities();
								if (dialectSupportingBatchVersionedEntities != null) {
									if (isDialectSupportingBatchVersionedEntities(dialectSupportingBatchVersionedEntities)) {
										sender.send(
												new JdbcBatch7785975407Event()
										);
									}
								}
							}
						}
					}
				}
				// The driver rewrite checks run whatever the batch size is, and only for
				// PostgreSQL and MySQL.
				if(databaseMetadataContext.databaseInfo != null) {
					DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
					if ( DatabaseType.POSTGRESQL.equals( databaseType ) ) {
						// newInstance stores this value as a String, so it is parsed here; a
						// missing value counts as false and sends JdbcBatch243537492Event.
						String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get( "reWriteBatchedInserts" );
						boolean reWriteBatchedInserts = false;
						if(reWriteBatchedInsertsValue != null) {
							reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
						}
						if(!reWriteBatchedInserts) {
							sender.send(
									new JdbcBatch243537492Event()
							);
						}
					}
					else if( DatabaseType.MYSQL.equals( databaseType ) ) {
						// Only a Boolean TRUE value counts as enabled; a missing value or any
						// other object sends JdbcBatch243537492Event.
						boolean rewriteBatchedStatements = Boolean.TRUE.equals(
								databaseMetadataContext.databaseInfo.getDriverProperties().get( "rewriteBatchedStatements" )
						);
						if(!rewriteBatchedStatements) {
							sender.send(
									new JdbcBatch243537492Event()
							);
						}
					}
				}
			}
		});
	}

	/**
	 * Worked cases: driver default 10 and configured 10 sends Fetch2162256056Event, configured 100
	 * does not; default 10 with nothing configured sends it; default 0 or unknown with 50
	 * configured sends it; default 0 with nothing configured does not.
	 */
	private void scanFetchingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
				Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();

				if(defaultJdbcFetchSize != null && defaultJdbcFetchSize > 0) {
					if(jdbcFetchSizeConfigurationProperty != null) {
						if (jdbcFetchSizeConfigurationProperty <= defaultJdbcFetchSize) {
							sender.send(
									new Fetch2162256056Event()
							);
						}
					}
					else {
						sender.send(
								new Fetch2162256056Event()
						);
					}
				}
				else if(jdbcFetchSizeConfigurationProperty != null) {
					sender.send(
							new Fetch2162256056Event()
					);
				}

				// Sends Fetch8467734827Event when lazy state may be initialized outside a
				// transaction.
				if( sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled() ) {
					sender.send(
							new Fetch8467734827Event()
					);
				}
			}
		});
	}

	/**
	 * Uses the first schema-generation property found; DROP, CREATE, CREATE_ONLY, CREATE_DROP and
	 * UPDATE send a SchemaGenerationEvent carrying the property name and raw value, while any
	 * other action, such as NONE or VALIDATE, sends nothing.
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
	 * The value handling check applies only to Oracle, SQL Server and DB2 dialects, matched with
	 * instanceof so subclasses count; the other three checks apply to every dialect.
	 */
	private void scanQueryProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				if(
						dialect instanceof OracleDialect ||
						dialect instanceof SQLServerDialect||
						dialect instanceof DB2Dialect
				) {
					ValueHandlingMode valueHandlingMode = sessionFactoryOptions.getCriteriaValueHandlingMode();
					if(valueHandlingMode != ValueHandlingMode.BIND) {
						sender.send(
								new Query1277017085Event()
						);
					}
				}
				if( !sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled() ) {
					sender.send(
							new Query2468924130Event()
					);
				}
				if(! sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
					sender.send(
							new Query7786258879Event()
					);
				}
				// Tests whether the raw property is present, not its effective value; if the key
				// is absent Query3924404891Event is sent even though Hibernate uses its own
				// default.
				if(getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
					sender.send(
							new Query3924404891Event()
					);
				}
			}
		});
	}

	/**
	 * Envers is reached only through reflection, so the check does nothing when Envers is not on
	 * the classpath or its service is not registered.
	 */
	private void scanEnversProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Class<Service> enversServiceClass = ReflectionUtils.getClassOrNull(
						"org.hibernate.envers.boot.internal.EnversService"
				);

				if ( enversServiceClass != null ) {
					Service enversService = getSessionFactory().getServiceRegistry().getService( enversServiceClass );
					if ( enversService != null ) {
						// The result of isEnabled is unboxed from Boolean, so the method is
						// expected to return a non-null value.
						boolean enversEnabled = (Boolean) ReflectionUtils.invokeMethod( enversService, "isEnabled" );
						if ( enversEnabled ) {
							Object auditStrategy = ReflectionUtils.invokeMethod( enversService, "getAuditStrategy" );
							// getClass, unlike getClassOrNull, is used because once the Envers
							// service exists its strategy classes are expected to be loadable.
							Class<?> validityAuditStrategyClass = ReflectionUtils.getClass(
									"org.hibernate.envers.strategy.internal.ValidityAuditStrategy"
							);
							Class<?> currentAuditStrategyClass = auditStrategy.getClass();
							// Any strategy that is not ValidityAuditStrategy or a subclass of it
							// sends Envers1668896576Event.
							if ( !validityAuditStrategyClass.isAssignableFrom( currentAuditStrategyClass ) ) {
								sender.send(
										new Envers1668896576Event()
								);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * The array order is a priority order: the first property with a non-null value wins, so
	 * hibernate.hbm2ddl.auto=update takes precedence over a jakarta.persistence action set at the
	 * same time.
	 */
	private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
		String[] configurationProperties = {
				"hibernate.hbm2ddl.auto",
				"javax.persistence.schema-generation.database.action",
				"javax.persistence.schema-generation.scripts.action",
				"jakarta.persistence.schema-generation.database.action",
				"jakarta.persistence.schema-generation.scripts.action"
		};

		for(String configurationProperty : configurationProperties) {
			// Values are cast to String, so a non-String value under one of these keys would fail
			// the cast here.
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
	 * Gives Oracle12cDialect when the database name equals oracle ignoring case and its major
	 * version is 12 or higher, null for older Oracle versions, and null plus an error log for any
	 * other database.
	 */
	private Dialect getDialectSupportingBatchVersionedEntities() {
		DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
		if(dialectResolutionInfo != null) {
			String databaseName = dialectResolutionInfo.getDatabaseName();
			if ( "oracle".equalsIgnoreCase( databaseName ) ) {
				return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ?
						new Oracle12cDialect() :
						null;
			} else {
				LogUtils.LOGGER.error( "The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. This might indicate a bug in this framework!" );
				return null;
			}
		}
		return null;
	}

	/**
	 * A missing property counts as supported; otherwise only the exact text true matches, so
	 * false, TRUE or yes all return false.
	 */
	private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
		String supportsBatchVersionEntities = dialect.getDefaultProperties().getProperty("hibernate.jdbc.batch_versioned_data");
		return supportsBatchVersionEntities == null || Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
	}

	/**
	 * Starts from enabled with size 256 and overwrites them from driver settings;
	 * JdbcCache8914970511Event is sent when caching is off or the size is below 256, and database
	 * types not listed keep the defaults, so they never send it.
	 */
	private void scanStatementCachingProperties() {
		if(databaseMetadataContext.databaseInfo != null) {
			executor.execute(new Action() {
				@Override
				public void execute() {
					boolean statementCacheEnabled = true;
					int statementCacheSize = 256;
					if ( DatabaseType.POSTGRESQL.equals( databaseMetadataContext.databaseInfo.getDatabaseType() ) ) {
						String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo
								.getDriverProperties()
								.get( "preparedStatementCacheQueries" );
						if ( preparedStatementCacheQueries != null ) {
							// The PostgreSQL value is text from the parsed URL; Integer.parseInt
							// throws NumberFormatException if it is not a number.
							statementCacheSize = Integer.parseInt( preparedStatementCacheQueries );
						}
					}
					else if ( DatabaseType.MYSQL.equals( databaseMetadataContext.databaseInfo.getDatabaseType() ) ) {
						// Only a Boolean TRUE counts, so a missing cachePrepStmts value means
						// caching is treated as off.
						statementCacheEnabled = Boolean.TRUE.equals(
								databaseMetadataContext.databaseInfo.getDriverProperties().get( "cachePrepStmts" )
						);
						Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo
								.getDriverProperties()
								.get( "prepStmtCacheSize" );
						if ( prepStmtCacheSize != null ) {
							statementCacheSize = prepStmtCacheSize;
						}
					}
					else if ( DatabaseType.ORACLE.equals( databaseMetadataContext.databaseInfo.getDatabaseType() ) ) {
						statementCacheEnabled = Boolean.TRUE.equals(
								databaseMetadataContext.databaseInfo.getDriverProperties().get( "implicitCachingEnabled" )
						);
						Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo
								.getDriverProperties()
								.get( "implicitStatementCacheSize" );
						if ( prepStmtCacheSize != null ) {
							statementCacheSize = prepStmtCacheSize;
						}
					}
					else if ( DatabaseType.SQLSERVER.equals( databaseMetadataContext.databaseInfo.getDatabaseType() ) ) {
						// SQL Server properties are strings, and caching counts as on only when
						// disableStatementPooling is exactly false; if it is missing, caching
						// counts as off and the event is sent.
						statementCacheEnabled = Boolean.FALSE.toString().equals(
								databaseMetadataContext.databaseInfo.getDriverProperties().get( "disableStatementPooling" )
						);
						String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo
								.getDriverProperties()
								.get( "statementPoolingCacheSize" );
						if ( statementPoolingCacheSize != null ) {
							statementCacheSize = Integer.parseInt( statementPoolingCacheSize );
						}
					}
					// Example: PostgreSQL with preparedStatementCacheQueries=128 sends the event,
					// while leaving it unset keeps 256 and sends nothing.
					if(!statementCacheEnabled || statementCacheSize < 256) {
						sender.send(
								new JdbcCache8914970511Event()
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
					// Only SQL Server is checked: JdbcEncoding475515599Event is sent unless
					// sendStringParametersAsUnicode is exactly the string false, so a missing
					// value also sends it.
					if ( DatabaseType.SQLSERVER.equals( databaseMetadataContext.databaseInfo.getDatabaseType() ) ) {
						boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(
								databaseMetadataContext.databaseInfo.getDriverProperties().get( "sendStringParametersAsUnicode" )
						);

						if(!sendStringParametersAsUnicodeDisabled) {
							sender.send(
									new JdbcEncoding475515599Event()
							);
						}
					}
				}
			});
		}
	}

	/**
	 * Holds what the temporary session captured; the resolution source and info are created on
	 * first use and then reused, and both stay null whenever databaseInfo is null.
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
		 * The null check on databaseInfo keeps BasicDialectResolutionInfoSource from being built
		 * around a null DatabaseInfo.
		 */
		DialectResolutionInfoSource getDialectResolutionInfoSource() {
			if(dialectResolutionInfoSource == null && databaseInfo != null) {
				dialectResolutionInfoSource = new BasicDialectResolutionInfoSource(
						databaseInfo);
			}
			return dialectResolutionInfoSource;
		}

		/**
		 * Builds the info through the source only once; later calls return the same cached object.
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
		 * AtomicReference is used as a mutable holder because the doWork lambda can only capture
		 * effectively final locals; any exception from the session is logged and whatever values
		 * were already set are kept.
		 */
		static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
			AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
			AtomicReference<Integer>  jdbcFetchSizeHolder = new AtomicReference<>();
			try (SessionImplementor temporarySession = sessionFactory.openTemporarySession()) {
				temporarySession.doWork( connection -> {
					try {
						DatabaseInfo databaseInfo = getDatabaseInfo(
								connection.getMetaData()
						);
						// Stored before driver probing, so an SQLException from an unwrap call
						// later still leaves the basic database info in place.
						databaseInfoAtomicReference.set(
								databaseInfo
						);
						// For PostgreSQL the driver's static parseURL turns the connection URL
						// into properties, then the live reWriteBatchedInserts field of the query
						// executor overwrites the URL value.
						if ( DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType() ) {
							Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
									"org.postgresql.jdbc.PgConnection"
							);
							Class driverClass = ReflectionUtils.getClassOrNull(
									"org.postgresql.Driver"
							);
							if ( connectionClass != null && driverClass != null) {
								Connection dbConnection = connection.unwrap( connectionClass );
								String url = ReflectionUtils.invokeMethodOrNull( dbConnection, "getURL" );
								if ( url != null ) {
									Properties driverProperties = (Properties) ReflectionUtils.invokeStaticMethodOrNull(
										driverClass,
										"parseURL",
										url,
										new Properties()
									);
									if( driverProperties != null ) {
										databaseInfo.getDriverProperties().putAll( (Map) driverProperties );
									}
								}
								Object queryExecutor = ReflectionUtils.getFieldValueOrNull( dbConnection, "queryExecutor" );
								if ( queryExecutor != null ) {
									Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull( queryExecutor, "reWriteBatchedInserts" );
									if ( reWriteBatchedInserts != null ) {
										// Stored as a String to match the URL-parsed properties,
										// which is why scanBatchingProperties reads it with
										// Boolean.parseBoolean.
										databaseInfo.getDriverProperties().put( "reWriteBatchedInserts", String.valueOf( reWriteBatchedInserts ) );
									}
								}
							}
						}
						else if ( DatabaseType.MYSQL == databaseInfo.getDatabaseType() ) {
							// The newer MySQL driver is tried first, reading runtime property
							// objects from the propertySet and storing each one's value as
							// returned by its getter.
							Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
									"com.mysql.cj.jdbc.JdbcConnection"
							);
							if ( connectionClass != null ) {
								Connection dbConnection = connection.unwrap( connectionClass );
								Object propertySet = ReflectionUtils.invokeGetterOrNull( dbConnection, "propertySet" );
								if ( propertySet != null ) {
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

										if ( runtimeProperty != null ) {
											databaseInfo.getDriverProperties().put(
													"cachePrepStmts",
													ReflectionUtils.invokeGetter( runtimeProperty, "value" )
											);
										}

										runtimeProperty = ReflectionUtils.invokeMethod(
												propertySet,
												getBooleanPropertyMethod,
												"prepStmtCacheSize"
										);

										if ( runtimeProperty != null ) {
											databaseInfo.getDriverProperties().put(
													"prepStmtCacheSize",
													ReflectionUtils.invokeGetter( runtimeProperty, "value" )
											);
										}

										runtimeProperty = ReflectionUtils.invokeMethod(
												propertySet,
												getBooleanPropertyMethod,
												"rewriteBatchedStatements"
										);

										if ( runtimeProperty != null ) {
											databaseInfo.getDriverProperties().put(
													"rewriteBatchedStatements",
													ReflectionUtils.invokeGetter( runtimeProperty, "value" )
											);
										}
									}
								}
							}
							else {
								// Fallback for the older MySQL driver, reading the same three
								// settings through plain getters.
								connectionClass = ReflectionUtils.getClassOrNull(
										"com.mysql.jdbc.ConnectionProperties"
								);
								if(connectionClass != null) {
									Connection dbConnection = connection.unwrap( connectionClass );
									Object cachePreparedStatements = ReflectionUtils.invokeGetterOrNull( dbConnection, "cachePreparedStatements" );
									if ( cachePreparedStatements != null ) {
										databaseInfo.getDriverProperties().put( "cachePrepStmts", cachePreparedStatements );
									}
									Object preparedStatementCacheSize = ReflectionUtils.invokeGetterOrNull( dbConnection, "preparedStatementCacheSize" );
									if ( preparedStatementCacheSize != null ) {
										databaseInfo.getDriverProperties().put( "prepStmtCacheSize", preparedStatementCacheSize );
									}
									Object rewriteBatchedStatements = ReflectionUtils.invokeGetterOrNull( dbConnection, "rewriteBatchedStatements" );
									if ( rewriteBatchedStatements != null ) {
										databaseInfo.getDriverProperties().put( "rewriteBatchedStatements", rewriteBatchedStatements );
									}
								}
							}
						}
						else if ( DatabaseType.ORACLE == databaseInfo.getDatabaseType() ) {
							// For Oracle the settings are read from the connection's getters and
							// stored under the keys that scanStatementCachingProperties looks up.
							Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
									"oracle.jdbc.OracleConnection"
							);
							if ( connectionClass != null ) {
								Connection dbConnection = connection.unwrap( connectionClass );
								Object implicitCachingEnabled = ReflectionUtils.invokeGetterOrNull( dbConnection, "implicitCachingEnabled" );
								if ( implicitCachingEnabled != null ) {
									databaseInfo.getDriverProperties().put( "implicitCachingEnabled", implicitCachingEnabled );
								}
								Object implicitStatementCacheSize = ReflectionUtils.invokeGetterOrNull( dbConnection, "statementCacheSize" );
								if ( implicitStatementCacheSize != null ) {
									databaseInfo.getDriverProperties().put( "implicitStatementCacheSize", implicitStatementCacheSize );
								}
							}
						}
						else if ( DatabaseType.SQLSERVER == databaseInfo.getDatabaseType() ) {
							// SQL Server's active connection properties are copied as they are;
							// they are strings, which is why the SQL Server checks compare against
							// the text false.
							Class<? extends Connection> connectionClass = ReflectionUtils.getClassOrNull(
									"com.microsoft.sqlserver.jdbc.SQLServerConnection"
							);
							if ( connectionClass != null ) {
								Connection dbConnection = connection.unwrap( connectionClass );
								Properties activeConnectionProperties = (Properties) ReflectionUtils.getFieldValueOrNull( dbConnection, "activeConnectionProperties" );
								if ( activeConnectionProperties != null ) {
									databaseInfo.getDriverProperties().putAll( (Map) activeConnectionProperties );
								}
							}
						}
					} catch (SQLException e) {
						LogUtils.LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
					}
					// The fetch size is read in its own try so a failure here does not discard the
					// database info, and vice versa; the statement is always closed in finally and
					// close failures are ignored.
					Statement statement = null;
					try {
						statement = connection.createStatement();
						jdbcFetchSizeHolder.set(
								statement.getFetchSize()
						);
					} catch (SQLException e) {
						LogUtils.LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
					} finally {
						try {
							if( statement != null) {
								statement.close();
							}
						} catch (SQLException e) {

						}
					}
				});
			}
			catch (Exception e) {
				LogUtils.LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
			}
			return new DatabaseMetadataContext(
					databaseInfoAtomicReference.get(),
					jdbcFetchSizeHolder.get()
			);
		}
	}

	/**
	 * Each call builds a new resolution info from the same DatabaseInfo; DatabaseMetadataContext
	 * keeps the first one it gets.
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
	 * Meets the DialectResolutionInfo interface through the getters it inherits from DatabaseInfo;
	 * only the metadata values are passed in, not the driver properties.
	 */
	private static final class BasicDialectResolutionInfo extends DatabaseInfo implements DialectResolutionInfo {

		private BasicDialectResolutionInfo(
				String databaseName,
				String databaseVersion,
				int databaseMajorVersion,
				int databaseMinorVersion,
				String driverName,
				int driverMajorVersion,
				int driverMinorVersion,
				String sqlKeywords) {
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
	 * Name and raw value of one configuration property, kept together so an event can report both.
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
		 * The name prefix picks the parser: jakarta.persistence names use the JPA interpretation,
		 * while hibernate.hbm2ddl.auto and the javax.persistence names go through
		 * interpretHbm2ddlSetting.
		 */
		SchemaGenerationConfigurationPropertyValue(String name, String value) {
			super(name, value);
			schemaGenerationAction = name.startsWith("jakarta.persistence") ?
					org.hibernate.tool.schema.Action.interpretJpaSetting(value) :
					org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(value);
		}

		org.hibernate.tool.schema.Action getSchemaGenerationAction() {
			return schemaGenerationAction;
		}
	}

	/**
	 * Each metadata read has its own try, so one failure only leaves that value at its default
	 * (null for strings, 0 for versions) and logs a warning, while the rest are still read.
	 */
	private static DatabaseInfo getDatabaseInfo(DatabaseMetaData databaseMetaData) {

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
			LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseProductName. Some database checks will be disabled.");
		}
		try {
			databaseVersion = databaseMetaData.getDatabaseProductVersion();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseProductVersion. Some database checks will be disabled.");
		}
		try {
			databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMajorVersion. Some database checks will be disabled.");
		}
		try {
			databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMinorVersion. Some database checks will be disabled.");
		}
		try {
			driverName = databaseMetaData.getDriverName();
		}
		catch (SQLException ignore) {
			LogUtils.LOGGER.warn("Could not resolve the DatabaseMetaData#getDriverName. Some database checks will be disabled.");
		}
		// DatabaseMetaData declares no SQLException for the driver version getters, so they need
		// no try block.
		int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
		int driverMinorVersion = databaseMetaData.getDriverMinorVersion();
		try {
			sqlKeywords = databaseMetaData.getSQLKeywords();
		}
		catch (SQLException ignore) {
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
