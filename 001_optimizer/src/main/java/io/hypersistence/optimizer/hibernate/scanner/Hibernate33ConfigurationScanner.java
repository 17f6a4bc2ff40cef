/*
 * Inspects a Hibernate 3.3 session factory and its JDBC connection and reports settings worth
 * changing as events. The constructor probes the database once through a temporary session and
 * stores the results in an immutable DatabaseMetadataContext: the dialect Hibernate would infer, a
 * DatabaseInfo whose driver-property map is filled per database type, and the default Statement
 * fetch size. scan() then hands a series of Action objects to the inherited executor. Each Action
 * reads the factory settings, the raw session factory properties or that context, and sends events
 * through the inherited sender. When the probe fails, the context fields stay null and the checks
 * that depend on them send nothing.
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
import io.hypersistence.optimizer.hibernate.event.configuration.logging.ConsoleStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.MultiLineStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.logging.SqlCommentStatementLoggingEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.schema.SchemaGenerationEvent;
import io.hypersistence.optimizer.jdbc.event.batching.JdbcBatchToBulkInsertEvent;
import io.hypersistence.optimizer.jdbc.event.caching.JdbcStatementCacheSizeEvent;
import io.hypersistence.optimizer.jdbc.event.encoding.SqlServerSendStringParametersAsUnicodeEvent;
import io.hypersistence.optimizer.util.DatabaseInfo;
import io.hypersistence.optimizer.util.DatabaseType;
import io.hypersistence.optimizer.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.ConnectionReleaseMode;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.DatasourceConnectionProvider;
import org.hibernate.connection.DriverManagerConnectionProvider;
import org.hibernate.connection.UserSuppliedConnectionProvider;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.jdbc.Work;
import org.hibernate.jdbc.util.SQLStatementLogger;

import static io.hypersistence.optimizer.util.LogUtils.LOGGER;

/**
 * Hibernate 3.3 configuration scanner.
 * <p>
 * Scans the current Hibernate configuration to make sure it uses optimal JDBC properties.
 *
 */
public final class Hibernate33ConfigurationScanner extends AbstractHibernate33Scanner {

	private final DatabaseMetadataContext databaseMetadataContext;

	private final Properties sessionFactoryProperties = ReflectionUtils.getFieldValue(
		getSessionFactory(), "properties"
	);

	public Hibernate33ConfigurationScanner(ConfigContext context) {
		super(context);
		// The database probe runs once, eagerly, at construction; every later scan reads the
		// stored results instead of opening another connection.
		this.databaseMetadataContext = DatabaseMetadataContext.newInstance(getSessionFactory(), sessionFactoryProperties);
	}

	@Override
	public final void scan() {
		// Each call submits one or more Actions; the order here is only the order of submission,
		// and no Action reads another's output.
		scanConnectionProvider();
		scanDialect();
		scanTransaction();
		scanConfigurationProperties();
		scanDriverProperties();
	}

	/**
	 * Scans the {@link ConnectionProvider} configured via the current {@link SessionFactory}.
	 */
	private void scanConnectionProvider() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// DriverManagerConnectionProvider sends its own event; any other provider that is
				// neither DatasourceConnectionProvider nor UserSuppliedConnectionProvider sends
				// DataSourceConnectionProviderEvent carrying its class name; a null provider or
				// either of those two sends nothing.
				ConnectionProvider connectionProvider = getSessionFactory().getSettings().getConnectionProvider();
				if(connectionProvider != null) {
					if(connectionProvider instanceof DriverManagerConnectionProvider) {
						sender.send(new DriverManagerConnectionProviderEvent());
					}
					else if(!(connectionProvider instanceof DatasourceConnectionProvider) &&
							!(connectionProvider instanceof UserSuppliedConnectionProvider)) {
						sender.send(new DataSourceConnectionProviderEvent(connectionProvider.getClass().getName()));
					}
				}
			}
		});
	}

	/**
	 * Scans the DatabaseMetaData if it suggests a different dialect than the one configured by via {@link SessionFactory}.
	 */
	private void scanDialect() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				final Dialect suggestedDialect = databaseMetadataContext.getSuggestedDialect();

				// An event needs a suggestion whose class differs from the configured dialect and
				// is not one of its superclasses. If the configured dialect subclasses the
				// suggested one, no event is sent. A null suggestion (factory class absent or
				// resolution failed) also sends nothing.
				if(suggestedDialect != null &&
						!suggestedDialect.getClass().equals(dialect.getClass()) &&
						!suggestedDialect.getClass().isAssignableFrom(dialect.getClass())) {
					sender.send(new DialectVersionEvent(dialect.getClass().getName(), suggestedDialect.getClass().getName()));
				}
			}
		});
	}

	/**
	 * Scans if the configured {@link ConnectionReleaseMode} and whether a {@link TransactionManager} is configured via the current {@link SessionFactory}.
	 */
	private void scanTransaction() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				if(ConnectionReleaseMode.AFTER_STATEMENT == getSessionFactory().getSettings().getConnectionReleaseMode()) {
					// The event records whether a TransactionManagerLookup is configured alongside
					// the after-statement release mode.
					sender.send(new ConnectionReleaseAfterStatementEvent(
							getSessionFactory().getSettings().getTransactionManagerLookup() != null
					));
				}
			}
		});
	}

	/**
	 * Scans the configuration properties via the current {@link SessionFactory}.
	 */
	private void scanConfigurationProperties() {
		scanLoggingProperties();
		scanBatchingProperties();
		scanFetchingProperties();
		scanSchemaGenerationProperties();
	}

	/**
	 * Scans the JDBC driver properties.
	 */
	private void scanDriverProperties() {
		scanStatementCachingProperties();
		scanBasicProperties();
	}

	/**
	 * Scans the logging configuration properties via the current {@link SessionFactory}.
	 */
	private void scanLoggingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				SQLStatementLogger sqlStatementLogger = getSessionFactory().getSettings().getSqlStatementLogger();
				// The three checks are independent, so one scan can send zero to three logging
				// events.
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
	 * Scans the batching configuration properties via the current {@link SessionFactory}.
	 * <ul>
	 *     <li>{@code hibernate.jdbc.batch_size}</li>
	 *     <li>{@code hibernate.order_inserts}</li>
	 *     <li>{@code hibernate.order_updates}</li>
	 *     <li>{@code hibernate.jdbc.batch_versioned_data}</li>
	 * </ul>
	 */
	private void scanBatchingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// A batch size of 0 or 1 sends only JdbcBatchSizeEvent; the ordering and
				// versioned-data checks apply only once batching is active, for example at size
				// 30.
				if(getSessionFactory().getSettings().getJdbcBatchSize() <= 1) {
					sender.send(new JdbcBatchSizeEvent());
				} else {
					if(!getSessionFactory().getSettings().isOrderInsertsEnabled()) {
						sender.send(new JdbcBatchOrderInsertsEvent());
					}
					if(!getSessionFactory().getSettings().isOrderUpdatesEnabled()) {
						sender.send(new JdbcBatchOrderUpdatesEvent());
					}
					if(!getSessionFactory().getSettings().isJdbcBatchVersionedData() &&
							isDialectSupportingBatchVersionedEntities()) {
						sender.send(new JdbcBatchVersionedEntitiesEvent());
					}
				}
				// The bulk-insert rewrite check runs whatever the batch size is, but only when the
				// probe produced a DatabaseInfo.
				if(databaseMetadataContext.databaseInfo != null) {
					DatabaseType databaseType = databaseMetadataContext.databaseInfo.getDatabaseType();
					if(DatabaseType.POSTGRESQL.equals(databaseType)) {
						// For PostgreSQL this key holds a String, either parsed from the URL or
						// written with String.valueOf during the probe; a missing key counts as
						// false and sends the event.
						String reWriteBatchedInsertsValue = (String)
								databaseMetadataContext.databaseInfo.getDriverProperties()
										.get("reWriteBatchedInserts");

						boolean reWriteBatchedInserts = false;
						if(reWriteBatchedInsertsValue != null) {
							reWriteBatchedInserts = Boolean.parseBoolean(reWriteBatchedInsertsValue);
						}
						if(!reWriteBatchedInserts) {
							sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
						}
					} else if(DatabaseType.MYSQL.equals(databaseType)) {
						// For MySQL the value is the object the driver getter returned, so only a
						// Boolean TRUE counts as enabled; absent or anything else sends the event.
						boolean rewriteBatchedStatements = Boolean.TRUE.equals(
								databaseMetadataContext.databaseInfo.getDriverProperties()
								.get("rewriteBatchedStatements"));
						if(!rewriteBatchedStatements) {
							sender.send(new JdbcBatchToBulkInsertEvent(databaseMetadataContext.databaseInfo));
						}
					}
				}
			}
		});
	}

	/**
	 * Scans the fetching configuration properties via the current {@link SessionFactory}.
	 * <ul>
	 *     <li>{@code hibernate.jdbc.fetch_size}</li>
	 * </ul>
	 */
	private void scanFetchingProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Integer jdbcFetchSizeConfigurationProperty = getSessionFactory().getSettings().getJdbcFetchSize();
				// With a positive default fetch size D: a configured size at or below D sends
				// INCREASE with the configured value, and no configured size sends INCREASE with
				// D. For D = 10, a configured 10 sends an event and 50 sends nothing. With D null
				// or non-positive, a configured size sends USE_DEFAULT.
				Integer defaultJdbcFetchSize = databaseMetadataContext.getJdbcFetchSize();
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

				} else if(jdbcFetchSizeConfigurationProperty != null) {
					sender.send(new JdbcFetchSizeEvent(
							jdbcFetchSizeConfigurationProperty,
							JdbcFetchSizeEvent.JdbcFetchSizeOptimalStrategy.USE_DEFAULT_FETCH_SIZE
					));
				}
			}
		});
	}

	/**
	 * Scans the schema generation configuration properties via the current {@link SessionFactory}.
	 * <ul>
	 *     <li>{@code hibernate.hbm2ddl.auto}</li>
	 * </ul>
	 */
	private void scanSchemaGenerationProperties() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				ConfigurationPropertyValue configurationPropertyValue = getSchemaGenerationConfigurationPropertyValue();
				if(configurationPropertyValue != null) {
					String schemaGenerationAction = configurationPropertyValue.getValue();
					// This is a substring test, so "create-drop" and "update" match, while
					// "validate" or any value without the three words sends nothing.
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
	 * Reads hibernate.hbm2ddl.auto from the raw session factory properties and returns null when
	 * it is unset, which makes the schema check send nothing.
	 */
	private ConfigurationPropertyValue getSchemaGenerationConfigurationPropertyValue() {
		String configurationProperty = "hibernate.hbm2ddl.auto";
		String configurationPropertyValue = (String) sessionFactoryProperties.get(
			configurationProperty
		);
		if(configurationPropertyValue != null) {
			return new ConfigurationPropertyValue(
				configurationProperty,
				configurationPropertyValue
			);
		}
		return null;
	}

	private boolean isDialectSupportingBatchVersionedEntities() {
		// ReflectionUtils picks a Dialect class from the configured dialect's hierarchy given the
		// org.hibernate.dialect package. A null result counts as supported. Otherwise only a
		// simple name starting with "Oracle" counts as unsupported.
		Class<? extends Dialect> superClassDialect = ReflectionUtils.getFirstSuperClassFromPackage(
			dialect.getClass(),
			"org.hibernate.dialect"
		);
		//Oracle dialects are treated as not supporting batched versioned data
		return superClassDialect == null || !superClassDialect.getSimpleName().startsWith("Oracle");
	}

	/**
	 * Scans the JDBC Statement cache configuration from the JDBC driver properties.
	 */
	private void scanStatementCachingProperties() {
		// The Action is submitted only when the probe produced a DatabaseInfo, so its body can
		// dereference it freely.
		if(databaseMetadataContext.databaseInfo != null) {
			executor.execute(new Action() {
				@Override
				public void execute() {
					// Defaults mean "enabled, size 256", so a database type not handled below
					// never sends an event. The event fires when caching is off or the size is
					// below 256; a PostgreSQL preparedStatementCacheQueries of "100" yields 100
					// and sends it.
					boolean statementCacheEnabled = true;
					int statementCacheSize = 256;

					if(DatabaseType.POSTGRESQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						String preparedStatementCacheQueries = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("preparedStatementCacheQueries");
						if(preparedStatementCacheQueries != null) {
							// A non-numeric string makes Integer.parseInt throw
							// NumberFormatException, which propagates out of execute().
							statementCacheSize = Integer.parseInt(preparedStatementCacheQueries);
						}
					} else if(DatabaseType.MYSQL.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						// MySQL values are the getter results stored during the probe; caching
						// counts as enabled only for Boolean TRUE, so a missing key reports it as
						// disabled.
						statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("cachePrepStmts"));
						Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("prepStmtCacheSize");
						if(prepStmtCacheSize != null) {
							statementCacheSize = prepStmtCacheSize;
						}
					} else if(DatabaseType.ORACLE.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						statementCacheEnabled = Boolean.TRUE.equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitCachingEnabled"));
						// The probe stores Oracle's statementCacheSize getter result under this
						// key.
						Integer prepStmtCacheSize = (Integer) databaseMetadataContext.databaseInfo.getDriverProperties().get("implicitStatementCacheSize");
						if(prepStmtCacheSize != null) {
							statementCacheSize = prepStmtCacheSize;
						}
					} else if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						// SQL Server pooling counts as enabled only when disableStatementPooling
						// is exactly the string "false"; a missing property therefore reports it
						// as disabled.
						statementCacheEnabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("disableStatementPooling"));
						String statementPoolingCacheSize = (String) databaseMetadataContext.databaseInfo.getDriverProperties().get("statementPoolingCacheSize");
						if(statementPoolingCacheSize != null) {
							statementCacheSize = Integer.parseInt(statementPoolingCacheSize);
						}
					}
					if(!statementCacheEnabled || statementCacheSize < 256) {
						sender.send(new JdbcStatementCacheSizeEvent(databaseMetadataContext.databaseInfo, statementCacheEnabled, statementCacheSize));
					}
				}
			});
		}
	}

	private void scanBasicProperties() {
		if(this.databaseMetadataContext.databaseInfo != null) {
			executor.execute(new Action() {
				@Override
				public void execute() {
					if(DatabaseType.SQLSERVER.equals(databaseMetadataContext.databaseInfo.getDatabaseType())) {
						// The event is sent unless sendStringParametersAsUnicode is exactly the
						// string "false", so an absent property also triggers it.
						boolean sendStringParametersAsUnicodeDisabled = Boolean.FALSE.toString().equals(databaseMetadataContext.databaseInfo.getDriverProperties().get("sendStringParametersAsUnicode"));
						if(!sendStringParametersAsUnicodeDisabled) {
							sender.send(new SqlServerSendStringParametersAsUnicodeEvent(databaseMetadataContext.databaseInfo));
						}
					}
				}
			});
		}
	}

	/**
	 * Immutable result of the one-time database probe; the outer class reads databaseInfo
	 * directly. Any of the three fields may be null when its part of the probe failed.
	 */
	static final class DatabaseMetadataContext {
		private final Dialect suggestedDialect;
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
		 * Opens a temporary session and runs three independent try blocks inside doWork: dialect
		 * suggestion, DatabaseInfo with driver properties, and fetch size. A failure in one leaves
		 * only its holder null. AtomicReference holders carry results out of the anonymous Work
		 * class, since it can only capture effectively final locals.
		 */
		static DatabaseMetadataContext newInstance(SessionFactoryImplementor sessionFactory, final Properties sessionFactoryProperties) {
			final AtomicReference<Dialect> suggestedDialectHolder = new AtomicReference<>();
			final AtomicReference<DatabaseInfo> databaseInfoAtomicReference = new AtomicReference<>();
			final AtomicReference<Integer> jdbcFetchSizeHolder = new AtomicReference<>();

			org.hibernate.Session temporarySession = null;
			try {
				temporarySession = sessionFactory.openTemporarySession();
				temporarySession.doWork(new Work() {
					@Override
					public void execute(java.sql.Connection connection) {
						try {
							// The factory is looked up by name; if it is absent, no suggestion is
							// made.
							Class dialectFactoryClass = ReflectionUtils.getClassOrNull("org.hibernate.dialect.resolver.DialectFactory");

							if(dialectFactoryClass != null) {
								Properties properties = new Properties();
								// Working on a copy keeps the shared sessionFactoryProperties
								// untouched. Removing the dialect key makes the factory infer a
								// dialect from the connection instead of returning the configured
								// one.
								properties.putAll(sessionFactoryProperties);
								properties.remove(Environment.DIALECT);

								Method buildDialectMethod = ReflectionUtils.getMethod(
										dialectFactoryClass,
										"buildDialect", Properties.class, java.sql.Connection.class
								);

								suggestedDialectHolder.set((Dialect) ReflectionUtils.invokeStaticMethod(buildDialectMethod, properties, connection));
							}
						} catch (Exception e) {
							LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
						}

						try {
							DatabaseMetaData databaseMetaData = connection.getMetaData();

							// The DatabaseInfo is published before the driver-specific enrichment,
							// so it survives even if the enrichment throws SQLException partway.
							DatabaseInfo databaseInfo = getDatabaseInfo(databaseMetaData);
							databaseInfoAtomicReference.set(databaseInfo);

							if(DatabaseType.POSTGRESQL == databaseInfo.getDatabaseType()) {
								// Both driver classes must be loadable; the URL is parsed into
								// driver properties first, then the live reWriteBatchedInserts
								// field overwrites any URL value because it is put afterwards.
								Class<? extends java.sql.Connection> connectionClass = ReflectionUtils.getClassOrNull("org.postgresql.jdbc.PgConnection");
								Class driverClass = ReflectionUtils.getClassOrNull("org.postgresql.Driver");
								if(connectionClass != null && driverClass != null) {
									java.sql.Connection dbConnection = connection.unwrap(connectionClass);
									String url = ReflectionUtils.invokeMethodOrNull(dbConnection, "getURL");
									if(url != null) {
										Properties driverProperties = ReflectionUtils.invokeStaticMethodOrNull(
												driverClass, "parseURL", url, new Properties());
										if(driverProperties != null) {
											databaseInfo.getDriverProperties().putAll((Map) driverProperties);
										}
									}
									Object queryExecutor = ReflectionUtils.getFieldValueOrNull(dbConnection, "queryExecutor");
									if(queryExecutor != null) {
										Object reWriteBatchedInserts = ReflectionUtils.getFieldValueOrNull(queryExecutor, "reWriteBatchedInserts");
										if(reWriteBatchedInserts != null) {
											databaseInfo.getDriverProperties().put("reWriteBatchedInserts", String.valueOf(reWriteBatchedInserts));
										}
									}
								}
							} else if(DatabaseType.MYSQL == databaseInfo.getDatabaseType()) {
								// The values are stored as the raw getter results, which is why
								// the scans compare with Boolean.TRUE and cast to Integer rather
								// than parse strings.
								Class<? extends java.sql.Connection> connectionClass = ReflectionUtils.getClassOrNull("com.mysql.jdbc.ConnectionProperties");
								if(connectionClass != null) {
									java.sql.Connection dbConnection = connection.unwrap(connectionClass);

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
							} else if(DatabaseType.ORACLE == databaseInfo.getDatabaseType()) {
								Class<? extends java.sql.Connection> connectionClass = ReflectionUtils.getClassOrNull("oracle.jdbc.OracleConnection");
								if(connectionClass != null) {
									java.sql.Connection dbConnection = connection.unwrap(connectionClass);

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
								Class<? extends java.sql.Connection> connectionClass = ReflectionUtils.getClassOrNull("com.microsoft.sqlserver.jdbc.SQLServerConnection");
								if(connectionClass != null) {
									java.sql.Connection dbConnection = connection.unwrap(connectionClass);
									// The connection's active properties are copied wholesale; the
									// SQL Server scans then read disableStatementPooling,
									// statementPoolingCacheSize and sendStringParametersAsUnicode
									// from them as strings.
									Properties activeConnectionProperties = ReflectionUtils.getFieldValueOrNull(dbConnection, "activeConnectionProperties");
									if(activeConnectionProperties != null) {
										databaseInfo.getDriverProperties().putAll((Map) activeConnectionProperties);
									}
								}
							}
						} catch (SQLException ignore) {
							LOGGER.warn("Could not resolve the DatabaseInfo. Some database checks will be disabled.");
						}

						// A freshly created Statement reports the driver's default fetch size. The
						// statement is closed in finally, and a failure while closing is ignored
						// so it cannot hide the recorded value.
						Statement statement = null;
						try {
							statement = connection.createStatement();
							jdbcFetchSizeHolder.set(statement.getFetchSize());
						} catch (SQLException e) {
							LOGGER.warn("Could not resolve the JDBC Statement fetch size. Some database checks will be disabled.");
						} finally {
							try {
								if(statement != null) {
									statement.close();
								}
							} catch (SQLException ignore) {
							}
						}
					}
				});
			} catch (Exception e) {
				// Reached when opening the session or doWork itself fails; the holders keep
				// whatever was set before the failure, and the context is still built.
				LOGGER.warn("The DatabaseMetadataContext could not be instantiated. Some database checks will be disabled.");
			} finally {
				// The temporary session is always closed when it was opened, and errors on close
				// are swallowed so construction still returns a context.
				if(temporarySession != null) {
					try {
						temporarySession.close();
					} catch (Exception ignore) {
					}
				}
			}

			// Any holder may still be null here; consumers check for null before use.
			return new DatabaseMetadataContext(suggestedDialectHolder.get(), databaseInfoAtomicReference.get(), jdbcFetchSizeHolder.get());
		}
	}

	/**
	 * Pairs a configuration property name with its raw string value so the schema generation event
	 * can report both.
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
	 * Each metadata call gets its own try so one failure keeps the other values; failed fields
	 * stay null or 0.
	 */
	private static DatabaseInfo getDatabaseInfo(DatabaseMetaData databaseMetaData) {
		String databaseName = null;
		int databaseMajorVersion = 0;
		int databaseMinorVersion = 0;
		String driverName = null;

		try {
			databaseName = databaseMetaData.getDatabaseProductName();
		} catch (SQLException ignore) {
			LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseProductName. Some database checks will be disabled.");
		}
		try {
			databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
		} catch (SQLException ignore) {
			LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMajorVersion. Some database checks will be disabled.");
		}
		try {
			databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
		} catch (SQLException ignore) {
			LOGGER.warn("Could not resolve the DatabaseMetaData#getDatabaseMinorVersion. Some database checks will be disabled.");
		}
		try {
			driverName = databaseMetaData.getDriverName();
		} catch (SQLException ignore) {
			LOGGER.warn("Could not resolve the DatabaseMetaData#getDriverName. Some database checks will be disabled.");
		}

		// These two JDBC methods declare no SQLException, so they are called without a guard.
		int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
		int driverMinorVersion = databaseMetaData.getDriverMinorVersion();

		return new DatabaseInfo(databaseName, databaseMajorVersion, databaseMinorVersion,
				driverName, driverMajorVersion, driverMinorVersion);
	}

	@Override
	public final int getSignature() {
		// Returns the same constant for every instance; it is not derived from any field.
		return -173352958;
	}
}
