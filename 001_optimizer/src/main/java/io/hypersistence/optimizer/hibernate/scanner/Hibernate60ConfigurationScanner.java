/*
 * Inspects a running Hibernate 6 session factory and its JDBC driver settings and sends an event
 * for each setting it finds worth reporting. The constructor reads the session factory options and
 * service registry once. It also opens a temporary session to collect database metadata, driver
 * properties and the default fetch size into a DatabaseMetadataContext. scan() then hands one
 * Action per concern to the inherited executor; each Action reads that shared state and reports
 * findings through sender. The driver properties map that newInstance fills by reflection is the
 * same map the batching, statement-cache and Unicode checks read later, so the key names on both
 * sides must match.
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
import org.hibernate.query.criteria.ValueHandlingMode;
import org.hibernate.resource.transaction.spi.TransactionCoordinatorBuilder;
import org.hibernate.service.Service;
import org.hibernate.service.spi.ServiceRegistryImplementor;

/**
 * <code>Hibernate60ConfigurationScanner</code> scans the Hibernate 6 configuration and JDBC driver properties.
 */
public final class Hibernate60ConfigurationScanner extends AbstractHibernate60Scanner {

	/**
	 * Read by the transaction, logging, batching, fetching and query checks; captured once so
	 * every Action sees the same options object.
	 */
	private final SessionFactoryOptions sessionFactoryOptions;

	private final ServiceRegistryImplementor serviceRegistry;

	/**
	 * Built once in the constructor and never replaced. Its DatabaseInfo and fetch size may be
	 * null when the metadata lookup failed, and every check that uses them tests for that first.
	 */
	private final DatabaseMetadataContext databaseMetadataContext;

	public Hibernate60ConfigurationScanner(ConfigContext configContext) {
		super(configContext);
		SessionFactoryImplementor sessionFactory = getSessionFactory();
		this.sessionFactoryOptions = sessionFactory.getSessionFactoryOptions();
		this.serviceRegistry = sessionFactory.getServiceRegistry();
		// Building the context here means constructing the scanner opens a temporary session and a
		// JDBC connection, before scan() is ever called.
		this.databaseMetadataContext = DatabaseMetadataContext.newInstance(sessionFactory);
	}

	@Override
	public final void scan() {
		// Each helper below only submits Action objects to the executor, and the checks run when
		// the executor runs them. scanIdentifierProperties submits nothing, and the two
		// driver-property helpers submit nothing when no DatabaseInfo was collected.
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
				// A null provider means there is nothing to classify, so no event is sent.
				ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
				if(connectionProvider != null) {
					// The driver-manager provider gets its own event. The data source,
					// multi-tenant data source and user-supplied providers send nothing. Any other
					// provider class, for example a third-party pool, is reported by its class
					// name.
					if(connectionProvider instanceof DriverManagerConnectionProviderImpl) {
						sender.send(new DriverManagerConnectionProviderEvent());
					} else if(!(connectionProvider instanceof DatasourceConnectionProviderImpl) &&
							  !(connectionProvider instanceof DataSourceBasedMultiTenantConnectionProviderImpl) &&
							  !(connectionProvider instanceof UserSuppliedConnectionProviderImpl)) {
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
				// A null suggestion means there was no metadata or dialect resolution failed;
				// either way the dialect check is skipped.
				Dialect suggestedDialect = getSuggestedDialect();
				// The classes are compared for exact equality, so a configured dialect that
				// subclasses the suggested one still counts as different and is reported.
				if ( suggestedDialect != null &&
						!suggestedDialect.getClass().equals( dialect.getClass() ) ) {
					DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
					// Null only when no DatabaseInfo was collected, in which case the database
					// name and version for the event are unavailable.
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

	private Dialect getSuggestedDialect() {
		// Without a metadata source nothing can be resolved, so null is returned and scanDialect
		// sends no event.
		DialectResolutionInfoSource dialectResolutionInfoSource = databaseMetadataContext.getDialectResolutionInfoSource();
		if(dialectResolutionInfoSource != null) {
			try {
				ConfigurationService configurationService = serviceRegistry.getService( ConfigurationService.class );
				DialectFactory dialectFactory = serviceRegistry.getService( DialectFactory.class );
				// The settings are copied so the dialect key can be removed without changing the
				// configuration service's own map. Removing the key makes buildDialect resolve a
				// dialect from the supplied metadata instead of returning the configured one.
				Map settings = new HashMap( configurationService.getSettings() );
				settings.remove( org.hibernate.cfg.AvailableSettings.DIALECT );
				return dialectFactory.buildDialect( settings, dialectResolutionInfoSource );
			}
			catch( HibernateException e ) {
				LogUtils.LOGGER.warn( "Could not resolve the suggested Dialect. Some database checks will be disabled." );
				return null;
			}
		}
		return null;
	}

	private void scanTransaction() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				TransactionCoordinatorBuilder transactionCoordinatorBuilder = serviceRegistry.getService(TransactionCoordinatorBuilder.class);
				// Whether the coordinator is JTA decides whether the auto-commit check applies and
				// is also passed to the release-mode event.
				boolean isJta = transactionCoordinatorBuilder.isJta();
				// Releasing the connection after each statement is reported for both JTA and
				// resource-local setups; the event carries the flag to tell them apart.
				if(ConnectionReleaseMode.AFTER_STATEMENT == sessionFactoryOptions.getPhysicalConnectionHandlingMode().getReleaseMode()) {
					sender.send(new ConnectionReleaseAfterStatementEvent(isJta));
				}
				// Only resource-local transactions are checked: when the provider is not declared
				// to disable auto-commit, SkipAutoCommitCheckEvent is sent.
				if(!isJta && !sessionFactoryOptions.doesConnectionProviderDisableAutoCommit()) {
					sender.send(new SkipAutoCommitCheckEvent());
				}
			}
		});
	}

	/**
	 * Each helper submits its own Action, so one failing check does not stop the others from being
	 * submitted.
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
	 * Both helpers submit work only when DatabaseInfo was collected, because they read only driver
	 * properties.
	 */
	private void scanDriverProperties() {
		scanStatementCachingProperties();
		scanBasicProperties();
	}

	private void scanLoggingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				JdbcServices jdbcServices = serviceRegistry.getService( JdbcServices.class );
				SqlStatementLogger sqlStatementLogger = jdbcServices.getSqlStatementLogger();
				// The three logging checks are independent: standard-output logging, formatted
				// multi-line SQL and SQL comments can each produce one event.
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

	private void scanBatchingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				BatchBuilder batchBuilder = serviceRegistry.getService(BatchBuilder.class);
				// Only BatchBuilderImpl exposes the batch size, so any other builder skips the
				// size, ordering and versioned-data checks. The PostgreSQL check below still runs.
				if(batchBuilder instanceof BatchBuilderImpl) {
					BatchBuilderImpl batchBuilderImpl = (BatchBuilderImpl) batchBuilder;
					// A size of 0 or 1 means no batching, so only JdbcBatchSizeEvent is sent and
					// the ordering checks are skipped. With a size of 30, the insert ordering,
					// update ordering and versioned-data flags are each checked.
					if(batchBuilderImpl.getJdbcBatchSize() <= 1) {
						sender.send(new JdbcBatchSizeEvent());
					} else {
						if(!sessionFactoryOptions.isOrderInsertsEnabled()) {
							sender.send(new JdbcBatchOrderInsertsEvent());
						}
						if(!sessionFactoryOptions.isOrderUpdatesEnabled()) {
							sender.send(new JdbcBatchOrderUpdatesEvent());
						}
						if(!sessionFactoryOptions.isJdbcBatchVersionedData()) {
							// If the current dialect can batch versioned entities, the plain event
							// is sent. Otherwise a dialect for the same database that can do so is
							// looked up, and both class names are reported.
							if(isDialectSupportingBatchVersionedEntities(dialect)) {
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
				if(databaseMetadataContext.databaseInfo != null) {
					// The value comes from the driver properties gathered in newInstance, stored
					// as text. If it is absent, or anything that Boolean.parseBoolean does not
					// read as true, JdbcBatchToBulkInsertEvent is sent.
					if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						String reWriteBatchedInsertsValue = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("reWriteBatchedInserts");
						boolean reWriteBatchedInserts = false;
						if(reWriteBatchedInsertsValue != null) {
							reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
						}
						if(!reWriteBatchedInserts) {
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
				Integer jdbcFetchSizeConfigurationProperty = sessionFactoryOptions.getJdbcFetchSize();
				// The default is the fetch size that a fresh JDBC Statement reported in
				// newInstance; it is null when that lookup failed.
				Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();
				// With a positive driver default D, a missing setting reports D, a setting at or
				// below D reports the setting, and a larger setting reports nothing. For D = 10:
				// unset gives 10, 10 gives 10, 100 gives no event. With no positive default, any
				// explicit setting is reported with USE_DEFAULT_FETCH_SIZE.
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
				} else {
					if(jdbcFetchSizeConfigurationProperty != null) {
						sender.send(
								new JdbcFetchSizeEvent(
										jdbcFetchSizeConfigurationProperty,
										JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE
								)
						);
					}
				}
				// Reported whenever lazy loading outside a transaction through a temporary session
				// is turned on.
				if(sessionFactoryOptions.isInitializeLazyStateOutsideTransactionsEnabled()) {
					sender.send(
							new TempSessionLazyLoadingEvent()
					);
				}
			}
		});
	}

	private void scanSchemaGenerationProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Null when none of the schema generation properties is set; then no event is
				// sent.
				SchemaGenerationConfigurationPropertyValue schemaGenerationConfigurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();
				if(schemaGenerationConfigurationPropertyValue != null) {
					SchemaGenerationEvent event = null;
					// DROP, CREATE, CREATE_ONLY, CREATE_DROP and UPDATE produce an event naming
					// the property and its raw value. Any other action, such as NONE or VALIDATE,
					// reaches the empty default and leaves event null.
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
						default:
					}
					if(event != null) {
						sender.send(event);
					}
				}
			}
		});
	}

	private void scanIdentifierProperties() {

	}

	private void scanQueryProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// The literal-handling check uses instanceof, so subclasses of the Oracle, SQL
				// Server and DB2 dialects are included. Any mode other than BIND is reported.
				if(dialect instanceof OracleDialect || dialect instanceof SQLServerDialect || dialect instanceof DB2Dialect) {
					ValueHandlingMode valueHandlingMode = sessionFactoryOptions.getCriteriaValueHandlingMode();
					if(valueHandlingMode != ValueHandlingMode.BIND) {
						sender.send(new CriteriaQueryLiteralHandlingModeEvent());
					}
				}
				// Sent when Hibernate is not configured to fail on pagination over a collection
				// fetch.
				if(!sessionFactoryOptions.isFailOnPaginationOverCollectionFetchEnabled()) {
					sender.send(new QueryPaginationCollectionFetchingEvent());
				}
				// Sent when IN-clause parameter padding is off.
				if(!sessionFactoryOptions.inClauseParameterPaddingEnabled()) {
					sender.send(new QueryInClauseParameterPaddingEvent());
				}
				// The check is on whether the raw property is present, not on its value; when the
				// key is missing the event carries 2048.
				if(getSessionFactory().getProperties().get("hibernate.query.plan_cache_max_size") == null) {
					sender.send(new DefaultQueryPlanCacheMaxSizeEvent(2048));
				}
			}
		});
	}

	private void scanEnversProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Envers is looked up by class name, so when it is not on the classpath the class
				// is null and the whole check is skipped.
				Class<Service> enversServiceClass =
						ReflectionUtils.getClassOrNull("org.hibernate.envers.boot.internal.EnversService");
				if(enversServiceClass != null) {
					Service enversService = getSessionFactory()
							.getServiceRegistry()
							.getService(enversServiceClass);
					if(enversService != null) {
						// isEnabled and getAuditStrategy are called reflectively so this class
						// does not need Envers at compile time.
						boolean enversEnabled = ReflectionUtils.invokeMethod(enversService, "isEnabled");
						if(enversEnabled) {
							Object auditStrategy = ReflectionUtils.invokeMethod(enversService, "getAuditStrategy");
							Class<?> validityAuditStrategyClass =
									ReflectionUtils.getClass("org.hibernate.envers.strategy.internal.ValidityAuditStrategy");
							Class<?> currentAuditStrategyClass = auditStrategy.getClass();
							// isAssignableFrom accepts ValidityAuditStrategy and any subclass of
							// it. Any other strategy is reported with both class names.
							if(!(validityAuditStrategyClass.isAssignableFrom(currentAuditStrategyClass))) {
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

	private SchemaGenerationConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
		// The order sets precedence: the Hibernate hbm2ddl key first, then the javax keys, then
		// the jakarta keys. Only the first property that is set is used.
		String[] configurationProperties = new String[] {
				org.hibernate.cfg.AvailableSettings.HBM2DDL_AUTO,
				"javax.persistence.schema-generation.database.action",
				"javax.persistence.schema-generation.scripts.action",
				"jakarta.persistence.schema-generation.database.action",
				"jakarta.persistence.schema-generation.scripts.action"
		};
		for(String configurationProperty : configurationProperties) {
			// The raw value is cast to String, so it must have been configured as text.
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

	private Dialect getDialectSupportingBatchVersionedEntities() {
		// Oracle is the only database with an alternative dialect. Major version 19 returns
		// Oracle12cDialect, major version 11 returns null, and any other database name logs an
		// error and returns null.
		DialectResolutionInfo dialectResolutionInfo = databaseMetadataContext.getDialectResolutionInfo();
		if(dialectResolutionInfo != null) {
			String databaseName = dialectResolutionInfo.getDatabaseName();
			// equalsIgnoreCase lets the product name match regardless of its letter case.
			if("oracle".equalsIgnoreCase(databaseName)) {
				return dialectResolutionInfo.getDatabaseMajorVersion() >= 12 ? new Oracle12cDialect() : null;
			} else {
				LogUtils.LOGGER.error(
						"The " + databaseName + " database is not known to break JDBC batching when using optimistic locking. This might indicate a bug in this framework!"
				);
			}
		}
		return null;
	}

	private boolean isDialectSupportingBatchVersionedEntities(Dialect dialect) {
		// The dialect's default properties decide support. If the batch-versioned-data key is
		// absent or exactly "true", support is assumed; "false" or any other text means no
		// support.
		String supportsBatchVersionEntities = dialect.getDefaultProperties().getProperty(org.hibernate.cfg.AvailableSettings.BATCH_VERSIONED_DATA);
		return supportsBatchVersionEntities == null || Boolean.TRUE.toString().equals(supportsBatchVersionEntities);
	}

	private void scanStatementCachingProperties() {
		if(databaseMetadataContext.databaseInfo != null) {
			executor.execute(new Action() {
				@Override
				public void execute() {
					// The starting values apply to databases with no specific branch. 256 is also
					// the threshold, so such a database sends no event unless a branch lowers the
					// size or disables caching.
					boolean statementCacheEnabled = true;
					int statementCacheSize = 256;

					if (DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
						if (preparedStatementCacheQueries != null) {
							// The PostgreSQL value is stored as text and parsed; non-numeric text
							// makes parseInt throw inside this Action.
							statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
						}
					} else if (DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						// For MySQL the flag must be a Boolean TRUE object, so a missing key means
						// caching is treated as disabled and the event is sent. For example,
						// cachePrepStmts true with prepStmtCacheSize 25 still reports because 25
						// is below 256.
						statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts"));
						Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");
						if (prepStmtCacheSize != null) {
							statementCacheSize = prepStmtCacheSize;
						}
					} else if (DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						// For Oracle the flag and size are the objects read reflectively in
						// newInstance, stored under the keys used here.
						statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled"));
						Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");
						if (prepStmtCacheSize != null) {
							statementCacheSize = prepStmtCacheSize;
						}
					} else if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						// For SQL Server caching counts as enabled only when
						// disableStatementPooling is exactly the text "false"; a missing key
						// counts as disabled.
						statementCacheEnabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling"));
						String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");
						if (statementPoolingCacheSize != null) {
							statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
						}
					}

					// Sent when caching is off, whatever the size, or when the size is below 256.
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

	private void scanBasicProperties() {
		if(databaseMetadataContext.databaseInfo != null) {
			executor.execute(new Action() {
				@Override
				public void execute() {
					if (DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						// The event is sent unless the property is exactly the text "false", so a
						// missing property also produces it.
						boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode"));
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
	 * Holds what was read from one live connection: DatabaseInfo with its mutable driver
	 * properties map and the default fetch size. The dialect resolution objects are built lazily
	 * from it and cached.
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

		DialectResolutionInfoSource getDialectResolutionInfoSource() {
			// With no DatabaseInfo the source stays null, and so does everything that depends on
			// it.
			if( dialectResolutionInfoSource == null && databaseInfo != null) {
				dialectResolutionInfoSource = new BasicDialectResolutionInfoSource( databaseInfo );
			}
			return dialectResolutionInfoSource;
		}

		DialectResolutionInfo getDialectResolutionInfo() {
			if( dialectResolutionInfo == null && databaseInfo != null) {
				// Built on first use and then reused, so the dialect and batching checks read the
				// same instance.
				dialectResolutionInfo = getDialectResolutionInfoSource().getDialectResolutionInfo();
			}
			return dialectResolutionInfo;
		}

		Integer getJdbcFetchSize() {
			return jdbcFetchSize;
		}

		/**
		 * The AtomicReference holders exist because the doWork lambda can only capture effectively
		 * final locals. They let it pass results out. If anything fails, the context is still
		 * returned with whatever the holders got, possibly both null.
		 */
		static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory) {
			AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
			AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();
			try (Session temporarySession = sessionFactory.openTemporarySession()) {
				// doWork runs the callback with the session's JDBC connection; the
				// try-with-resources closes the temporary session afterwards.
				temporarySession.doWork(connection -> {
					try {
						DatabaseInfo databaseInfo =
								Hibernate60ConfigurationScanner.getDatabaseInfo(connection.getMetaData());

						databaseInfoAtomicReference.set(databaseInfo);

						// Each database branch first loads the driver's connection class by name.
						// If that class is missing, the branch adds nothing and the basic
						// DatabaseInfo is kept.
						if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
							Class<? extends Connection> connectionClass =
									ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
							Class driverClass =
									ReflectionUtils.getClassOrNull("org.postgresql.Driver");
							if(connectionClass != null && driverClass != null) {
								Connection dbConnection = connection.unwrap(connectionClass);
								String url = (String) ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
								if(url != null) {
									// parseURL receives the connection URL and an empty defaults
									// object, and the parsed settings are merged into the driver
									// properties map.
									Properties driverProperties = ReflectionUtils.invokeStaticMethodOrNull(
											driverClass,
											"parseURL",
											url,
											new Properties()
									);
									if(driverProperties != null) {
										databaseInfo.getDriverProperties().putAll(
												(Map<? extends String, ? extends Object>) (Map) driverProperties
										);
									}
								}
								// The reWriteBatchedInserts field is read after the URL properties
								// were merged, so its value replaces any value from the URL. It is
								// stored as text because the batching check casts it to String.
								Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
								if(queryExecutor != null) {
									Object reWriteBatchedInserts = ReflectionUtils
											.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
									if(reWriteBatchedInserts != null) {
										databaseInfo.getDriverProperties().put(
												"reWriteBatchedInserts",
												String.valueOf(reWriteBatchedInserts)
										);
									}
								}
							}
						} else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
							// The newer MySQL connection type is tried first, then the older
							// ConnectionProperties type. Both paths store under cachePrepStmts and
							// prepStmtCacheSize, the keys the statement cache check reads.
							Class<? extends Connection> connectionClass =
									ReflectionUtils.getClassOrNull("com.mysql.cj.jdbc.JdbcConnection");
							if(connectionClass != null) {
								Connection dbConnection = connection.unwrap(connectionClass);
								Object propertySet = ReflectionUtils.invokeGetterOrNull(dbConnection, "propertySet");
								if(propertySet != null) {
									Object runtimeProperty = ReflectionUtils.invokeMethodOrNull(propertySet, "getBooleanProperty", "cachePrepStmts");
									if(runtimeProperty != null) {
										databaseInfo.getDriverProperties().put("cachePrepStmts", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
									}
									runtimeProperty = ReflectionUtils.invokeMethodOrNull(propertySet, "getIntegerProperty", "prepStmtCacheSize");
									if(runtimeProperty != null) {
										databaseInfo.getDriverProperties().put("prepStmtCacheSize", ReflectionUtils.invokeGetter(runtimeProperty, "value"));
									}
								}
							} else {
								connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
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
								}
							}
						} else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
							// The size read from statementCacheSize is stored under
							// implicitStatementCacheSize, the key the Oracle branch of the
							// statement cache check reads.
							Class<? extends Connection> connectionClass =
									ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");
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
						} else if(DatabaseType.SQLSERVER == databaseInfo.getDatabaseType()) {
							Class<? extends Connection> connectionClass =
									ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
							if(connectionClass != null) {
								Connection dbConnection = connection.unwrap(connectionClass);
								// The whole activeConnectionProperties object is copied. This is
								// where the SQL Server statement pooling and
								// sendStringParametersAsUnicode checks find their keys.
								Properties activeConnectionProperties = ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
								if(activeConnectionProperties != null) {
									databaseInfo.getDriverProperties().putAll(
											(Map<? extends String, ? extends Object>) (Map) activeConnectionProperties
									);
								}
							}
						}
					} catch ( SQLException e ) {
						// A metadata failure is only logged, so the fetch size lookup below is
						// still attempted on the same connection.
						LogUtils.LOGGER.warn( "Could not resolve the DatabaseInfo. Some database checks will be disabled." );
					}
					// A separate Statement is created only to read the driver's default fetch
					// size. It is closed in finally, and close failures are ignored so they cannot
					// hide the result.
					Statement statement = null;
					try {
						statement = connection.createStatement();
						jdbcFetchSizeHolder.set(statement.getFetchSize());
					} catch ( SQLException e ) {
						LogUtils.LOGGER.warn( "Could not resolve the JDBC Statement fetch size. Some database checks will be disabled." );
					} finally {
						try {
							if ( statement != null ) {
								statement.close();
							}
						}
						catch ( SQLException ignored ) {
						}

					}
				});
			}
			catch ( Exception e ) {
				LogUtils.LOGGER.warn( "The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled." );
			}
			// Returned in all cases, including after the failure path above.
			return new DatabaseMetadataContext( databaseInfoAtomicReference.get(), jdbcFetchSizeHolder.get() );
		}

	}

	/**
	 * Adapts DatabaseInfo to Hibernate's DialectResolutionInfoSource and builds a new info object
	 * on every call; DatabaseMetadataContext caches the first one.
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
	 * Declares no methods of its own, so DatabaseInfo's inherited accessors are what the dialect
	 * factory and the dialect check read.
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
	 * An immutable name and value pair for one configuration property as it was found.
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
			// The action is parsed once, at construction. Names starting with
			// "jakarta.persistence" use the JPA parser; all others, the hbm2ddl and javax keys
			// included, use the hbm2ddl parser.
			this.schemaGenerationAction = name.startsWith("jakarta.persistence") ?
					org.hibernate.tool.schema.Action.interpretJpaSetting(value) :
					org.hibernate.tool.schema.Action.interpretHbm2ddlSetting(value);
		}

		org.hibernate.tool.schema.Action getSchemaGenerationAction() {
			return schemaGenerationAction;
		}
	}

	/**
	 * Each metadata read is guarded on its own, so one failure leaves only that field at null or 0
	 * and logs a warning. The driver version getters are called without a try because JDBC
	 * declares them without SQLException.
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
		catch ( SQLException ignore ) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDatabaseProductName. Some database checks will be disabled." );
		}
		try {
			databaseVersion = databaseMetaData.getDatabaseProductVersion();
		}
		catch ( SQLException ignore ) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDatabaseProductVersion. Some database checks will be disabled." );
		}
		try {
			databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
		}
		catch ( SQLException ignore ) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDatabaseMajorVersion. Some database checks will be disabled." );
		}
		try {
			databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
		}
		catch ( SQLException ignore ) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDatabaseMinorVersion. Some database checks will be disabled." );
		}
		try {
			driverName = databaseMetaData.getDriverName();
		}
		catch ( SQLException ignore ) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getDriverName. Some database checks will be disabled." );
		}
		int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
		int driverMinorVersion = databaseMetaData.getDriverMinorVersion();
		try {
			sqlKeywords = databaseMetaData.getSQLKeywords();
		}
		catch ( SQLException ignore ) {
			LogUtils.LOGGER.warn( "Could not resolve the DatabaseMetaData#getSQLKeywords. Some database checks will be disabled." );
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

	@Override
	public final int getSignature() {
		return 2137312637;
	}
}
