/*
 * Adds runtime checks to Hibernate 7 by subclassing the session factory, so that sessions, queries
 * and JDBC select executions pass through decorators that watch for suspicious usage and send
 * events through the configured event sender. The constructor appends extra listeners to the event
 * listener groups and swaps in a JdbcServices wrapper. The listeners receive the raw session, so
 * they look up the matching SessionDecorator through the factory's resolve method, which uses a
 * map keyed by the raw session. setContext must run before sessions are opened: until it creates
 * the ActionExecutor, decorate returns sessions undecorated, and every check also stays silent
 * while the context or executor is null. Session-level state such as the flushed, changed and
 * read-write flags, the connection contexts and the recorded secondary fetches is checked when the
 * session closes or when a transaction completes.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.action.ActionExecutor;
import io.hypersistence.optimizer.core.action.ActionFactory;
import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;
import io.hypersistence.optimizer.hibernate.event.connection.ConnectionEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.equality.Entity8335353652Event;
import io.hypersistence.optimizer.hibernate.event.query.QueryEvent;
import io.hypersistence.optimizer.hibernate.event.session.NPlusOneQueryEntityFetchingEvent;
import io.hypersistence.optimizer.hibernate.event.session.SecondaryQueryEntityFetchingEvent;
import io.hypersistence.optimizer.hibernate.event.session.Session215454269Event;
import io.hypersistence.optimizer.hibernate.event.session.Session944616647Event;
import io.hypersistence.optimizer.hibernate.event.session.SessionEvent;
import io.hypersistence.optimizer.util.CollectionUtils;
import io.hypersistence.optimizer.util.ReflectionUtils;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.CacheRetrieveMode;
import jakarta.persistence.CacheStoreMode;
import jakarta.persistence.EntityGraph;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.FlushModeType;
import jakarta.persistence.LockModeType;
import jakarta.persistence.Parameter;
import jakarta.persistence.PessimisticLockScope;
import jakarta.persistence.SynchronizationType;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Timeout;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.Type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Stream;

import org.hibernate.BaseSessionEventListener;
import org.hibernate.CacheMode;
import org.hibernate.CallbackException;
import org.hibernate.ConnectionReleaseMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MappingException;
import org.hibernate.ScrollMode;
import org.hibernate.Session;
import org.hibernate.SessionEventListener;
import org.hibernate.Transaction;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.boot.spi.MetadataImplementor;
import org.hibernate.boot.spi.SessionFactoryOptions;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.LobCreationContext;
import org.hibernate.engine.jdbc.LobCreator;
import org.hibernate.engine.jdbc.connections.spi.JdbcConnectionAccess;
import org.hibernate.engine.jdbc.env.spi.ExtractedDatabaseMetaData;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.engine.jdbc.spi.SqlExceptionHelper;
import org.hibernate.engine.jdbc.spi.SqlStatementLogger;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.engine.spi.PersistenceContext;
import org.hibernate.engine.spi.SessionDelegatorBaseImpl;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.event.internal.DefaultLoadEventListener;
import org.hibernate.event.spi.DeleteContext;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.LoadEvent;
import org.hibernate.event.spi.LoadEventListener;
import org.hibernate.event.spi.LockEvent;
import org.hibernate.event.spi.LockEventListener;
import org.hibernate.event.spi.MergeContext;
import org.hibernate.event.spi.PersistContext;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.RefreshContext;
import org.hibernate.graph.GraphSemantic;
import org.hibernate.graph.RootGraph;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.hibernate.metamodel.model.domain.BasicDomainType;
import org.hibernate.metamodel.model.domain.EntityDomainType;
import org.hibernate.metamodel.model.domain.PathSource;
import org.hibernate.metamodel.model.domain.PersistentAttribute;
import org.hibernate.metamodel.model.domain.internal.EmbeddedSqmPathSource;
import org.hibernate.metamodel.model.domain.internal.EntityTypeImpl;
import org.hibernate.metamodel.model.domain.internal.SingularAttributeImpl;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.KeyedPage;
import org.hibernate.query.KeyedResultList;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Page;
import org.hibernate.query.ParameterMetadata;
import org.hibernate.query.Query;
import org.hibernate.query.QueryFlushMode;
import org.hibernate.query.QueryParameter;
import org.hibernate.query.ResultListTransformer;
import org.hibernate.query.SelectionQuery;
import org.hibernate.query.TupleTransformer;
import org.hibernate.query.results.internal.dynamic.DynamicResultBuilderEntityStandard;
import org.hibernate.query.spi.QueryImplementor;
import org.hibernate.query.spi.QueryOptions;
import org.hibernate.query.spi.QueryParameterBindings;
import org.hibernate.query.spi.ScrollableResultsImplementor;
import org.hibernate.query.sql.internal.NativeQueryImpl;
import org.hibernate.query.sql.spi.NamedNativeQueryMemento;
import org.hibernate.query.sql.spi.NativeQueryImplementor;
import org.hibernate.query.sqm.SqmPathSource;
import org.hibernate.query.sqm.internal.QuerySqmImpl;
import org.hibernate.query.sqm.tree.SqmStatement;
import org.hibernate.query.sqm.tree.domain.SqmBasicValuedSimplePath;
import org.hibernate.query.sqm.tree.expression.SqmExpression;
import org.hibernate.query.sqm.tree.from.SqmRoot;
import org.hibernate.query.sqm.tree.predicate.SqmComparisonPredicate;
import org.hibernate.query.sqm.tree.predicate.SqmJunctionPredicate;
import org.hibernate.query.sqm.tree.predicate.SqmPredicate;
import org.hibernate.query.sqm.tree.predicate.SqmWhereClause;
import org.hibernate.query.sqm.tree.select.SqmOrderByClause;
import org.hibernate.query.sqm.tree.select.SqmSelectClause;
import org.hibernate.query.sqm.tree.select.SqmSelectStatement;
import org.hibernate.query.sqm.tree.select.SqmSelectableNode;
import org.hibernate.resource.jdbc.spi.PhysicalConnectionHandlingMode;
import org.hibernate.resource.transaction.spi.TransactionCoordinator;
import org.hibernate.sql.ast.spi.ParameterMarkerStrategy;
import org.hibernate.sql.exec.spi.ExecutionContext;
import org.hibernate.sql.exec.spi.JdbcOperationQuerySelect;
import org.hibernate.sql.exec.spi.JdbcParameterBinding;
import org.hibernate.sql.exec.spi.JdbcParameterBindings;
import org.hibernate.sql.exec.spi.JdbcSelectExecutor;
import org.hibernate.sql.results.spi.ListResultsConsumer;
import org.hibernate.sql.results.spi.ResultsConsumer;
import org.hibernate.sql.results.spi.RowTransformer;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.BasicTypeReference;

import static io.hypersistence.optimizer.util.LogUtils.LOGGER;

/**
 * Hibernate70SessionFactory - Hibernate 7.0 implementation of the SessionFactory
 *
 */
final class Hibernate70SessionFactory extends SessionFactoryImpl implements
		ActionFactory,
		ContextConfigSetter,
		SessionDecoratorResolver<Hibernate70SessionFactory.SessionDecorator> {

	/**
	 * Stays null until setContext runs; every check tests it before sending an event, so a factory
	 * without a context runs with all checks off.
	 */
	private transient ConfigContext context;

	/**
	 * Built by setContext from this factory. While it is null, decorate hands back the plain
	 * session, and the checks that run through executeThrough are skipped.
	 */
	private transient ActionExecutor executor;

	/**
	 * Holds the (entity class, method name) pairs that already went through the equality check
	 * once. Because lookups use EntityStateTransitionMethod.equals, Post with "persist" and Post
	 * with "merge" are separate entries, and each is checked on its first call only.
	 */
	private final CopyOnWriteArrayList<EntityStateTransitionMethod> entityStateTransitionMethodCache = new CopyOnWriteArrayList<>();

	/**
	 * One EntityIdentifierInfo per entity type, built on first use by resolveEntityIdentifierInfo
	 * and reused by every later query that asks about the same type.
	 */
	private final Map<EntityTypeImpl, EntityIdentifierInfo> entityIdentifierInfoCache = new ConcurrentHashMap<>();

	/**
	 * Maps each raw delegate session to its decorator, so listeners that only see the raw session
	 * can still reach the decorator. The synchronized wrapper is needed because sessions may open
	 * and close on different threads; close removes its own entry.
	 */
	private final transient Map<Session, SessionDecorator> sessionDecoratorMap;

	/**
	 * Runs the super constructor first, because the event listener groups and the jdbcServices
	 * field read below only exist after it returns. Any exception in the setup only logs a
	 * warning; listeners already appended before the failure stay in place, and the rest are not
	 * installed.
	 */
	Hibernate70SessionFactory(
			MetadataImplementor metadata,
			SessionFactoryOptions options,
			BootstrapContext bootstrapContext) {
		super( metadata, options, bootstrapContext );
		// Until this assignment the field is null, which is why resolve and close test it before
		// use.
		sessionDecoratorMap = Collections.synchronizedMap( new WeakHashMap<>() );
		// Each step below touches Hibernate internals, partly through reflection, so one catch
		// covers them all and lets the factory start even when a step fails.
		try {
			//LOCK
			this
					.getEventListenerGroups().eventListenerGroup_LOCK
					.appendListener( LockEventListenerDecorator.INSTANCE );

			//POST_LOAD
			this
					.getEventListenerGroups().eventListenerGroup_POST_LOAD
					.appendListener(
							new HypersistencePostLoadEventListener( this )
					);

			//POST_INSERT, POST_UPDATE, POST_DELETE
			HypersistenceEntityModificationEventListener entityModificationEventListener =
					new HypersistenceEntityModificationEventListener( this );
			// The same listener instance serves insert, update and delete, since all three only
			// mark the session as changed.
			this
					.getEventListenerGroups().eventListenerGroup_POST_INSERT
					.appendListener( entityModificationEventListener );
			this
					.getEventListenerGroups().eventListenerGroup_POST_UPDATE
					.appendListener( entityModificationEventListener );
			this
					.getEventListenerGroups().eventListenerGroup_POST_DELETE
					.appendListener( entityModificationEventListener );

			//LOAD
			LoadEventListener[] loadEventListeners = ReflectionUtils.getFieldValue(
					this.getEventListenerGroups().eventListenerGroup_LOAD,
					"listeners"
			);
			// The listeners array is the group's own field value, so writing into it changes the
			// group in place; the replacement keeps the position the default listener had. If no
			// DefaultLoadEventListener is present, the array stays as it was.
			for ( int i = 0; i < loadEventListeners.length; i++ ) {
				LoadEventListener loadEventListener = loadEventListeners[i];
				if ( loadEventListener instanceof DefaultLoadEventListener ) {
					// Only the first DefaultLoadEventListener is replaced; the break stops the
					// loop so a later one, if any, is left alone.
					loadEventListeners[i] = new HypersistenceLoadEventListener( this );
					break;
				}
			}

			//JdbcServices
			JdbcServices jdbcServices = getJdbcServices();
			// The current JdbcServices is read before the private field is overwritten, so the
			// decorator wraps the original and forwards to it. After this, select executions come
			// through JdbcSelectExecutorDecorator.
			ReflectionUtils.setFieldValue(
					this,
					"jdbcServices",
					new JdbcServicesDecorator( jdbcServices, this )
			);
		}
		catch ( Exception e ) {
			// Reached when any reflective step fails, for example because a field name does not
			// exist; the factory still works but some checks never fire.
			LOGGER.warn(
					"The Hibernate Session listeners could not be set, " +
							"and, for this reason, some runtime checks will be disabled."
			);
		}
	}

	@Override
	public ConfigContext getContext() {
		return this.context;
	}

	@Override
	public void setContext(ConfigContext config) {
		this.context = config;
		this.executor = new ActionExecutor( this );
	}

	@Override
	public SessionDecorator resolve(Object session) {
		if ( session instanceof SessionDecorator ) {
			return (SessionDecorator) session;
		}
		else if ( session instanceof Session && sessionDecoratorMap != null ) {
			return (SessionDecorator) sessionDecoratorMap.get( session );
		}
		return null;
	}

	@Override
	public SessionImplementor openSession() throws HibernateException {
		return decorate( super.openSession() );
	}

	@Override
	public SessionImplementor createEntityManager() {
		return decorate(
				(SessionImplementor) super.createEntityManager().unwrap( SessionImplementor.class )
		);
	}

	@Override
	public SessionImplementor createEntityManager(Map map) {
		return decorate(
				(SessionImplementor) super.createEntityManager( map ).unwrap( SessionImplementor.class )
		);
	}

	@Override
	public SessionImplementor createEntityManager(SynchronizationType synchronizationType) {
		return decorate(
				(SessionImplementor) super.createEntityManager( synchronizationType )
						.unwrap( SessionImplementor.class )
		);
	}

	@Override
	public SessionImplementor createEntityManager(SynchronizationType synchronizationType, Map map) {
		return decorate(
				(SessionImplementor) super.createEntityManager( synchronizationType, map )
						.unwrap( SessionImplementor.class )
		);
	}

	/**
	 * Builds the decorator inside executor.execute, so its construction runs under the executor's
	 * handling. The Holder carries the result out, because the anonymous Action cannot assign a
	 * local variable. If the action did not set it, the raw session is returned and never
	 * registered, so resolve later returns null for it.
	 */
	private SessionImplementor decorate(SessionImplementor session) {
		if ( executor != null ) {
			SessionDecorator.Holder decoratedSessionHolder = new SessionDecorator.Holder();
			executor.execute( new Action() {
				@Override
				public void execute() {
					decoratedSessionHolder.sessionDecorator = new SessionDecorator(
							session,
							Hibernate70SessionFactory.this
					);
				}
			} );
			SessionDecorator sessionDecorator = decoratedSessionHolder.sessionDecorator;
			if ( sessionDecorator != null ) {
				// Keyed by the raw session, because Hibernate passes the raw session, not the
				// decorator, to event listeners and execution contexts.
				sessionDecoratorMap.put( session, sessionDecorator );
				return sessionDecorator;
			}
		}
		return session;
	}

	@Override
	public <T> T unwrap(Class<T> cls) {
		if ( cls.isAssignableFrom( getClass() ) ) {
			return cls.cast( this );
		}

		return super.unwrap( cls );
	}

	/**
	 * Resolve the entity identifier info for the given entity type
	 *
	 * @param entityType the entity type
	 * @return the entity identifier info for the given entity type
	 */
	private EntityIdentifierInfo resolveEntityIdentifierInfo(EntityTypeImpl entityType) {
		// computeIfAbsent builds the info once per entity type; concurrent queries on the same
		// type share that one instance.
		return entityIdentifierInfoCache.computeIfAbsent( entityType, EntityIdentifierInfo::new );
	}

	/**
	 * Wraps one session: every call is delegated, while the session-level flags are recorded and
	 * the summary checks run on close. Query factory methods return decorated queries, and the
	 * state-transition methods add the one-time equality and managed-entity checks.
	 */
	public static final class SessionDecorator
			extends SessionDelegatorBaseImpl
			implements EventSource, Serializable {

		private final Hibernate70SessionFactory sessionFactoryDecorator;

		/**
		 * Taken as the last step of the constructor and read in checkSessionTimeout to measure how
		 * long the session stayed open.
		 */
		private final long sessionStartNanos;

		/**
		 * Created lazily by getTransactionContext and set back to null by resetTransactionContext,
		 * on close and, under AFTER_TRANSACTION release, after each transaction.
		 */
		private transient TransactionContext transactionContext;

		/**
		 * Stays null when the reflective swap of the delegate's interceptor fails;
		 * beforeTransactionCompletion checks for that before reading its lock map.
		 */
		private transient SessionInterceptorDecorator interceptorDecorator;

		/**
		 * Every secondary fetch event seen during the session; it is not cleared while the session
		 * is open, and close groups it by entity class for the N+1 check.
		 */
		private final List<SecondaryQueryEntityFetchingEvent> secondaryQueryEntityFetchingEvents = new ArrayList<>();

		/**
		 * Association fetches recorded by the load listener and not yet reported; the post-load
		 * listener drains this list after each entity load.
		 */
		private final List<EntityInfo> secondaryQueryEntityFetches = new ArrayList<>();

		/**
		 * Set when a flush ends while checks are enabled; together with changed and
		 * readWriteEntityLoaded it drives the redundant-flush check on close.
		 */
		private transient boolean flushed;

		/**
		 * Marks that the session changed data in a way the redundant-flush check should accept:
		 * JDBC work, bulk updates, and entity insert, update or delete events.
		 */
		private transient boolean changed;

		/**
		 * Set by the post-load listener once any entity not marked read-only has been loaded into
		 * this session.
		 */
		private transient boolean readWriteEntityLoaded;

		SessionDecorator(
				SessionImplementor delegate,
				Hibernate70SessionFactory sessionFactoryDecorator) {
			super( delegate );
			this.sessionFactoryDecorator = sessionFactoryDecorator;
			try {
				this.interceptorDecorator = new SessionInterceptorDecorator(
						this,
						delegate.getInterceptor()
				);
				// Replaces the private interceptor field of the wrapped session, so transaction
				// callbacks reach the decorator. The original interceptor is wrapped and still
				// called first for each callback.
				ReflectionUtils.setFieldValue( delegate, "interceptor", this.interceptorDecorator );
			}
			catch ( Exception e ) {
				LOGGER.warn(
						"The Hibernate Session interceptor could not be set, " +
								"and, for this reason, some runtime checks will be disabled."
				);
			}
			// Registered even when the interceptor swap failed, so connection, statement and flush
			// tracking still work in that case.
			delegate.addEventListeners(
					new SessionEventListener[] {
							new SessionListenerDecorator( this )
					}
			);
			sessionStartNanos = System.nanoTime();
		}

		@Override
		public SessionFactoryImplementor getFactory() {
			return this.sessionFactoryDecorator;
		}

		@Override
		public SessionFactoryImplementor getSessionFactory() {
			return this.sessionFactoryDecorator;
		}

		@Override
		public Object getDelegate() {
			delegate.getDelegate();
			return this;
		}

		@Override
		public EntityManagerFactory getEntityManagerFactory() {
			delegate.getEntityManagerFactory();
			return sessionFactoryDecorator;
		}

		@Override
		public QueryImplementor createQuery(String queryString) {
			return decorate( (QueryImplementor) super.createQuery( queryString ) );
		}

		@Override
		public <T> QueryImplementor<T> createQuery(String queryString, Class<T> resultClass) {
			return decorate( super.createQuery( queryString, resultClass ) );
		}

		@Override
		public <T> QueryImplementor<T> createQuery(CriteriaQuery<T> criteriaQuery) {
			return decorate( super.createQuery( criteriaQuery ) );
		}

		@Override
		public QueryImplementor createNamedQuery(String name) {
			return decorate( (QueryImplementor) super.createNamedQuery( name ) );
		}

		@Override
		public <T> QueryImplementor<T> createNamedQuery(String name, Class<T> resultClass) {
			return decorate( super.createNamedQuery( name, resultClass ) );
		}

		@Override
		public QueryImplementor getNamedQuery(String queryName) {
			return decorate( (QueryImplementor) super.getNamedQuery( queryName ) );
		}

		@Override
		public NativeQueryImplementor createNativeQuery(String sqlString) {
			return decorate( super.createNativeQuery( sqlString ) );
		}

		@Override
		public NativeQueryImplementor createNativeQuery(String sqlString, Class resultClass) {
			return decorate( super.createNativeQuery( sqlString, resultClass ) );
		}

		@Override
		public NativeQueryImplementor createNativeQuery(String sqlString, String resultSetMapping) {
			return decorate( super.createNativeQuery( sqlString, resultSetMapping ) );
		}

		@Override
		public void persist(Object entity) {
			EntityStateTransitionMethod entityStateTransitionMethod =
					new EntityStateTransitionMethod(
							entity.getClass(),
							"persist"
					);

			if ( !sessionFactoryDecorator
					.entityStateTransitionMethodCache
					.contains( entityStateTransitionMethod ) ) {

				// The snapshot must be taken before persist, since persist can assign the
				// identifier that hashCode depends on.
				Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );

				super.persist( entity );

				// checkEntityEquality returns false when checks are off or the check threw, and
				// then the pair is not cached, so the next persist of that class tries again.
				if ( checkEntityEquality( entity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache
							.add( entityStateTransitionMethod );
				}
			}
			else {
				super.persist( entity );
			}
		}

		@Override
		public void persist(String entityName, Object entity) {
			EntityStateTransitionMethod entityStateTransitionMethod =
					new EntityStateTransitionMethod(
							entity.getClass(),
							"persist"
					);

			if ( !sessionFactoryDecorator
					.entityStateTransitionMethodCache
					.contains( entityStateTransitionMethod ) ) {

				Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );

				super.persist( entityName, entity );

				if ( checkEntityEquality( entity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache
							.add( entityStateTransitionMethod );
				}
			}
			else {
				super.persist( entityName, entity );
			}
		}

		public void persist(String entityName, Object entity, PersistContext persistContext)
				throws HibernateException {
			EntityStateTransitionMethod entityStateTransitionMethod =
					new EntityStateTransitionMethod(
							entity.getClass(),
							"persist"
					);

			if ( !sessionFactoryDecorator
					.entityStateTransitionMethodCache
					.contains( entityStateTransitionMethod ) ) {

				Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );

				ReflectionUtils.invokeMethod(
						super.delegate,
						"persist",
						entityName,
						entity,
						persistContext
				);

				if ( checkEntityEquality( entity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache
							.add( entityStateTransitionMethod );
				}
			}
			else {
				ReflectionUtils.invokeMethod(
						super.delegate,
						"persist",
						entityName,
						entity,
						persistContext
				);
			}
		}

		public void persistOnFlush(String entityName, Object entity, PersistContext copiedAlready) {
		}

		@Override
		public Object merge(Object entity) {
			EntityStateTransitionMethod entityStateTransitionMethod =
					new EntityStateTransitionMethod(
							entity.getClass(),
							"merge"
					);

			// Runs before merge, because afterwards the entity may be managed whatever its state
			// was on entry.
			checkEntity( entity, entityStateTransitionMethod.entityStateTransitionMethodName );

			if ( !sessionFactoryDecorator
					.entityStateTransitionMethodCache
					.contains( entityStateTransitionMethod ) ) {

				Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );

				Object mergedEntity = super.merge( entity );

				if ( checkEntityEquality( mergedEntity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache
							.add( entityStateTransitionMethod );
				}
				return mergedEntity;
			}

			return super.merge( entity );
		}

		@Override
		public Object merge(String entityName, Object entity) {
			EntityStateTransitionMethod entityStateTransitionMethod =
					new EntityStateTransitionMethod(
							entity.getClass(),
							"merge"
					);

			checkEntity( entity, entityStateTransitionMethod.entityStateTransitionMethodName, entityName );

			if ( !sessionFactoryDecorator
					.entityStateTransitionMethodCache
					.contains( entityStateTransitionMethod ) ) {

				Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );

				Object mergedEntity = super.merge( entityName, entity );

				if ( checkEntityEquality( mergedEntity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache
							.add( entityStateTransitionMethod );
				}
				return mergedEntity;
			}

			return super.merge( entityName, entity );
		}

		public void merge(String entityName, Object entity, MergeContext mergeContext)
				throws HibernateException {
			EntityStateTransitionMethod entityStateTransitionMethod =
					new EntityStateTransitionMethod(
							entity.getClass(),
							"merge"
					);

			checkEntity( entity, entityStateTransitionMethod.entityStateTransitionMethodName, entityName );

			if ( !sessionFactoryDecorator
					.entityStateTransitionMethodCache
					.contains( entityStateTransitionMethod ) ) {

				Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );

				ReflectionUtils.invokeMethod(
						super.delegate,
						"merge",
						entityName,
						entity,
						mergeContext
				);

				if ( checkEntityEquality( entity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache
							.add( entityStateTransitionMethod );
				}
			}
			else {
				ReflectionUtils.invokeMethod(
						super.delegate,
						"merge",
						entityName,
						entity,
						mergeContext
				);

			}
		}

		public void refresh(String entityName, Object object, RefreshContext refreshContext)
				throws HibernateException {
			ReflectionUtils.invokeMethod(
					super.delegate,
					"refresh",
					entityName,
					object,
					refreshContext
			);
		}

		public void delete(String entityName, Object object, boolean isCascadeDeleteEnabled, DeleteContext removeContext) {
			ReflectionUtils.invokeMethod(
					super.delegate,
					"delete",
					entityName,
					object,
					isCascadeDeleteEnabled,
					removeContext
			);
		}

		public void removeOrphanBeforeUpdates(String entityName, Object child) {
			ReflectionUtils.invokeMethod(
					super.delegate,
					"removeOrphanBeforeUpdates",
					entityName,
					child
			);
		}

		public Object loadFromSecondLevelCache(
				EntityPersister persister, EntityKey entityKey, Object instanceToLoad, LockMode lockMode) {
			return ReflectionUtils.invokeMethod(
					super.delegate,
					"loadFromSecondLevelCache",
					persister,
					entityKey,
					instanceToLoad,
					lockMode
			);
		}

		@Override
		public void doWork(Work work) throws HibernateException {
			changed = true;
			super.doWork( work );
		}

		@Override
		public <T> T unwrap(Class<T> cls) {
			if ( cls.isAssignableFrom( getClass() ) ) {
				return cls.cast( this );
			}

			return delegate().unwrap( cls );
		}

		@Override
		public <T> T doReturningWork(ReturningWork<T> work) throws HibernateException {
			changed = true;
			return super.doReturningWork( work );
		}

		@Override
		public void close() throws HibernateException {
			try {
				super.close();
				checkRedundantFlushSession();
				// A zero start time means the timestamp is not usable, and the duration check is
				// skipped.
				if ( sessionStartNanos != 0 ) {
					checkSessionTimeout();
				}
				// The N+1 check only runs when at least one secondary fetch was recorded during
				// the session.
				if ( !secondaryQueryEntityFetchingEvents.isEmpty() ) {
					checkNPlusOneQueries();
				}
			}
			finally {
				resetTransactionContext();
				if ( sessionFactoryDecorator.sessionDecoratorMap != null ) {
					sessionFactoryDecorator.sessionDecoratorMap.remove( delegate );
				}
			}
		}

		private TransactionContext getTransactionContext() {
			// Created on first use, by a connection event or a transaction callback; after a reset
			// the next event starts a fresh context.
			if ( transactionContext == null ) {
				transactionContext = new TransactionContext( this );
			}
			return transactionContext;
		}

		private void resetTransactionContext() {
			// The transactionless check must read the connection contexts before they are
			// discarded. If no context existed, getTransactionContext creates an empty one and the
			// count stays zero, so nothing is sent.
			checkTransactionlessSession();
			this.transactionContext = null;
		}

		private void checkEntity(Object entity, final String entityStateTransitionMethodName) {
			// A null entity name means the check uses contains(entity) instead of
			// contains(entityName, entity).
			checkEntity( entity, entityStateTransitionMethodName, null );
		}

		private void checkEntity(
				Object entity, final String entityStateTransitionMethodName, final String entityName) {
			// executeThrough wraps the check, and it is skipped entirely when the context or
			// executor is not set.
			if ( sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null ) {
				sessionFactoryDecorator.executor.executeThrough(
						new Action() {
							@Override
							public void execute() {
								checkManagedEntity( entity, entityStateTransitionMethodName, entityName );
							}
						}
				);
			}
		}

		private void checkManagedEntity(
				Object entity, String entityStateTransitionMethodName, String entityName) {
			// A merge on an entity this session already manages sends a SessionEvent; a detached
			// or new entity sends nothing.
			if ( entityName == null ? contains( entity ) : contains( entityName, entity ) ) {
				sessionFactoryDecorator.context.getConfig()
						.getEventSender()
						.send( new SessionEvent() );
			}
		}

		/**
		 * After an entity loads, looks through every managed entry for an entity of a different
		 * class that belongs to another root entity but maps to the same tables. Example: two
		 * unrelated hierarchies both mapped to table post; loading one while the other is managed
		 * sends Session944616647Event, once per such managed entity. An entity with no entry in
		 * the persistence context is not checked.
		 */
		private void checkManagedTableRow(Object entity) {
			PersistenceContext persistenceContext = getPersistenceContext();

			EntityEntry currentEntityEntry = persistenceContext.getEntry( entity );
			if ( currentEntityEntry != null ) {
				EntityPersister currentEntityPersister = currentEntityEntry.getPersister();
				String currentEntityRootName = currentEntityPersister.getEntityMetamodel().getRootName();
				Serializable[] currentTableNames = currentEntityPersister.getPropertySpaces();

				// reentrantSafeEntityEntries is used because the loop runs inside a post-load
				// callback while the persistence context may still be changing.
				for ( Map.Entry<Object, EntityEntry> safeEntityEntry : persistenceContext.reentrantSafeEntityEntries() ) {
					Object managedEntity = safeEntityEntry.getKey();

					// The pair of isAssignableFrom tests is false only when both classes are
					// identical, so entities of the very same class are skipped, while a subclass
					// and its parent are compared.
					if ( !entity.getClass().isAssignableFrom( managedEntity.getClass() ) ||
							!managedEntity.getClass().isAssignableFrom( entity.getClass() ) ) {

						EntityEntry managedEntityEntry = safeEntityEntry.getValue();
						String managedEntityRootName = managedEntityEntry.getPersister()
								.getEntityMetamodel()
								.getRootName();

						// Arrays.equals compares the property spaces in order, so the same tables
						// listed in a different order do not count as a match.
						if (!currentEntityRootName.equals( managedEntityRootName ) &&
								Arrays.equals(
										currentTableNames,
										managedEntityEntry.getPersister().getPropertySpaces()
								) &&
								sessionFactoryDecorator != null &&
								sessionFactoryDecorator.context != null &&
								sessionFactoryDecorator.executor != null ) {
							sessionFactoryDecorator.executor.executeThrough( new Action() {
								@Override
								public void execute() {
									sessionFactoryDecorator.context.getConfig()
											.getEventSender()
											.send( new Session944616647Event() );
								}
							} );
						}
					}
				}
			}
		}

		/**
		 * Returns true when the check ran to the end, whether or not an event was sent. It returns
		 * false when checks are off or when hashCode, equals or the send threw; the caller then
		 * leaves the pair uncached.
		 */
		private boolean checkEntityEquality(
				Object entity,
				EntityStateTransitionMethod entityStateTransitionMethod,
				Set equalityCheckSet) {
			AtomicBoolean returnValue = new AtomicBoolean();
			if ( sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null ) {
				sessionFactoryDecorator.executor.executeThrough( new Action() {
					@Override
					public void execute() {
						try {
							// An empty set means hashCode or add failed in initEqualityCheck; that
							// failure is reported the same way as a miss after the state
							// transition.
							if ( equalityCheckSet.isEmpty() || !equalityCheckSet.contains( entity ) ) {
								sessionFactoryDecorator.context.getConfig()
										.getEventSender()
										.send( new Entity8335353652Event() );
							}
							returnValue.set( true );
						}
						catch (Throwable e) {
							// Throwables from the entity's own hashCode or equals are only logged
							// here, so the user's persist or merge still completes.
							LOGGER.error(
									"The [{}] entity failed the equality check because a [{}] was thrown!",
									entity.getClass().getName(),
									e.getClass().getName()
							);
						}
					}
				} );
			}
			return returnValue.get();
		}

		/**
		 * Reads hypersistence.session.timeout_millis, default 3000 ms; zero or a negative value
		 * turns the check off. Example: a session open for 3500 ms under the default sends a
		 * SessionEvent, one open for 2000 ms does not.
		 */
		private void checkSessionTimeout() {
			if ( sessionFactoryDecorator.context != null &&
					sessionFactoryDecorator.executor != null ) {
				sessionFactoryDecorator.executor.executeThrough( new Action() {
					@Override
					public void execute() {
						Map<String, Object> properties = resolveSessionProperties();
						long timeoutMillis = Config.Property.getValue(
								properties,
								"hypersistence.session.timeout_millis",
								TimeUnit.SECONDS.toMillis( 3 )
						);
						if ( timeoutMillis > 0 ) {
							long sessionTimeNanos = System.nanoTime() - sessionStartNanos;
							long sessionTimeMillis = TimeUnit.NANOSECONDS.toMillis( sessionTimeNanos );
							if ( sessionTimeMillis > timeoutMillis ) {
								sessionFactoryDecorator.context.getConfig()
										.getEventSender()
										.send( new SessionEvent() );
							}
						}
					}
				} );
			}
		}

		/**
		 * Counts the connections acquired outside a transaction. One such connection is accepted;
		 * two or more, for example two auto-commit reads each acquiring and releasing their own
		 * connection, send a SessionEvent.
		 */
		private void checkTransactionlessSession() {
			if ( sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null ) {
				sessionFactoryDecorator.executor.executeThrough( new Action() {
					@Override
					public void execute() {
						int connectionAcquisitionCount = 0;
						for ( ConnectionContext connectionContext : getTransactionContext().getConnectionContexts() ) {
							if ( !connectionContext.isTransactional() ) {
								connectionAcquisitionCount++;
							}
						}
						if ( connectionAcquisitionCount > 1 ) {
							sessionFactoryDecorator.context.getConfig()
									.getEventSender()
									.send( new SessionEvent() );
						}
					}
				} );
			}
		}

		/**
		 * Fires Session215454269Event when the session is not read-only by default, flushed at
		 * least once, loaded a writable entity, and yet recorded no change.
		 */
		private void checkRedundantFlushSession() {
			if ( sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null ) {
				sessionFactoryDecorator.executor.executeThrough( new Action() {
					@Override
					public void execute() {
						if ( !isDefaultReadOnly() && flushed && readWriteEntityLoaded && !changed ) {
							sessionFactoryDecorator.context.getConfig()
									.getEventSender()
									.send( new Session215454269Event() );
						}
					}
				} );
			}
		}

		/**
		 * Only List results are measured; streams, scrollable results and single values pass
		 * untouched, and an empty list never fires. Reads hypersistence.query.max_result_size,
		 * default 100; zero or less turns it off. Example: 150 rows against the default of 100
		 * sends a QueryEvent, exactly 100 rows does not.
		 */
		private void checkQueryResultSize(
				Object result,
				final String queryString,
				final Map<String, Object> queryProperties) {
			if ( result instanceof List ) {
				List resultList = (List) result;
				int currentResultSize = resultList.size();
				if ( currentResultSize > 0 ) {
					int maxResultSize = Config.Property.getValue(
							queryProperties,
							"hypersistence.query.max_result_size",
							100
					);
					if ( maxResultSize > 0 && currentResultSize > maxResultSize ) {
						sessionFactoryDecorator.context.getConfig()
								.getEventSender()
								.send( new QueryEvent() );
					}
				}
			}
		}

		/**
		 * The elapsed time starts when the query decorator was created, not when it executed, so
		 * time spent binding parameters before execution is counted too. Reads
		 * hypersistence.query.timeout_millis, default 250 ms; zero or less turns it off, and each
		 * measurement is logged at info level.
		 */
		private void checkQueryTimeout(
				long queryStartNanos,
				String queryString,
				Map<String, Object> queryProperties) {
			long timeoutMillis = Config.Property.getValue(
					queryProperties,
					"hypersistence.query.timeout_millis",
					250
			);
			if ( timeoutMillis > 0 ) {
				long queryTimeNanos = System.nanoTime() - queryStartNanos;
				long queryTimeMillis = TimeUnit.NANOSECONDS.toMillis( queryTimeNanos );
				LOGGER.info( "Query ms : [{}], timeout ms : [{}]", queryTimeMillis, timeoutMillis );
				if ( queryTimeMillis > timeoutMillis ) {
					sessionFactoryDecorator.context.getConfig()
							.getEventSender()
							.send( new QueryEvent() );
				}
			}
		}

		/**
		 * Groups the recorded secondary fetches by entity class, in first-seen order, and sends
		 * one NPlusOneQueryEntityFetchingEvent for each class fetched more than once. Example:
		 * three Post fetches and one Tag fetch give a single event, for Post.
		 */
		private void checkNPlusOneQueries() {
			if ( sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null ) {
				sessionFactoryDecorator.executor.executeThrough( new Action() {
					@Override
					public void execute() {
						Map<Class, List<SecondaryQueryEntityFetchingEvent>> eventsByEntityClassMap =
								new LinkedHashMap<>();
						for ( SecondaryQueryEntityFetchingEvent event : secondaryQueryEntityFetchingEvents ) {
							Class entityClass = event.getEntityClass();
							List<SecondaryQueryEntityFetchingEvent> eventsByEntityClass =
									eventsByEntityClassMap.get( entityClass );
							if ( eventsByEntityClass == null ) {
								eventsByEntityClass = new ArrayList<>();
								eventsByEntityClassMap.put( entityClass, eventsByEntityClass );
							}

							eventsByEntityClass.add( event );
						}

						for ( Map.Entry<Class, List<SecondaryQueryEntityFetchingEvent>> eventsByEntityClassMapEntry :
								eventsByEntityClassMap.entrySet() ) {
							Class entityClass = eventsByEntityClassMapEntry.getKey();
							List<SecondaryQueryEntityFetchingEvent> eventsByEntityClass =
									eventsByEntityClassMapEntry.getValue();
							if ( eventsByEntityClass.size() > 1 ) {
								sessionFactoryDecorator.context.getConfig()
										.getEventSender()
										.send( new NPlusOneQueryEntityFetchingEvent() );
							}
						}
					}
				} );
			}
		}

		/**
		 * Builds the query settings in layers, each overriding the one before: session-level
		 * properties, then the comment's properties when the comment starts with hypersistence.,
		 * then hints whose names start with that prefix. A hint therefore wins over the same key
		 * set in the comment.
		 */
		private Map<String, Object> resolveQueryProperties(String queryComment, Map<String, Object> queryHints) {
			Map<String, Object> queryProperties = resolveSessionProperties();
			if ( queryComment != null && queryComment.startsWith( "hypersistence." ) ) {
				queryProperties.putAll(
						new Config.Property.Stringifier( queryComment ).getProperties()
				);
			}
			if ( queryHints != null ) {
				for ( Map.Entry<String, Object> queryHintEntry : queryHints.entrySet() ) {
					String key = queryHintEntry.getKey();
					if ( key.startsWith( "hypersistence." ) ) {
						queryProperties.put(
								key,
								queryHintEntry.getValue()
						);
					}
				}
			}
			return queryProperties;
		}

		private Map<String, Object> resolveQueryProperties(String queryComment) {
			return resolveQueryProperties( queryComment, null );
		}

		/**
		 * Precedence from lowest to highest: factory properties, the configuration's properties,
		 * then the session's own properties. A new HashMap is returned each time, so callers may
		 * add to it without touching any source map.
		 */
		private Map<String, Object> resolveSessionProperties() {
			Map<String, Object> properties = new HashMap<>(
					sessionFactoryDecorator.getProperties()
			);
			if ( sessionFactoryDecorator.context != null ) {
				Map<String, Object> hypersistenceProperties = sessionFactoryDecorator.context.getConfig()
						.getProperties();
				if ( hypersistenceProperties != null ) {
					properties.putAll( hypersistenceProperties );
				}
			}
			properties.putAll( delegate.getProperties() );
			return properties;
		}

		private QueryImplementor decorate(QueryImplementor queryImplementor) {
			// HQL and criteria queries arrive as QuerySqmImpl and get the SQM-based checks.
			if ( queryImplementor instanceof QuerySqmImpl ) {
				QuerySqmImpl query = (QuerySqmImpl) queryImplementor;
				return new QueryDecorator( query, this );
			}
			else if ( queryImplementor instanceof NativeQueryImpl ) {
				// A native query created through a method typed as QueryImplementor still gets the
				// native decorator.
				return (QueryImplementor) decorate( (NativeQueryImplementor) queryImplementor );
			}
			return queryImplementor;
		}

		private NativeQueryImplementor decorate(NativeQueryImplementor queryImplementor) {
			if ( queryImplementor instanceof NativeQueryImpl ) {
				NativeQueryImpl query = (NativeQueryImpl) queryImplementor;
				return new NativeQueryDecorator( query, this );
			}
			return queryImplementor;
		}

		private void triggerSecondaryQueryEvent(final SecondaryQueryEntityFetchingEvent event) {
			// The event is kept for the N+1 check on close even when checks are off; it is sent
			// right away only when the context and executor are set.
			secondaryQueryEntityFetchingEvents.add( event );
			if ( sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null ) {
				sessionFactoryDecorator.executor.executeThrough( new Action() {
					@Override
					public void execute() {
						sessionFactoryDecorator.context.getConfig()
								.getEventSender()
								.send( event );
					}
				} );
			}
		}

		private void addSecondaryQueryEntityFetching(EntityInfo entityInfo) {
			// Only recorded here; the post-load listener turns these entries into events after the
			// fetched entity loads.
			secondaryQueryEntityFetches.add( entityInfo );
		}

		Object getIdentifierOrNull(Object entity) {
			// Any exception from getIdentifier, such as for an entity this session does not know,
			// becomes null.
			try {
				return getIdentifier( entity );
			}
			catch ( Exception e ) {
				return null;
			}
		}

		/**
		 * Mutable box that lets the anonymous Action in decorate hand the new decorator back to
		 * its caller.
		 */
		static final class Holder {
			private SessionDecorator sessionDecorator;
		}

		/**
		 * Each execution method runs checkBeforeQuery, executes on the delegate, then runs
		 * checkAfterQuery on the result; the unchecked forwarding for everything else comes from
		 * QueryImplementorDecorator.
		 */
		public static final class QueryDecorator extends QueryImplementorDecorator implements Query {

			/**
			 * Set when the query is created and used as the start time for the query-timeout
			 * check.
			 */
			private final long queryStartNanos;

			QueryDecorator(QuerySqmImpl delegate, SessionDecorator sessionDecorator) {
				super( delegate, sessionDecorator );
				queryStartNanos = System.nanoTime();
			}

			@Override
			public List list() {
				checkBeforeQuery();

				// Executes on the delegate directly, so the checks here run exactly once around
				// this call.
				List results = delegate.list();

				checkAfterQuery( results );

				return results;
			}

			@Override
			public List getResultList() {
				checkBeforeQuery();

				List results = delegate.getResultList();

				checkAfterQuery( results );

				return results;
			}

			@Override
			public Stream getResultStream() {
				checkBeforeQuery();

				Stream result = delegate.getResultStream();

				// The stream is returned before anyone consumes it, so the timeout check sees only
				// the time until the stream was opened, and the size check ignores it because it
				// is not a List.
				checkAfterQuery( result );

				return result;
			}

			@Override
			public ScrollableResultsImplementor scroll() {
				checkBeforeQuery();

				ScrollableResultsImplementor result = delegate.scroll();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public ScrollableResultsImplementor scroll(ScrollMode scrollMode) {
				checkBeforeQuery();

				ScrollableResultsImplementor result = delegate.scroll( scrollMode );

				checkAfterQuery( result );

				return result;
			}

			@Override
			public Stream stream() {
				checkBeforeQuery();

				Stream result = delegate.stream();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public Object getSingleResult() {
				checkBeforeQuery();

				Object result = delegate.getSingleResult();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public Optional uniqueResultOptional() {
				checkBeforeQuery();

				Optional result = delegate.uniqueResultOptional();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public Object uniqueResult() {
				checkBeforeQuery();

				Object result = delegate.uniqueResult();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public int executeUpdate() {
				sessionDecorator.changed = true;

				return super.executeUpdate();
			}

			/**
			 * The pagination and DISTINCT checks both read the SQM tree, so they run before
			 * execution and inside the executor.
			 */
			private void checkBeforeQuery() {
				if ( sessionDecorator.sessionFactoryDecorator.context != null &&
						sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough( new Action() {
						@Override
						public void execute() {
							checkOrderByClause();
							checkDistinct();
						}
					} );
				}
			}

			private void checkAfterQuery(final Object result) {
				// resolveQueryProperties runs once for each of the two checks, with the same
				// comment and hints, so both see the same settings.
				if ( sessionDecorator.sessionFactoryDecorator.context != null &&
						sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough( new Action() {
						@Override
						public void execute() {
							sessionDecorator.checkQueryResultSize(
									result,
									getQueryString(),
									sessionDecorator.resolveQueryProperties(
											getComment(),
											getHints()
									)
							);
							sessionDecorator.checkQueryTimeout(
									queryStartNanos,
									getQueryString(),
									sessionDecorator.resolveQueryProperties(
											getComment(),
											getHints()
									)
							);
						}
					} );
				}
			}

			/**
			 * Paging a query, meaning first row or max rows set, without an ORDER BY sends a
			 * QueryEvent. A query limited to exactly one row that filters by the entity identifier
			 * is exempt. Example: setMaxResults(10) on "from Post" fires; setMaxResults(1) with
			 * "where p.id = :id" does not.
			 */
			private void checkOrderByClause() {
				QueryOptions rowSelection = delegate.getQueryOptions();
				if ( rowSelection != null && ( rowSelection.getFirstRow() != null || rowSelection.getMaxRows() != null ) ) {
					if ( delegate instanceof QuerySqmImpl ) {
						QuerySqmImpl querySqm = (QuerySqmImpl) delegate;
						SqmStatement sqmStatement = querySqm.getSqmStatement();
						if ( sqmStatement instanceof SqmSelectStatement ) {
							SqmSelectStatement sqmSelectStatement = (SqmSelectStatement) sqmStatement;
							SqmOrderByClause sqmOrderByClause = sqmSelectStatement.getQuerySpec()
									.getOrderByClause();

							// The one-row exemption holds only for a max rows of exactly 1;
							// setFirstResult with a filter by id still fires if there is no ORDER
							// BY.
							if ( rowSelection.getMaxRows() != null &&
									rowSelection.getMaxRows().equals( 1 ) &&
									isQueryFilteringByEntityId( sqmSelectStatement ) ) {
								return;
							}
							if ( sqmOrderByClause == null ) {
								sessionDecorator.sessionFactoryDecorator.context.getConfig()
										.getEventSender()
										.send( new QueryEvent() );
							}
						}
					}
				}
			}

			/**
			 * Decides whether the WHERE clause pins down one row of the single root entity: a
			 * comparison on a simple id, every attribute of a composite id, or every natural-id
			 * attribute. Example for a composite id (companyId, employeeNumber): filtering on
			 * companyId alone gives {companyId}, which is not equal to both names, so false;
			 * filtering on both gives true. Only the left-hand side of each comparison is
			 * inspected, so ":id = p.id" is not recognised.
			 */
			private boolean isQueryFilteringByEntityId(SqmSelectStatement sqmSelectStatement) {
				try {
					List<SqmRoot<?>> sqmRoots = sqmSelectStatement.getQuerySpec().getFromClause().getRoots();
					SqmWhereClause sqmWhereClause = sqmSelectStatement.getQuerySpec().getWhereClause();
					// Queries with no WHERE clause or with several roots are never treated as
					// filtering by id.
					if ( sqmWhereClause != null && sqmRoots.size() == 1 ) {
						SqmRoot sqmRoot = sqmRoots.get( 0 );
						EntityDomainType entityDomainType = sqmRoot.getManagedType();
						SortedSet<String> matchedCompositeIdPersistentAttributes = new TreeSet<>();
						SortedSet<String> matchedNaturalIdPersistentAttributes = new TreeSet<>();

						if ( entityDomainType instanceof EntityTypeImpl ) {
							EntityTypeImpl entityType = (EntityTypeImpl) entityDomainType;
							EntityIdentifierInfo entityIdentifierInfo = sessionDecorator.sessionFactoryDecorator.resolveEntityIdentifierInfo( entityType );

							List<SqmComparisonPredicate> sqmComparisonPredicates = findSqmComparisonPredicates(
									sqmWhereClause
							);

							for ( SqmComparisonPredicate sqmComparisonPredicate : sqmComparisonPredicates ) {
								SqmExpression sqmExpression = sqmComparisonPredicate.getLeftHandExpression();
								if ( sqmExpression instanceof SqmBasicValuedSimplePath ) {
									SqmBasicValuedSimplePath sqmBasicValuedSimplePath = (SqmBasicValuedSimplePath) sqmExpression;
									String entityAttributeName = sqmBasicValuedSimplePath
											.getReferencedPathSource()
											.getPathName();

									// findAttribute does not see attributes nested inside an
									// embedded id, so the lookup falls back to the identifier
									// descriptor's sub-paths; a failure there just leaves
									// attribute null.
									Object attribute = sqmRoot.getManagedType().findAttribute( entityAttributeName );
									if ( attribute == null ) {
										try {
											PathSource idAttribute =
													sqmRoot.getManagedType()
															.getIdentifierDescriptor()
															.findSubPathSource( entityAttributeName );
											if ( idAttribute instanceof Attribute ) {
												attribute = (Attribute) idAttribute;
											}
										}
										catch (Exception e) {
											// Ignore
										}
									}
									if ( attribute instanceof SingularAttributeImpl ) {
										SingularAttributeImpl singularAttribute = (SingularAttributeImpl) attribute;
										// A simple id compared anywhere in the collected
										// predicates is enough; for a composite id this path is
										// skipped and the attributes are collected instead.
										if ( singularAttribute.isId() && !entityIdentifierInfo.isCompositeId() ) {
											return true;
										}
										// An attribute that belongs to both the composite id and
										// the natural id is only counted toward the composite id.
										if ( entityIdentifierInfo.containsCompositeIdAttribute( entityAttributeName ) ) {
											matchedCompositeIdPersistentAttributes.add( entityAttributeName );
										}
										else if ( entityIdentifierInfo.containsNaturalIdAttribute( entityAttributeName ) ) {
											matchedNaturalIdPersistentAttributes.add( entityAttributeName );
										}
									}
								}
							}

							if ( !matchedCompositeIdPersistentAttributes.isEmpty() &&
									entityIdentifierInfo.matchesCompositeIdAttributes( matchedCompositeIdPersistentAttributes ) ) {
								return true;
							}

							if ( !matchedNaturalIdPersistentAttributes.isEmpty() &&
									entityIdentifierInfo.matchesNaturalIdAttributes( matchedNaturalIdPersistentAttributes ) ) {
								return true;
							}
						}
					}

					return false;
				}
				catch (Exception e) {
					LOGGER.warn(
							"The query could not be parsed, and, for this reason, some runtime checks will be disabled."
					);
					return false;
				}
			}

			/**
			 * Returns the comparison predicates of the WHERE clause in the order they appear, with
			 * nested junctions flattened.
			 */
			private List<SqmComparisonPredicate> findSqmComparisonPredicates(SqmWhereClause sqmWhereClause) {
				List<SqmComparisonPredicate> sqmComparisonPredicates = new ArrayList<>();

				if ( sqmWhereClause != null ) {
					addSqmComparisonPredicates( sqmWhereClause.getPredicate(), sqmComparisonPredicates );
				}

				return sqmComparisonPredicates;
			}

			/**
			 * Recurses into every SqmJunctionPredicate whatever its operator; predicates of other
			 * kinds, such as IN or LIKE, are skipped.
			 */
			private void addSqmComparisonPredicates(
					SqmPredicate sqmPredicate, List<SqmComparisonPredicate> sqmComparisonPredicates) {
				if ( sqmPredicate instanceof SqmComparisonPredicate ) {
					sqmComparisonPredicates.add( (SqmComparisonPredicate) sqmPredicate );
				}
				else if ( sqmPredicate instanceof SqmJunctionPredicate ) {
					SqmJunctionPredicate sqmJunctionPredicate = (SqmJunctionPredicate) sqmPredicate;
					for ( SqmPredicate junctionPredicate : sqmJunctionPredicate.getPredicates() ) {
						addSqmComparisonPredicates( junctionPredicate, sqmComparisonPredicates );
					}
				}
			}

			/**
			 * DISTINCT on a query whose result type is a mapped entity sends a QueryEvent. Without
			 * an explicit result type, the type comes from the projection only when there is
			 * exactly one. Example: "select distinct p from Post p" fires because Post is an
			 * entity; "select distinct p.title from Post p" gives String and does not.
			 */
			private void checkDistinct() {
				if ( delegate instanceof QuerySqmImpl ) {
					QuerySqmImpl querySqm = (QuerySqmImpl) delegate;
					SqmStatement sqmStatement = querySqm.getSqmStatement();
					if ( sqmStatement instanceof SqmSelectStatement ) {
						SqmSelectStatement sqmSelectStatement = (SqmSelectStatement) sqmStatement;
						SqmSelectClause sqmSelectClause = sqmSelectStatement.getQuerySpec().getSelectClause();
						if ( sqmSelectClause.isDistinct() ) {
							Class resultType = querySqm.getResultType();
							if ( resultType == null ) {
								List<SqmSelectableNode<?>> projectionList = sqmSelectClause.getSelectionItems();
								if ( projectionList.size() == 1 ) {
									resultType = projectionList.get( 0 ).getJavaType();
								}
							}

							if ( resultType != null ) {
								// findEntityType returns null for non-entity types, which is what
								// separates entity results from scalar ones here.
								if ( getSession().getFactory()
										.getJpaMetamodel()
										.findEntityType( resultType ) != null ) {
									sessionDecorator.sessionFactoryDecorator.context.getConfig()
											.getEventSender()
											.send( new QueryEvent() );
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Same execution wrapping as QueryDecorator, but the pre-checks look at the SQL string for
		 * ORDER BY and at whether the session will be flushed before the native query runs.
		 */
		public static final class NativeQueryDecorator extends NativeQueryImplementorDecorator
				implements NativeQueryImplementor {

			private final long queryStartNanos;

			NativeQueryDecorator(NativeQueryImpl delegate, SessionDecorator sessionDecorator) {
				super( delegate, sessionDecorator );
				queryStartNanos = System.nanoTime();
			}

			@Override
			public List list() {
				checkBeforeQuery();

				List results = delegate.list();

				checkAfterQuery( results );

				return results;
			}

			@Override
			public List getResultList() {
				checkBeforeQuery();

				List results = delegate.getResultList();

				checkAfterQuery( results );

				return results;
			}

			@Override
			public Stream getResultStream() {
				checkBeforeQuery();

				Stream result = delegate.getResultStream();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public ScrollableResultsImplementor scroll() {
				checkBeforeQuery();

				ScrollableResultsImplementor result = delegate.scroll();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public ScrollableResultsImplementor scroll(ScrollMode scrollMode) {
				checkBeforeQuery();

				ScrollableResultsImplementor result = delegate.scroll( scrollMode );

				checkAfterQuery( result );

				return result;
			}

			@Override
			public Stream stream() {
				checkBeforeQuery();

				Stream result = delegate.stream();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public Object getSingleResult() {
				checkBeforeQuery();

				Object result = delegate.getSingleResult();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public Optional uniqueResultOptional() {
				checkBeforeQuery();

				Optional result = delegate.uniqueResultOptional();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public Object uniqueResult() {
				checkBeforeQuery();

				Object result = delegate.uniqueResult();

				checkAfterQuery( result );

				return result;
			}

			@Override
			public int executeUpdate() {
				checkBeforeExecuteUpdate();

				sessionDecorator.changed = true;

				return super.executeUpdate();
			}

			private void checkBeforeQuery() {
				if ( sessionDecorator.sessionFactoryDecorator.context != null &&
						sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough( new Action() {
						@Override
						public void execute() {
							checkOrderByClause();
							checkSessionFlush();
						}
					} );
				}
			}

			private void checkAfterQuery(final Object result) {
				if ( sessionDecorator.sessionFactoryDecorator.context != null &&
						sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough( new Action() {
						@Override
						public void execute() {
							sessionDecorator.checkQueryResultSize(
									result,
									getQueryString(),
									sessionDecorator.resolveQueryProperties(
											getComment(),
											getHints()
									)
							);
							sessionDecorator.checkQueryTimeout(
									queryStartNanos,
									getQueryString(),
									sessionDecorator.resolveQueryProperties(
											getComment(),
											getHints()
									)
							);
						}
					} );
				}
			}

			/**
			 * When the query cache is enabled and the native update declares no synchronized query
			 * spaces, sends a QueryEvent.
			 */
			private void checkBeforeExecuteUpdate() {
				if ( sessionDecorator.sessionFactoryDecorator.context != null &&
						sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough( new Action() {
						@Override
						public void execute() {
							if ( sessionDecorator.sessionFactoryDecorator
									.getSessionFactoryOptions()
									.isQueryCacheEnabled() &&
									CollectionUtils.isNullOrEmpty( getSynchronizedQuerySpaces() ) ) {
								String queryString = getQueryString();
								sessionDecorator.sessionFactoryDecorator.context.getConfig()
										.getEventSender()
										.send( new QueryEvent() );
							}
						}
					} );
				}
			}

			/**
			 * The test is a lower-cased substring search for "order by", so the phrase anywhere in
			 * the text, even inside a subquery or a comment, passes, while "order  by" with two
			 * spaces does not. toLowerCase uses the default locale.
			 */
			private void checkOrderByClause() {
				String queryString = getQueryString();
				QueryOptions rowSelection = delegate.getQueryOptions();
				if ( !queryString.toLowerCase().contains( "order by" ) &&
						rowSelection != null && ( rowSelection.getFirstRow() != null || rowSelection.getMaxRows() != null ) ) {
					sessionDecorator.sessionFactoryDecorator.context.getConfig()
							.getEventSender()
							.send( new QueryEvent() );
				}
			}

			/**
			 * Any flush mode other than MANUAL that will not flush before this native query sends
			 * a SessionEvent; MANUAL is accepted as a deliberate choice.
			 */
			private void checkSessionFlush() {
				FlushMode flushMode = resolveFlushMode();

				if ( flushMode != FlushMode.MANUAL && !isFlushingPersistenceContext( flushMode ) ) {
					sessionDecorator.sessionFactoryDecorator.context.getConfig()
							.getEventSender()
							.send( new SessionEvent() );
				}
			}

			private boolean isFlushingPersistenceContext(FlushMode flushMode) {
				// && binds tighter than ||, so this means ALWAYS, or AUTO under JPA bootstrap.
				// Example: AUTO under native Hibernate bootstrap gives false, and so does COMMIT;
				// in both cases checkSessionFlush fires.
				return flushMode == FlushMode.ALWAYS ||
						flushMode == FlushMode.AUTO &&
								getSession()
										.getFactory()
										.getSessionFactoryOptions()
										.isJpaBootstrap();
			}

			private FlushMode resolveFlushMode() {
				// The query's own flush mode wins; only when it is null is the session's mode
				// used.
				FlushMode flushMode = getHibernateFlushMode();
				if ( flushMode == null ) {
					flushMode = getSession().getHibernateFlushMode();
				}

				return flushMode;
			}
		}

		/**
		 * Forwards each call to the wrapped query; setters return this so fluent chains stay on
		 * the decorator. getSession returns the SessionDecorator, and hints with the
		 * hypersistence. prefix are also kept locally.
		 */
		public static class QueryImplementorDecorator implements QueryImplementor {

			protected final QueryImplementor delegate;

			final SessionDecorator sessionDecorator;

			/**
			 * Copies of the hints whose names start with hypersistence.; getHints merges them into
			 * what it returns, so resolveQueryProperties sees them.
			 */
			protected final Map<String, Object> customQueryHints = new HashMap<>();

			QueryImplementorDecorator(QueryImplementor delegate, SessionDecorator sessionDecorator) {
				this.delegate = delegate;
				this.sessionDecorator = sessionDecorator;
			}

			@Override
			public SharedSessionContractImplementor getSession() {
				return sessionDecorator;
			}

			@Override
			public Optional uniqueResultOptional() {
				return delegate.uniqueResultOptional();
			}

			@Override
			public Stream stream() {
				return delegate.stream();
			}

			@Override
			public QueryImplementor applyGraph(RootGraph rootGraph, GraphSemantic graphSemantic) {
				delegate.applyGraph( rootGraph, graphSemantic );
				return this;
			}

			@Override
			public QueryParameterBindings getParameterBindings() {
				return delegate.getParameterBindings();
			}

			@Override
			public ScrollableResultsImplementor scroll() {
				return delegate.scroll();
			}

			@Override
			public ScrollableResultsImplementor scroll(ScrollMode scrollMode) {
				return delegate.scroll( scrollMode );
			}

			@Override
			public QueryImplementor setTupleTransformer(TupleTransformer tupleTransformer) {
				delegate.setTupleTransformer( tupleTransformer );
				return this;
			}

			@Override
			public QueryImplementor setResultListTransformer(ResultListTransformer resultListTransformer) {
				delegate.setResultListTransformer( resultListTransformer );
				return this;
			}

			@Override
			public QueryImplementor setParameter(String name, Instant instant, TemporalType temporalType) {
				delegate.setParameter( name, instant, temporalType );
				return this;
			}

			@Override
			public QueryImplementor setParameter(String name, Object val, Class type) {
				delegate.setParameter( name, val, type );
				return this;
			}

			@Override
			public QueryImplementor setParameter(String name, Object valEntity, Type type) {
				delegate.setParameter( name, valEntity, type );
				return this;
			}

			@Override
			public QueryImplementor setParameter(int position, Object val, Class type) {
				delegate.setParameter( position, val, type );
				return this;
			}

			@Override
			public QueryImplementor setParameter(int position, Object valEntity, Type type) {
				delegate.setParameter( position, valEntity, type );
				return this;
			}

			@Override
			public QueryImplementor setParameter(int position, Instant instant, TemporalType temporalType) {
				delegate.setParameter( position, instant, temporalType );
				return this;
			}

			@Override
			public QueryImplementor setParameter(QueryParameter parameter, Object val, Class type) {
				delegate.setParameter( parameter, val, type );
				return this;
			}

			@Override
			public QueryImplementor setParameter(QueryParameter parameter, Object val, Type type) {
				delegate.setParameter( parameter, val, type );
				return this;
			}

			@Override
			public QueryImplementor setParameter(String name, Object val) {
				delegate.setParameter( name, val );
				return this;
			}

			@Override
			public QueryImplementor setParameter(String name, Calendar val, TemporalType temporalType) {
				delegate.setParameter( name, val, temporalType );
				return this;
			}

			@Override
			public QueryImplementor setParameter(String name, Date val, TemporalType temporalType) {
				delegate.setParameter( name, val, temporalType );
				return this;
			}

			@Override
			public QueryImplementor setParameter(int position, Object val) {
				delegate.setParameter( position, val );
				return this;
			}

			@Override
			public QueryImplementor setParameter(int position, Date val, TemporalType temporalType) {
				delegate.setParameter( position, val, temporalType );
				return this;
			}

			@Override
			public QueryImplementor setParameter(int position, Calendar val, TemporalType temporalType) {
				delegate.setParameter( position, val, temporalType );
				return this;
			}

			@Override
			public QueryImplementor setParameter(QueryParameter parameter, Object val) {
				delegate.setParameter( parameter, val );
				return this;
			}

			@Override
			public QueryImplementor setParameter(Parameter param, Date value, TemporalType temporalType) {
				delegate.setParameter( param, value, temporalType );
				return this;
			}

			@Override
			public QueryImplementor setParameter(Parameter param, Calendar value, TemporalType temporalType) {
				delegate.setParameter( param, value, temporalType );
				return this;
			}

			@Override
			public QueryImplementor setParameter(Parameter param, Object value) {
				delegate.setParameter( param, value );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(String name, Collection values, Class javaType) {
				delegate.setParameterList( name, values, javaType );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(String name, Collection values, Type type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(String name, Object[] values, Class javaType) {
				delegate.setParameterList( name, values, javaType );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(String name, Object[] values, Type type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(int position, Collection values, Class javaType) {
				delegate.setParameterList( position, values, javaType );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(int position, Collection values, Type type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(int position, Object[] values, Class javaType) {
				delegate.setParameterList( position, values, javaType );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(int position, Object[] values, Type type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(
					QueryParameter parameter, Collection values, Class javaType) {
				delegate.setParameterList( parameter, values, javaType );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(
					QueryParameter parameter, Collection values, Type type) {
				delegate.setParameterList( parameter, values, type );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(QueryParameter parameter, Object[] values) {
				delegate.setParameterList( parameter, values );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(
					QueryParameter parameter,
					Object[] values,
					Class javaType) {
				delegate.setParameterList( parameter, values, javaType );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(
					QueryParameter parameter,
					Object[] values,
					Type type) {
				delegate.setParameterList( parameter, values, type );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(String name, Collection values) {
				delegate.setParameterList( name, values );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(String name, Object[] values) {
				delegate.setParameterList( name, values );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(int position, Object[] values) {
				delegate.setParameterList( position, values );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(int position, Collection values) {
				delegate.setParameterList( position, values );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(QueryParameter parameter, Collection values) {
				delegate.setParameterList( parameter, values );
				return this;
			}

			@Override
			public Object getSingleResultOrNull() {
				return delegate.getSingleResultOrNull();
			}

			@Override
			public SelectionQuery setHibernateLockMode(LockMode lockMode) {
				delegate.setHibernateLockMode( lockMode );
				return this;
			}

			@Override
			public SelectionQuery setFollowOnLocking(boolean enable) {
				delegate.setFollowOnLocking( enable );
				return this;
			}

			@Override
			public List list() {
				return delegate.list();
			}

			@Override
			public Object uniqueResult() {
				return delegate.uniqueResult();
			}

			@Override
			public FlushMode getHibernateFlushMode() {
				return delegate.getHibernateFlushMode();
			}

			@Override
			public CacheMode getCacheMode() {
				return delegate.getCacheMode();
			}

			@Override
			public String getCacheRegion() {
				return delegate.getCacheRegion();
			}

			@Override
			public Integer getFetchSize() {
				return delegate.getFetchSize();
			}

			@Override
			public LockOptions getLockOptions() {
				return delegate.getLockOptions();
			}

			@Override
			public String getComment() {
				return delegate.getComment();
			}

			@Override
			public String getQueryString() {
				return delegate.getQueryString();
			}

			@Override
			public QueryOptions getQueryOptions() {
				return delegate.getQueryOptions();
			}

			@Override
			public ParameterMetadata getParameterMetadata() {
				return delegate.getParameterMetadata();
			}

			@Override
			public int executeUpdate() {
				return delegate.executeUpdate();
			}

			@Override
			public Query setMaxResults(int maxResult) {
				delegate.setMaxResults( maxResult );
				return this;
			}

			@Override
			public int getMaxResults() {
				return delegate.getMaxResults();
			}

			@Override
			public Query setFirstResult(int startPosition) {
				delegate.setFirstResult( startPosition );
				return this;
			}

			@Override
			public int getFirstResult() {
				return delegate.getFirstResult();
			}

			@Override
			public Query setHint(String hintName, Object value) {
				// Every hint still goes to the delegate; only the prefixed ones are also copied
				// locally.
				delegate.setHint( hintName, value );
				if ( hintName.startsWith( "hypersistence." ) ) {
					customQueryHints.put( hintName, value );
				}
				return this;
			}

			@Override
			public Map<String, Object> getHints() {
				// The custom hints are added into the map the delegate returned. If the delegate
				// returns null, the local map is returned itself when it is not empty, otherwise
				// null.
				Map<String, Object> hints = delegate.getHints();
				if ( hints != null ) {
					hints.putAll( customQueryHints );
					return hints;
				}
				else {
					return !customQueryHints.isEmpty() ? customQueryHints : null;
				}
			}

			@Override
			public Set<Parameter<?>> getParameters() {
				return delegate.getParameters();
			}

			@Override
			public Parameter<?> getParameter(String name) {
				return delegate.getParameter( name );
			}

			@Override
			public Parameter<?> getParameter(int position) {
				return delegate.getParameter( position );
			}

			@Override
			public boolean isBound(Parameter<?> parameter) {
				return delegate.isBound( parameter );
			}

			@Override
			public Object getParameterValue(String name) {
				return delegate.getParameterValue( name );
			}

			@Override
			public Object getParameterValue(int position) {
				return delegate.getParameterValue( position );
			}

			@Override
			public Object getParameterValue(Parameter param) {
				return delegate.getParameterValue( param );
			}

			@Override
			public Parameter getParameter(int position, Class type) {
				return delegate.getParameter( position, type );
			}

			@Override
			public Parameter getParameter(String name, Class type) {
				return delegate.getParameter( name, type );
			}

			@Override
			public Query setFlushMode(FlushModeType flushMode) {
				delegate.setFlushMode( flushMode );
				return this;
			}

			@Override
			public FlushModeType getFlushMode() {
				return delegate.getFlushMode();
			}

			@Override
			public Query setLockMode(LockModeType lockMode) {
				delegate.setLockMode( lockMode );
				return this;
			}

			@Override
			public LockModeType getLockMode() {
				return delegate.getLockMode();
			}

			@Override
			public Object unwrap(Class cls) {
				if ( cls.isAssignableFrom( this.getClass() ) ) {
					return cls.cast( this );
				}

				return delegate.unwrap( cls );
			}

			@Override
			public Query setReadOnly(boolean readOnly) {
				delegate.setReadOnly( readOnly );
				return this;
			}

			@Override
			public Query setHibernateFlushMode(FlushMode flushMode) {
				delegate.setHibernateFlushMode( flushMode );
				return this;
			}

			@Override
			public Query setCacheMode(CacheMode cacheMode) {
				delegate.setCacheMode( cacheMode );
				return this;
			}

			@Override
			public boolean isCacheable() {
				return delegate.isCacheable();
			}

			@Override
			public Query setCacheable(boolean cacheable) {
				delegate.setCacheable( cacheable );
				return this;
			}

			@Override
			public Query setCacheRegion(String cacheRegion) {
				delegate.setCacheRegion( cacheRegion );
				return this;
			}

			@Override
			public Integer getTimeout() {
				return delegate.getTimeout();
			}

			@Override
			public Query setTimeout(int timeout) {
				delegate.setTimeout( timeout );
				return this;
			}

			@Override
			public Query setFetchSize(int fetchSize) {
				delegate.setFetchSize( fetchSize );
				return this;
			}

			@Override
			public boolean isReadOnly() {
				return delegate.isReadOnly();
			}

			@Override
			public Query setLockOptions(LockOptions lockOptions) {
				delegate.setLockOptions( lockOptions );
				return this;
			}

			@Override
			public Query setLockMode(String alias, LockMode lockMode) {
				delegate.setLockMode( alias, lockMode );
				return this;
			}

			@Override
			public Query setComment(String comment) {
				delegate.setComment( comment );
				return this;
			}

			@Override
			public Query addQueryHint(String hint) {
				delegate.addQueryHint( hint );
				return this;
			}

			@Override
			public QueryImplementor setProperties(Object bean) {
				delegate.setProperties( bean );
				return this;
			}

			@Override
			public QueryImplementor setProperties(Map bean) {
				delegate.setProperties( bean );
				return this;
			}

			@Override
			public QueryImplementor setResultTransformer(ResultTransformer transformer) {
				delegate.setResultTransformer( transformer );
				return this;
			}

			@Override
			public Query applyFetchGraph(RootGraph entityGraph) {
				delegate.applyFetchGraph( entityGraph );
				return this;
			}

			@Override
			public Query applyLoadGraph(RootGraph entityGraph) {
				delegate.applyLoadGraph( entityGraph );
				return this;
			}

			@Override
			public Object getSingleResult() {
				return delegate.getSingleResult();
			}

			@Override
			public List getResultList() {
				return delegate.getResultList();
			}

			@Override
			public Stream getResultStream() {
				return delegate.getResultStream();
			}

			@Override
			public Query setCacheStoreMode(CacheStoreMode cacheStoreMode) {
				delegate.setCacheStoreMode( cacheStoreMode );
				return this;
			}

			@Override
			public Query setCacheRetrieveMode(CacheRetrieveMode cacheRetrieveMode) {
				delegate.setCacheRetrieveMode( cacheRetrieveMode );
				return this;
			}

			@Override
			public CacheStoreMode getCacheStoreMode() {
				return delegate.getCacheStoreMode();
			}

			@Override
			public CacheRetrieveMode getCacheRetrieveMode() {
				return delegate.getCacheRetrieveMode();
			}

			@Override
			public LockMode getHibernateLockMode() {
				return delegate.getHibernateLockMode();
			}

			@Override
			public Query setEntityGraph(EntityGraph entityGraph, GraphSemantic graphSemantic) {
				return delegate.setEntityGraph( entityGraph, graphSemantic );
			}

			@Override
			public Query enableFetchProfile(String profileName) {
				return delegate.enableFetchProfile( profileName );
			}

			@Override
			public Query disableFetchProfile(String profileName) {
				return delegate.disableFetchProfile( profileName );
			}

			@Override
			public boolean isQueryPlanCacheable() {
				return delegate.isQueryPlanCacheable();
			}

			@Override
			public SelectionQuery setQueryPlanCacheable(boolean queryPlanCacheable) {
				return delegate.setQueryPlanCacheable( queryPlanCacheable );
			}

			public long getResultCount() {
				// Not declared through the interface here, so it is invoked on the delegate by
				// name through reflection; getKeyedResultList below works the same way.
				return ReflectionUtils.invokeMethod(
						delegate,
						"getResultCount"
				);
			}

			public KeyedResultList getKeyedResultList(KeyedPage keyedPage) {
				return ReflectionUtils.invokeMethod(
						delegate,
						"getKeyedResultList",
						keyedPage
				);
			}

			@Override
			public Query setQueryFlushMode(QueryFlushMode queryFlushMode) {
				return delegate.setQueryFlushMode( queryFlushMode );
			}

			@Override
			public TypedQuery setTimeout(Integer timeout) {
				return delegate.setTimeout( timeout );
			}

			@Override
			public QueryFlushMode getQueryFlushMode() {
				return delegate.getQueryFlushMode();
			}

			@Override
			public Query setTimeout(Timeout timeout) {
				return delegate.setTimeout( timeout );
			}

			@Override
			public Query setLockScope(PessimisticLockScope lockScope) {
				return delegate.setLockScope( lockScope );
			}

			@Override
			public Query setPage(Page page) {
				return delegate.setPage( page );
			}
		}

		/**
		 * Native counterpart of QueryImplementorDecorator: forwards to the wrapped native query,
		 * returns this from setters, returns the SessionDecorator from getSession and keeps
		 * prefixed hints locally.
		 */
		public static class NativeQueryImplementorDecorator implements NativeQueryImplementor {

			protected final NativeQueryImplementor delegate;

			final SessionDecorator sessionDecorator;

			protected final Map<String, Object> customQueryHints = new HashMap<>();

			NativeQueryImplementorDecorator(NativeQueryImplementor delegate, SessionDecorator sessionDecorator) {
				this.delegate = delegate;
				this.sessionDecorator = sessionDecorator;
			}

			@Override
			public SharedSessionContractImplementor getSession() {
				return sessionDecorator;
			}

			@Override
			public Optional uniqueResultOptional() {
				return delegate.uniqueResultOptional();
			}

			@Override
			public Stream stream() {
				return delegate.stream();
			}

			@Override
			public NativeQueryImplementor applyGraph(RootGraph rootGraph, GraphSemantic graphSemantic) {
				delegate.applyGraph( rootGraph, graphSemantic );
				return this;
			}

			@Override
			public ScrollableResultsImplementor scroll() {
				return delegate.scroll();
			}

			@Override
			public ScrollableResultsImplementor scroll(ScrollMode scrollMode) {
				return delegate.scroll( scrollMode );
			}

			@Override
			public List list() {
				return delegate.list();
			}

			@Override
			public Object uniqueResult() {
				return delegate.uniqueResult();
			}

			@Override
			public FlushMode getHibernateFlushMode() {
				return delegate.getHibernateFlushMode();
			}

			@Override
			public CacheMode getCacheMode() {
				return delegate.getCacheMode();
			}

			@Override
			public String getCacheRegion() {
				return delegate.getCacheRegion();
			}

			@Override
			public Integer getFetchSize() {
				return delegate.getFetchSize();
			}

			@Override
			public LockOptions getLockOptions() {
				return delegate.getLockOptions();
			}

			@Override
			public String getComment() {
				return delegate.getComment();
			}

			@Override
			public String getQueryString() {
				return delegate.getQueryString();
			}

			@Override
			public QueryOptions getQueryOptions() {
				return delegate.getQueryOptions();
			}

			@Override
			public ParameterMetadata getParameterMetadata() {
				return delegate.getParameterMetadata();
			}

			@Override
			public int executeUpdate() {
				return delegate.executeUpdate();
			}

			@Override
			public NativeQueryImplementor setMaxResults(int maxResult) {
				delegate.setMaxResults( maxResult );
				return this;
			}

			@Override
			public int getMaxResults() {
				return delegate.getMaxResults();
			}

			@Override
			public NativeQueryImplementor setFirstResult(int startPosition) {
				delegate.setFirstResult( startPosition );
				return this;
			}

			@Override
			public int getFirstResult() {
				return delegate.getFirstResult();
			}

			@Override
			public NativeQueryImplementor setHint(String hintName, Object value) {
				delegate.setHint( hintName, value );
				if ( hintName.startsWith( "hypersistence." ) ) {
					customQueryHints.put( hintName, value );
				}
				return this;
			}

			@Override
			public Map<String, Object> getHints() {
				// Merges the recorded hints into the delegate's map, or returns the local map when
				// the delegate has none and something was recorded.
				Map<String, Object> hints = delegate.getHints();
				if ( hints != null ) {
					hints.putAll( customQueryHints );
					return hints;
				}
				else {
					return !customQueryHints.isEmpty() ? customQueryHints : null;
				}
			}

			@Override
			public NativeQueryImplementor setParameter(String name, Object val) {
				delegate.setParameter( name, val );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(String name, Calendar val, TemporalType temporalType) {
				delegate.setParameter( name, val, temporalType );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(String name, Date val, TemporalType temporalType) {
				delegate.setParameter( name, val, temporalType );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(int position, Object val) {
				delegate.setParameter( position, val );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(int position, Calendar val, TemporalType temporalType) {
				delegate.setParameter( position, val, temporalType );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(int position, Date val, TemporalType temporalType) {
				delegate.setParameter( position, val, temporalType );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(
					String name,
					Instant value,
					TemporalType temporalType) {
				delegate.setParameter( name, value, temporalType );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(int position, Instant value, TemporalType temporalType) {
				delegate.setParameter( position, value, temporalType );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(QueryParameter parameter, Object value) {
				delegate.setParameter( parameter, value );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(Parameter param, Date value, TemporalType temporalType) {
				delegate.setParameter( param, value, temporalType );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(Parameter param, Calendar value, TemporalType temporalType) {
				delegate.setParameter( param, value, temporalType );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(Parameter param, Object value) {
				delegate.setParameter( param, value );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(String name, Object val, Type type) {
				delegate.setParameter( name, val, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(String name, Object val, Class javaClass) {
				delegate.setParameter( name, val, javaClass );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(int position, Object val, Class javaClass) {
				delegate.setParameter( position, val, javaClass );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(int position, Object val, Type type) {
				delegate.setParameter( position, val, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(QueryParameter parameter, Object val, Class type) {
				delegate.setParameter( parameter, val, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameter(QueryParameter parameter, Object val, Type type) {
				delegate.setParameter( parameter, val, type );
				return this;
			}

			@Override
			public Set<Parameter<?>> getParameters() {
				return delegate.getParameters();
			}

			@Override
			public Parameter<?> getParameter(String name) {
				return delegate.getParameter( name );
			}

			@Override
			public Parameter<?> getParameter(int position) {
				return delegate.getParameter( position );
			}

			@Override
			public boolean isBound(Parameter<?> parameter) {
				return delegate.isBound( parameter );
			}

			@Override
			public Object getParameterValue(String name) {
				return delegate.getParameterValue( name );
			}

			@Override
			public Object getParameterValue(int position) {
				return delegate.getParameterValue( position );
			}

			@Override
			public Object getParameterValue(Parameter param) {
				return delegate.getParameterValue( param );
			}

			@Override
			public Parameter getParameter(int position, Class type) {
				return delegate.getParameter( position, type );
			}

			@Override
			public Parameter getParameter(String name, Class type) {
				return delegate.getParameter( name, type );
			}

			@Override
			public NativeQueryImplementor setFlushMode(FlushModeType flushMode) {
				delegate.setFlushMode( flushMode );
				return this;
			}

			@Override
			public FlushModeType getFlushMode() {
				return delegate.getFlushMode();
			}

			@Override
			public NativeQueryImplementor setLockMode(LockModeType lockMode) {
				delegate.setLockMode( lockMode );
				return this;
			}

			@Override
			public LockModeType getLockMode() {
				return delegate.getLockMode();
			}

			@Override
			public Object unwrap(Class cls) {
				if ( cls.isAssignableFrom( this.getClass() ) ) {
					return cls.cast( this );
				}

				return delegate.unwrap( cls );
			}

			@Override
			public NativeQueryImplementor setReadOnly(boolean readOnly) {
				delegate.setReadOnly( readOnly );
				return this;
			}

			@Override
			public NativeQueryImplementor setHibernateFlushMode(FlushMode flushMode) {
				delegate.setHibernateFlushMode( flushMode );
				return this;
			}

			@Override
			public NativeQueryImplementor setCacheMode(CacheMode cacheMode) {
				delegate.setCacheMode( cacheMode );
				return this;
			}

			@Override
			public boolean isCacheable() {
				return delegate.isCacheable();
			}

			@Override
			public NativeQueryImplementor setCacheable(boolean cacheable) {
				delegate.setCacheable( cacheable );
				return this;
			}

			@Override
			public NativeQueryImplementor setCacheRegion(String cacheRegion) {
				delegate.setCacheRegion( cacheRegion );
				return this;
			}

			@Override
			public Integer getTimeout() {
				return delegate.getTimeout();
			}

			@Override
			public NativeQueryImplementor setTimeout(int timeout) {
				delegate.setTimeout( timeout );
				return this;
			}

			@Override
			public NativeQueryImplementor setFetchSize(int fetchSize) {
				delegate.setFetchSize( fetchSize );
				return this;
			}

			@Override
			public boolean isReadOnly() {
				return delegate.isReadOnly();
			}

			@Override
			public NativeQueryImplementor setLockOptions(LockOptions lockOptions) {
				delegate.setLockOptions( lockOptions );
				return this;
			}

			@Override
			public NativeQueryImplementor setLockMode(String alias, LockMode lockMode) {
				delegate.setLockMode( alias, lockMode );
				return this;
			}

			@Override
			public NativeQueryImplementor setComment(String comment) {
				delegate.setComment( comment );
				return this;
			}

			@Override
			public NativeQueryImplementor addQueryHint(String hint) {
				delegate.addQueryHint( hint );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(String name, Collection values) {
				delegate.setParameterList( name, values );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(int position, Collection values) {
				delegate.setParameterList( position, values );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(String name, Object[] values) {
				delegate.setParameterList( name, values );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(int position, Object[] values) {
				delegate.setParameterList( position, values );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(QueryParameter parameter, Collection values) {
				delegate.setParameterList( parameter, values );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(
					String name,
					Collection values,
					Class type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(String name, Collection values, Type type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(String name, Object[] values, Class type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(String name, Object[] values, Type type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(
					int position,
					Collection values,
					Class type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(
					int position,
					Collection values,
					Type type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(int position, Object[] values, Class type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(int position, Object[] values, Type type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(
					QueryParameter parameter,
					Collection values,
					Class type) {
				delegate.setParameterList( parameter, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(
					QueryParameter parameter,
					Collection values,
					Type type) {
				delegate.setParameterList( parameter, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(QueryParameter parameter, Object[] values) {
				delegate.setParameterList( parameter, values );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(
					QueryParameter parameter,
					Object[] values,
					Class type) {
				delegate.setParameterList( parameter, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setParameterList(
					QueryParameter parameter,
					Object[] values,
					Type type) {
				delegate.setParameterList( parameter, values, type );
				return this;
			}

			@Override
			public NativeQueryImplementor setProperties(Object bean) {
				delegate.setProperties( bean );
				return this;
			}

			@Override
			public NativeQueryImplementor setProperties(Map bean) {
				delegate.setProperties( bean );
				return this;
			}

			@Override
			public NativeQueryImplementor setResultTransformer(ResultTransformer transformer) {
				delegate.setResultTransformer( transformer );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(String columnAlias) {
				delegate.addScalar( columnAlias );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(
					String columnAlias,
					BasicDomainType domainType) {
				delegate.addScalar( columnAlias, domainType );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(String columnAlias, Class relationalJavaType) {
				delegate.addScalar( columnAlias, relationalJavaType );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(
					String columnAlias,
					Class relationalJavaType,
					AttributeConverter converter) {
				delegate.addScalar( columnAlias, relationalJavaType, converter );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(
					String columnAlias,
					Class relationalJavaType,
					Class domainJavaType,
					AttributeConverter explicitConverter) {
				delegate.addScalar( columnAlias, relationalJavaType, domainJavaType, explicitConverter );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(
					String columnAlias,
					Class relationalJavaType,
					Class domainJavaType) {
				delegate.addScalar( columnAlias, relationalJavaType, domainJavaType );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(
					String columnAlias,
					Class jdbcJavaType,
					Class jdbcTypeCode,
					Class explicitJavaType) {
				delegate.addScalar( columnAlias, jdbcJavaType, jdbcTypeCode, explicitJavaType );
				return this;
			}

			@Override
			public NativeQuery addScalar(String columnAlias, BasicTypeReference type) {
				delegate.addScalar( columnAlias, type );
				return this;
			}

			@Override
			public NativeQuery.RootReturn addRoot(String tableAlias, Class entityType) {
				return delegate.addRoot( tableAlias, entityType );
			}

			@Override
			public NativeQueryImplementor addEntity(String entityName) {
				delegate.addEntity( entityName );
				return this;
			}

			@Override
			public NativeQueryImplementor addEntity(String tableAlias, String entityName) {
				delegate.addEntity( tableAlias, entityName );
				return this;
			}

			@Override
			public NativeQueryImplementor addEntity(String tableAlias, String entityName, LockMode lockMode) {
				delegate.addEntity( tableAlias, entityName, lockMode );
				return this;
			}

			@Override
			public NativeQueryImplementor addEntity(Class entityType) {
				delegate.addEntity( entityType );
				return this;
			}

			@Override
			public NativeQueryImplementor addEntity(String tableAlias, Class entityType) {
				delegate.addEntity( tableAlias, entityType );
				return this;
			}

			@Override
			public NativeQueryImplementor addEntity(String tableAlias, Class entityName, LockMode lockMode) {
				delegate.addEntity( tableAlias, entityName, lockMode );
				return this;
			}

			@Override
			public NativeQuery.FetchReturn addFetch(
					String tableAlias,
					String ownerTableAlias,
					String joinPropertyName) {
				return delegate.addFetch( tableAlias, ownerTableAlias, joinPropertyName );
			}

			@Override
			public NativeQueryImplementor addJoin(String tableAlias, String path) {
				delegate.addJoin( tableAlias, path );
				return this;
			}

			@Override
			public NativeQueryImplementor addJoin(String tableAlias, String ownerTableAlias, String joinPropertyName) {
				delegate.addJoin( tableAlias, ownerTableAlias, joinPropertyName );
				return this;
			}

			@Override
			public NativeQueryImplementor addJoin(String tableAlias, String path, LockMode lockMode) {
				delegate.addJoin( tableAlias, path, lockMode );
				return this;
			}

			@Override
			public Collection<String> getSynchronizedQuerySpaces() {
				return delegate.getSynchronizedQuerySpaces();
			}

			@Override
			public NativeQueryImplementor addSynchronizedQuerySpace(String querySpace) {
				delegate.addSynchronizedQuerySpace( querySpace );
				return this;
			}

			@Override
			public NativeQueryImplementor addSynchronizedEntityName(String entityName) throws MappingException {
				delegate.addSynchronizedEntityName( entityName );
				return this;
			}

			@Override
			public NativeQueryImplementor addSynchronizedEntityClass(Class entityClass) throws MappingException {
				delegate.addSynchronizedEntityClass( entityClass );
				return this;
			}

			@Override
			public NativeQueryImplementor applyFetchGraph(RootGraph entityGraph) {
				delegate.applyFetchGraph( entityGraph );
				return this;
			}

			@Override
			public NativeQueryImplementor applyLoadGraph(RootGraph entityGraph) {
				delegate.applyLoadGraph( entityGraph );
				return this;
			}

			@Override
			public Object getSingleResult() {
				return delegate.getSingleResult();
			}

			@Override
			public List getResultList() {
				return delegate.getResultList();
			}

			@Override
			public Stream getResultStream() {
				return delegate.getResultStream();
			}

			@Override
			public Boolean isSelectQuery() {
				return delegate.isSelectQuery();
			}

			@Override
			public NamedNativeQueryMemento toMemento(String name) {
				return delegate.toMemento( name );
			}

			@Override
			public NativeQueryImplementor addAttributeResult(
					String columnAlias,
					Class entityClass,
					String attributePath) {
				delegate.addAttributeResult( columnAlias, entityClass, attributePath );
				return this;
			}

			@Override
			public NativeQueryImplementor addAttributeResult(
					String columnAlias,
					String entityName,
					String attributePath) {
				delegate.addAttributeResult( columnAlias, entityName, attributePath );
				return this;
			}

			@Override
			public NativeQueryImplementor addAttributeResult(
					String columnAlias,
					SingularAttribute attribute) {
				delegate.addAttributeResult( columnAlias, attribute );
				return this;
			}

			@Override
			public NativeQueryImplementor setTupleTransformer(TupleTransformer transformer) {
				delegate.setTupleTransformer( transformer );
				return this;
			}

			@Override
			public NativeQueryImplementor setResultListTransformer(ResultListTransformer transformer) {
				delegate.setResultListTransformer( transformer );
				return this;
			}

			@Override
			public NativeQuery.InstantiationResultNode addInstantiation(Class targetJavaType) {
				return delegate.addInstantiation( targetJavaType );
			}

			@Override
			public QueryParameterBindings getParameterBindings() {
				return delegate.getParameterBindings();
			}

			@Override
			public Object getSingleResultOrNull() {
				return delegate.getSingleResultOrNull();
			}

			@Override
			public NativeQueryImplementor setHibernateLockMode(LockMode lockMode) {
				delegate.setHibernateLockMode( lockMode );
				return this;
			}

			@Override
			public SelectionQuery setFollowOnLocking(boolean enable) {
				delegate.setFollowOnLocking( enable );
				return this;
			}

			@Override
			public NativeQuery setCacheStoreMode(CacheStoreMode cacheStoreMode) {
				delegate.setCacheStoreMode( cacheStoreMode );
				return this;
			}

			@Override
			public NativeQuery setCacheRetrieveMode(CacheRetrieveMode cacheRetrieveMode) {
				delegate.setCacheRetrieveMode( cacheRetrieveMode );
				return this;
			}

			@Override
			public CacheStoreMode getCacheStoreMode() {
				return delegate.getCacheStoreMode();
			}

			@Override
			public CacheRetrieveMode getCacheRetrieveMode() {
				return delegate.getCacheRetrieveMode();
			}

			@Override
			public LockMode getHibernateLockMode() {
				return delegate.getHibernateLockMode();
			}

			@Override
			public NativeQueryImplementor addEntity(Class entity, LockMode lockMode) {
				return delegate.addEntity( entity, lockMode );
			}

			@Override
			public void addResultTypeClass(Class resultJavaType) {
				delegate.addResultTypeClass( resultJavaType );
			}

			@Override
			public Query setEntityGraph(EntityGraph entityGraph, GraphSemantic graphSemantic) {
				return delegate.setEntityGraph( entityGraph, graphSemantic );
			}

			@Override
			public Query enableFetchProfile(String profileName) {
				return delegate.enableFetchProfile( profileName );
			}

			@Override
			public Query disableFetchProfile(String profileName) {
				return delegate.disableFetchProfile( profileName );
			}

			@Override
			public boolean isQueryPlanCacheable() {
				return delegate.isQueryPlanCacheable();
			}

			@Override
			public SelectionQuery setQueryPlanCacheable(boolean queryPlanCacheable) {
				return delegate.setQueryPlanCacheable( queryPlanCacheable );
			}

			public long getResultCount() {
				// Invoked on the delegate by name through reflection, as in the HQL decorator.
				return ReflectionUtils.invokeMethod(
						delegate,
						"getResultCount"
				);
			}

			public KeyedResultList getKeyedResultList(KeyedPage keyedPage) {
				return ReflectionUtils.invokeMethod(
						delegate,
						"getKeyedResultList",
						keyedPage
				);
			}

			@Override
			public NativeQueryImplementor setQueryFlushMode(QueryFlushMode queryFlushMode) {
				return delegate.setQueryFlushMode( queryFlushMode );
			}

			@Override
			public TypedQuery setTimeout(Integer timeout) {
				return delegate.setTimeout( timeout );
			}

			@Override
			public QueryFlushMode getQueryFlushMode() {
				return delegate.getQueryFlushMode();
			}

			@Override
			public DynamicResultBuilderEntityStandard addRoot(String tableAlias, String entityName) {
				return delegate.addRoot( tableAlias, entityName );
			}

			@Override
			public NativeQuery setTimeout(Timeout timeout) {
				return delegate.setTimeout( timeout );
			}

			@Override
			public NativeQuery setLockScope(PessimisticLockScope lockScope) {
				return delegate.setLockScope( lockScope );
			}

			@Override
			public Query setPage(Page page) {
				return delegate.setPage( page );
			}
		}

		/**
		 * Receives the session's event callbacks: connection acquisition and release and statement
		 * preparation go to the TransactionContext, and flushes are timed against a threshold.
		 */
		private static final class SessionListenerDecorator extends BaseSessionEventListener {
			private final SessionDecorator sessionDecorator;

			private long flushStartNanos;

			/**
			 * Captured once when the session is decorated; transactionCompletion uses it to decide
			 * whether connection tracking restarts after every transaction.
			 */
			private final PhysicalConnectionHandlingMode physicalConnectionHandlingMode;

			private SessionListenerDecorator(SessionDecorator sessionDecorator) {
				this.sessionDecorator = sessionDecorator;
				physicalConnectionHandlingMode = sessionDecorator
						.getFactory()
						.getSessionFactoryOptions()
						.getPhysicalConnectionHandlingMode();
			}

			public void jdbcConnectionAcquisitionEnd() {
				// Each acquisition opens a new ConnectionContext, marked with whether a
				// transaction was active at that moment.
				sessionDecorator.getTransactionContext().acquireConnection();
			}

			public void jdbcConnectionReleaseEnd() {
				sessionDecorator.getTransactionContext().releaseConnection();
			}

			public void jdbcPrepareStatementEnd() {
				// Counted on the most recent connection context; releaseConnection uses that count
				// to spot connections that ran no statement.
				sessionDecorator.getTransactionContext().prepareStatement();
			}

			public void flushStart() {
				flushStartNanos = System.nanoTime();
			}

			/**
			 * Reads hypersistence.session.flush_timeout_millis, default 1000 ms; zero or less
			 * turns the timing off. Example: a flush taking 1500 ms under the default sends a
			 * SessionEvent. The flushed flag is only set when checks are enabled, so the
			 * redundant-flush check ignores flushes that happened while they were off.
			 */
			public void flushEnd(int numberOfEntities, int numberOfCollections) {
				if ( sessionDecorator.sessionFactoryDecorator.context != null &&
						sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough( new Action() {
						@Override
						public void execute() {
							Map<String, Object> properties = sessionDecorator.resolveSessionProperties();
							long flushTimeoutMillis = Config.Property.getValue(
									properties,
									"hypersistence.session.flush_timeout_millis",
									TimeUnit.SECONDS.toMillis( 1 )
							);

							if ( flushTimeoutMillis > 0 ) {
								long currentFlushTimeNanos = System.nanoTime() - flushStartNanos;
								long currentFlushTimeMillis = TimeUnit.NANOSECONDS.toMillis(
										currentFlushTimeNanos
								);
								if ( currentFlushTimeMillis > flushTimeoutMillis ) {
									sessionDecorator.sessionFactoryDecorator.context.getConfig()
											.getEventSender()
											.send( new SessionEvent() );
								}
							}
						}
					} );

					sessionDecorator.flushed = true;
				}
			}

			@Override
			public void transactionCompletion(boolean successful) {
				super.transactionCompletion( successful );

				if ( physicalConnectionHandlingMode.getReleaseMode() == ConnectionReleaseMode.AFTER_TRANSACTION ) {
					sessionDecorator.resetTransactionContext();
				}
			}
		}

		/**
		 * Tracks the connections used between two resets, in acquisition order, together with
		 * whether transaction completion has started; the session's transactionless check and the
		 * connection-release events read this state.
		 */
		private static class TransactionContext {

			private final SessionDecorator sessionDecorator;

			private long transactionStartNanos;

			/**
			 * Set in beforeTransactionCompletion and not cleared again; a later reset replaces the
			 * whole context, which starts as false.
			 */
			private boolean transactionCompletionInProgress;

			/**
			 * Once a connection is acquired during completion, every later release in this context
			 * sends a ConnectionEvent.
			 */
			private boolean connectionAcquiredDuringTransactionCompletion;

			private final List<ConnectionContext> connectionContexts = new ArrayList<>();

			public TransactionContext(SessionDecorator sessionDecorator) {
				this.sessionDecorator = sessionDecorator;
			}

			public List<ConnectionContext> getConnectionContexts() {
				return connectionContexts;
			}

			public void beginTransaction() {
				this.transactionStartNanos = System.nanoTime();
			}

			/**
			 * Reads the private initiallyAutoCommit field of the logical connection by reflection;
			 * true sends a ConnectionEvent. Then, for every entity whose recorded lock modes
			 * include OPTIMISTIC but no pessimistic mode, a SessionEvent is sent, so two such
			 * entities give two events.
			 */
			public void beforeTransactionCompletion(Transaction tx) {
				// Set before anything else, so connections acquired while completion runs count as
				// transactional and are flagged.
				transactionCompletionInProgress = true;
				boolean initiallyAutoCommit = ReflectionUtils.getFieldValue(
						sessionDecorator.getJdbcCoordinator().getLogicalConnection(),
						"initiallyAutoCommit"
				);
				if ( sessionDecorator.sessionFactoryDecorator.context != null &&
						sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
							new Action() {
								@Override
								public void execute() {
									if ( initiallyAutoCommit ) {
										sessionDecorator.sessionFactoryDecorator.context.getConfig()
												.getEventSender()
												.send( new ConnectionEvent() );
									}
									// Null when the interceptor swap failed; in that case no lock
									// modes were recorded and the lock check is skipped.
									if ( sessionDecorator.interceptorDecorator != null ) {
										Map<Object, Set<LockMode>> entityLockModeMap =
												sessionDecorator.interceptorDecorator.entityLockModeMap;
										for ( Map.Entry<Object, Set<LockMode>> entityLockModeMapEntry : entityLockModeMap.entrySet() ) {
											Object entity = entityLockModeMapEntry.getKey();
											Set<LockMode> lockModes = entityLockModeMapEntry.getValue();
											if ( lockModes.contains( LockMode.OPTIMISTIC ) &&
													!lockModes.contains( LockMode.PESSIMISTIC_READ ) &&
													!lockModes.contains( LockMode.PESSIMISTIC_WRITE ) &&
													!lockModes.contains( LockMode.PESSIMISTIC_FORCE_INCREMENT ) ) {
												sessionDecorator.sessionFactoryDecorator.context.getConfig()
														.getEventSender()
														.send( new SessionEvent() );
											}
										}
									}
								}
							}
					);
				}
			}

			public void acquireConnection() {
				// A connection is transactional when a transaction is active or completion has
				// already begun, so a connection taken during completion is not counted by the
				// transactionless check.
				connectionContexts.add(
						new ConnectionContext(
								sessionDecorator.getTransactionCoordinator().isTransactionActive() ||
										transactionCompletionInProgress
						)
				);
				if ( transactionCompletionInProgress ) {
					connectionAcquiredDuringTransactionCompletion = true;
				}
			}

			public void releaseConnection() {
				// Release applies to the most recent connection context; a release without any
				// recorded acquisition is ignored.
				ConnectionContext connectionContext = getLastConnectionContext();
				if ( connectionContext != null ) {
					connectionContext.release();
					if ( !connectionAcquiredDuringTransactionCompletion ) {
						// Before any acquisition during completion, only a connection that
						// prepared no statement fires. Example: a connection acquired and released
						// with a statement count of 0 sends a ConnectionEvent, one with 3
						// statements does not.
						if ( connectionContext.statementCount == 0 ) {
							sessionDecorator.sessionFactoryDecorator.context.getConfig()
									.getEventSender()
									.send( new ConnectionEvent() );
						}
					}
					else {
						sessionDecorator.sessionFactoryDecorator.context.getConfig()
								.getEventSender()
								.send( new ConnectionEvent() );
					}
				}
			}

			private ConnectionContext getLastConnectionContext() {
				// Null on an empty list, which the callers treat as "nothing to update".
				int connectionContextCount = connectionContexts.size();
				return connectionContextCount > 0 ? connectionContexts.get( connectionContextCount - 1 ) : null;
			}

			private String getTransactionStatusName() {
				// Reads the private physicalTransactionDelegate field by reflection; both a
				// missing driver and any exception give null instead of a status name.
				try {
					TransactionCoordinator.TransactionDriver transactionDriver = ReflectionUtils.getFieldValueOrNull(
							sessionDecorator.getTransactionCoordinator(),
							"physicalTransactionDelegate"
					);
					if ( transactionDriver == null ) {
						return null;
					}
					return transactionDriver.getStatus().name();
				}
				catch (Exception e) {
					return null;
				}
			}

			public void prepareStatement() {
				// Statements prepared before any connection was recorded are not counted anywhere.
				ConnectionContext connectionContext = getLastConnectionContext();
				if ( connectionContext != null ) {
					connectionContext.prepareStatement();
				}
			}
		}

		/**
		 * One acquisition of a JDBC connection: when it was taken, whether a transaction covered
		 * it, and how many statements it prepared.
		 */
		private static class ConnectionContext {

			private final long connectionAcquisitionNanos;

			private final boolean transactional;

			private long connectionReleaseNanos;

			private long statementCount;

			private ConnectionContext(boolean transactional) {
				this.transactional = transactional;
				connectionAcquisitionNanos = System.nanoTime();
			}

			public long release() {
				// Returns the time between acquisition and release in nanoseconds.
				connectionReleaseNanos = System.nanoTime();
				return connectionReleaseNanos - connectionAcquisitionNanos;
			}

			public void prepareStatement() {
				statementCount++;
			}

			public boolean isTransactional() {
				return transactional;
			}
		}

		/**
		 * Passes each callback to the wrapped interceptor first, then updates the transaction
		 * context; it also records the lock modes applied to each entity so the optimistic-lock
		 * check can run before commit.
		 */
		protected static final class SessionInterceptorDecorator implements Interceptor, Serializable {

			private final SessionDecorator sessionDecorator;

			private final Interceptor delegate;

			/**
			 * Keyed by the entity object itself, so lookups rely on the entity's own equals and
			 * hashCode; each LinkedHashSet keeps lock modes in the order they were applied,
			 * without duplicates.
			 */
			private final Map<Object, Set<LockMode>> entityLockModeMap = new HashMap<>();

			private SessionInterceptorDecorator(SessionDecorator sessionDecorator, Interceptor delegate) {
				this.sessionDecorator = sessionDecorator;
				this.delegate = delegate;
			}

			@Override
			public void preFlush(Iterator entities) throws CallbackException {
				delegate.preFlush( entities );
			}

			@Override
			public void postFlush(Iterator entities) throws CallbackException {
				delegate.postFlush( entities );
			}

			@Override
			public Boolean isTransient(Object entity) {
				return delegate.isTransient( entity );
			}

			@Override
			public String getEntityName(Object object) throws CallbackException {
				return delegate.getEntityName( object );
			}

			@Override
			public void afterTransactionBegin(Transaction tx) {
				delegate.afterTransactionBegin( tx );
				sessionDecorator.getTransactionContext().beginTransaction();
			}

			@Override
			public void beforeTransactionCompletion(Transaction tx) {
				delegate.beforeTransactionCompletion( tx );
				sessionDecorator.getTransactionContext().beforeTransactionCompletion( tx );
			}

			@Override
			public void afterTransactionCompletion(Transaction tx) {
				delegate.afterTransactionCompletion( tx );
			}

			void onLock(LockEvent event) {
				// Each lock on an entity adds its mode to that entity's set; locking the same
				// entity twice with OPTIMISTIC leaves one entry.
				Object entity = event.getObject();
				Set<LockMode> entityLockModes = entityLockModeMap.computeIfAbsent(
						entity,
						entity1 -> new LinkedHashSet<>()
				);
				entityLockModes.add( event.getLockMode() );
			}
		}
	}

	/**
	 * Key of the equality-check cache: equals and hashCode use both the entity class and the
	 * method name, so the same class with persist and merge gives two keys.
	 */
	private static class EntityStateTransitionMethod implements Serializable {

		private final Class entityClass;

		private final String entityStateTransitionMethodName;

		public EntityStateTransitionMethod(Class entityClass, String entityStateTransitionMethodName) {
			this.entityClass = entityClass;
			this.entityStateTransitionMethodName = entityStateTransitionMethodName;
		}

		/**
		 * Returns a set holding the entity, or an empty set when hashCode or add throws. The empty
		 * set later counts as a failed equality check, so an entity whose hashCode throws always
		 * sends Entity8335353652Event on its first state transition.
		 */
		public Set initEqualityCheck(Object entity) {
			Set set = new HashSet();
			Integer hashCode = null;
			try {
				// hashCode is called once up front, so a throwing hashCode is logged with its
				// exception type and add is never attempted.
				hashCode = entity.hashCode();
			}
			catch (Throwable e) {
				LOGGER.error(
						"The [{}] entity hashCode method throws [{}]",
						entity.getClass().getName(),
						e.getClass().getName()
				);
			}
			if ( hashCode != null ) {
				try {
					set.add( entity );
				}
				catch (Throwable e) {
					LOGGER.error(
							"The [{}] entity with the hashCode [{}] could not be added to the Set for the equality check!",
							entity.getClass().getName(),
							hashCode
					);
				}
			}
			return set;
		}

		@Override
		public boolean equals(Object o) {
			if ( this == o ) {
				return true;
			}
			if ( !( o instanceof EntityStateTransitionMethod ) ) {
				return false;
			}

			EntityStateTransitionMethod that = (EntityStateTransitionMethod) o;

			if ( !entityClass.equals( that.entityClass ) ) {
				return false;
			}
			return entityStateTransitionMethodName.equals( that.entityStateTransitionMethodName );
		}

		@Override
		public int hashCode() {
			int result = entityClass.hashCode();
			// Standard 31-based combination of the two field hashes, consistent with equals.
			result = 31 * result + entityStateTransitionMethodName.hashCode();
			return result;
		}
	}

	/**
	 * Appended to the LOCK group as a single shared instance; it does no locking itself and only
	 * records the lock mode, when the event's session has the decorating interceptor installed.
	 */
	private static class LockEventListenerDecorator implements LockEventListener {

		static final LockEventListener INSTANCE = new LockEventListenerDecorator();

		public void onLock(LockEvent event) throws HibernateException {
			EventSource session = event.getSession();
			Interceptor interceptor = session.getInterceptor();
			// Sessions whose interceptor swap failed, or that were never decorated, have another
			// interceptor here and are skipped.
			if ( interceptor instanceof SessionDecorator.SessionInterceptorDecorator ) {
				SessionDecorator.SessionInterceptorDecorator interceptorDecorator =
						(SessionDecorator.SessionInterceptorDecorator) interceptor;
				interceptorDecorator.onLock( event );
			}
		}
	}

	/**
	 * Takes the place of Hibernate's default load listener. For association fetches it records the
	 * entity class and id on the session decorator before loading, then loads exactly as the
	 * default listener does.
	 */
	private static class HypersistenceLoadEventListener extends DefaultLoadEventListener {

		private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

		private HypersistenceLoadEventListener(SessionDecoratorResolver sessionDecoratorResolver) {
			this.sessionDecoratorResolver = sessionDecoratorResolver;
		}

		@Override
		protected Object loadFromDatasource(LoadEvent event, EntityPersister persister) {
			EventSource session = event.getSession();

			// Only association fetches are recorded; direct loads by id are not counted as
			// secondary fetches.
			if ( event.isAssociationFetch() ) {
				SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve( session );
				if ( sessionDecorator != null ) {
					sessionDecorator.addSecondaryQueryEntityFetching(
							new EntityInfo(
									persister.getMappedClass(),
									event.getEntityId()
							)
					);
				}
			}

			return super.loadFromDatasource( event, persister );
		}
	}

	/**
	 * After each entity load, reports every pending association fetch as a secondary-query event,
	 * runs the table-sharing check, and notes whether a writable entity was loaded.
	 */
	private static class HypersistencePostLoadEventListener implements PostLoadEventListener {

		private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

		private HypersistencePostLoadEventListener(SessionDecoratorResolver sessionDecoratorResolver) {
			this.sessionDecoratorResolver = sessionDecoratorResolver;
		}

		public void onPostLoad(PostLoadEvent event) {
			EventSource session = event.getSession();

			SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve( session );
			if ( sessionDecorator != null ) {
				Object entity = event.getEntity();
				Iterator<EntityInfo> entityIterator =
						sessionDecorator.secondaryQueryEntityFetches.iterator();
				while ( entityIterator.hasNext() ) {
					EntityInfo fetchedEntity = entityIterator.next();
					sessionDecorator.triggerSecondaryQueryEvent(
							new SecondaryQueryEntityFetchingEvent(
									fetchedEntity.getEntityClass()
							)
					);
					// Removing through the iterator drains the pending list, so each recorded
					// fetch produces exactly one event.
					entityIterator.remove();
				}

				sessionDecorator.checkManagedTableRow( entity );

				// The event source is cast to Session to ask whether this entity instance is
				// read-only.
				if ( !(( Session ) session).isReadOnly( entity ) ) {
					sessionDecorator.readWriteEntityLoaded = true;
				}
			}
		}
	}

	/**
	 * Marks the session as changed on every entity insert, update or delete, so a flush that wrote
	 * rows is not reported as redundant.
	 */
	private static class HypersistenceEntityModificationEventListener implements PostInsertEventListener,
			PostUpdateEventListener, PostDeleteEventListener {

		private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

		private HypersistenceEntityModificationEventListener(SessionDecoratorResolver sessionDecoratorResolver) {
			this.sessionDecoratorResolver = sessionDecoratorResolver;
		}

		public void onPostDelete(PostDeleteEvent event) {
			SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve( event.getSession() );
			if ( sessionDecorator != null ) {
				sessionDecorator.changed = true;
			}
		}

		public void onPostInsert(PostInsertEvent event) {
			SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve( event.getSession() );
			if ( sessionDecorator != null ) {
				sessionDecorator.changed = true;
			}
		}

		public void onPostUpdate(PostUpdateEvent event) {
			SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve( event.getSession() );
			if ( sessionDecorator != null ) {
				sessionDecorator.changed = true;
			}
		}

		/**
		 * False means these callbacks only run in the transaction, before commit, and never after
		 * completion.
		 */
		public boolean requiresPostCommitHandling(EntityPersister persister) {
			return false;
		}
	}

	/**
	 * Class and id of an entity fetched through an association; the post-load listener reads only
	 * the class.
	 */
	private static class EntityInfo implements Serializable {
		private final Class entityClass;
		private final Object id;

		public EntityInfo(Class entityClass, Object id) {
			this.entityClass = entityClass;
			this.id = id;
		}

		public Class getEntityClass() {
			return entityClass;
		}

		public Object getId() {
			return id;
		}
	}

	/**
	 * Names of the composite-id and natural-id attributes of one entity type, taken from the
	 * metamodel. A null set means the entity has no such identifier, and every method then answers
	 * false.
	 */
	private static class EntityIdentifierInfo implements Serializable {

		private final SortedSet<String> compositeIdEntityAttributes;

		private final SortedSet<String> naturalIdEntityAttributes;

		public EntityIdentifierInfo(EntityTypeImpl entityType) {
			// A null result from findNaturalIdAttributes means the entity has no natural id.
			List<PersistentAttribute> entityTypeNaturalIdAttributes = entityType.findNaturalIdAttributes();
			if ( entityTypeNaturalIdAttributes != null ) {
				naturalIdEntityAttributes = new TreeSet<>();
				for ( PersistentAttribute attribute : entityTypeNaturalIdAttributes ) {
					naturalIdEntityAttributes.add( attribute.getName() );
				}
			}
			else {
				naturalIdEntityAttributes = null;
			}
			SqmPathSource identifierType = entityType.getIdentifierDescriptor();
			// Only an embedded identifier counts as composite; its declared attributes are
			// collected by name, and a simple id leaves the set null.
			if ( identifierType instanceof EmbeddedSqmPathSource ) {
				EmbeddedSqmPathSource embeddedComponentType = (EmbeddedSqmPathSource) identifierType;
				compositeIdEntityAttributes = new TreeSet<>();

				for ( Object attribute : embeddedComponentType.getPathType().getDeclaredAttributes() ) {
					if ( attribute instanceof Attribute ) {
						Attribute persistentAttribute = (Attribute) attribute;
						compositeIdEntityAttributes.add( persistentAttribute.getName() );
					}
				}
			}
			else {
				compositeIdEntityAttributes = null;
			}
		}

		/**
		 * Requires exact set equality. Example: for (a, b), a query matching only {a} gives false,
		 * {a, b} gives true.
		 */
		public boolean matchesCompositeIdAttributes(SortedSet<String> matchedCompositeIdAttributes) {
			return compositeIdEntityAttributes != null &&
					compositeIdEntityAttributes.equals( matchedCompositeIdAttributes );
		}

		public boolean containsCompositeIdAttribute(String entityAttributeName) {
			return compositeIdEntityAttributes != null &&
					compositeIdEntityAttributes.contains( entityAttributeName );
		}

		public boolean isCompositeId() {
			return compositeIdEntityAttributes != null;
		}

		public boolean matchesNaturalIdAttributes(SortedSet<String> matchedNaturalIdAttributes) {
			return naturalIdEntityAttributes != null &&
					naturalIdEntityAttributes.equals( matchedNaturalIdAttributes );
		}

		public boolean containsNaturalIdAttribute(String entityAttributeName) {
			return naturalIdEntityAttributes != null &&
					naturalIdEntityAttributes.contains( entityAttributeName );
		}
	}

	/**
	 * A decorator for the {@link JdbcServices} that wraps the {@link JdbcSelectExecutor}.
	 */
	private static class JdbcServicesDecorator implements JdbcServices {

		/**
		 * All methods forward to this instance, except getJdbcSelectExecutor, which wraps its
		 * result.
		 */
		private final JdbcServices delegate;

		private final SessionDecoratorResolver sessionDecoratorResolver;

		private JdbcServicesDecorator(
				JdbcServices delegate,
				SessionDecoratorResolver sessionDecoratorResolver) {
			this.delegate = delegate;
			this.sessionDecoratorResolver = sessionDecoratorResolver;
		}

		@Override
		public JdbcEnvironment getJdbcEnvironment() {
			return delegate.getJdbcEnvironment();
		}

		@Override
		public JdbcConnectionAccess getBootstrapJdbcConnectionAccess() {
			return delegate.getBootstrapJdbcConnectionAccess();
		}

		@Override
		public Dialect getDialect() {
			return delegate.getDialect();
		}

		@Override
		public SqlStatementLogger getSqlStatementLogger() {
			return delegate.getSqlStatementLogger();
		}

		@Override
		public ParameterMarkerStrategy getParameterMarkerStrategy() {
			return delegate.getParameterMarkerStrategy();
		}

		@Override
		public SqlExceptionHelper getSqlExceptionHelper() {
			return delegate.getSqlExceptionHelper();
		}

		@Override
		public ExtractedDatabaseMetaData getExtractedMetaDataSupport() {
			return delegate.getExtractedMetaDataSupport();
		}

		@Override
		public LobCreator getLobCreator(LobCreationContext lobCreationContext) {
			return delegate.getLobCreator( lobCreationContext );
		}

		@Override
		public JdbcSelectExecutor getJdbcSelectExecutor() {
			return new JdbcSelectExecutorDecorator(
					delegate.getJdbcSelectExecutor(),
					sessionDecoratorResolver
			);
		}
	}

	/**
	 * Forwards select executions to Hibernate's executor. The StatementCreator executeQuery and
	 * the UniqueSemantic list also look for single-row unique-key loads and report them as
	 * secondary fetches on the owning session.
	 */
	private static class JdbcSelectExecutorDecorator implements JdbcSelectExecutor {

		private final JdbcSelectExecutor delegate;

		private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

		JdbcSelectExecutorDecorator(
				JdbcSelectExecutor delegate,
				SessionDecoratorResolver sessionDecoratorResolver) {
			this.delegate = delegate;
			this.sessionDecoratorResolver = sessionDecoratorResolver;
		}

		public <T, R> T executeQuery(
				JdbcOperationQuerySelect jdbcSelect,
				JdbcParameterBindings jdbcParameterBindings,
				ExecutionContext executionContext,
				RowTransformer<R> rowTransformer,
				Class<R> domainResultType,
				Function<String, PreparedStatement> statementCreator,
				ResultsConsumer<T, R> resultsConsumer) {
			return ReflectionUtils.invokeMethod(
					delegate,
					ReflectionUtils.getMethod(
							delegate,
							"executeQuery",
							JdbcOperationQuerySelect.class,
							JdbcParameterBindings.class,
							ExecutionContext.class,
							RowTransformer.class,
							Class.class,
							Function.class,
							ResultsConsumer.class
					),
					new Object[] {
							jdbcSelect,
							jdbcParameterBindings,
							executionContext,
							rowTransformer,
							domainResultType,
							statementCreator,
							resultsConsumer
					}
			);
		}

		public <T, R> T executeQuery(
				JdbcOperationQuerySelect jdbcSelect,
				JdbcParameterBindings jdbcParameterBindings,
				ExecutionContext executionContext,
				RowTransformer<R> rowTransformer,
				Class<R> domainResultType,
				JdbcSelectExecutor.StatementCreator statementCreator,
				ResultsConsumer<T, R> resultsConsumer) {
			T object = ReflectionUtils.invokeMethod(
					delegate,
					ReflectionUtils.getMethod(
						delegate,
						"executeQuery",
						JdbcOperationQuerySelect.class,
						JdbcParameterBindings.class,
						ExecutionContext.class,
						RowTransformer.class,
						Class.class,
						JdbcSelectExecutor.StatementCreator.class,
						ResultsConsumer.class
				),
				new Object[] {
						jdbcSelect,
						jdbcParameterBindings,
						executionContext,
						rowTransformer,
						domainResultType,
						statementCreator,
						resultsConsumer
				}
			);
			// The context type is matched by its simple name as a string, so no compile-time
			// reference to that class is needed.
			if ( object instanceof List && executionContext.getClass()
					.getSimpleName()
					.equals( "SingleUKEntityLoaderExecutionContext" ) ) {
				List result = (List) object;
				SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve(
						executionContext.getSession()
				);
				// A session that resolves to null, meaning it is undecorated, is skipped.
				if ( sessionDecorator != null && result.size() == 1 ) {
					if ( jdbcParameterBindings.getBindings().size() == 1 ) {
						JdbcParameterBinding jdbcParameterBinding = jdbcParameterBindings
								.getBindings()
								.iterator()
								.next();
						sessionDecorator.triggerSecondaryQueryEvent(
								new SecondaryQueryEntityFetchingEvent(
										result.get( 0 ).getClass()
								)
						);
					}
				}
			}
			return object;
		}

		@Override
		public <R> List<R> list(JdbcOperationQuerySelect jdbcSelect, JdbcParameterBindings jdbcParameterBindings, ExecutionContext executionContext, RowTransformer<R> rowTransformer, ListResultsConsumer.UniqueSemantic uniqueSemantic) {
			List<R> object = delegate.list( jdbcSelect, jdbcParameterBindings, executionContext, rowTransformer, uniqueSemantic );
			if ( executionContext.getClass()
					.getSimpleName()
					.equals( "SingleUKEntityLoaderExecutionContext" ) ) {
				SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve(
						executionContext.getSession()
				);
				if ( sessionDecorator != null && object.size() == 1 ) {
					if ( jdbcParameterBindings.getBindings().size() == 1 ) {
						JdbcParameterBinding jdbcParameterBinding = jdbcParameterBindings
								.getBindings()
								.iterator()
								.next();
						sessionDecorator.triggerSecondaryQueryEvent(
								new SecondaryQueryEntityFetchingEvent(
										object.get( 0 ).getClass()
								)
						);
					}
				}
			}
			return object;
		}

		@Override
		public <R> List<R> list(JdbcOperationQuerySelect jdbcSelect,
								JdbcParameterBindings jdbcParameterBindings,
								ExecutionContext executionContext,
								RowTransformer<R> rowTransformer,
								Class<R> requestedJavaType,
								ListResultsConsumer.UniqueSemantic uniqueSemantic) {
			// Forwards unchanged; this overload has no unique-key check.
			return delegate.list( jdbcSelect, jdbcParameterBindings, executionContext, rowTransformer, requestedJavaType, uniqueSemantic);
		}

		@Override
		public <R> ScrollableResultsImplementor<R> scroll(
				JdbcOperationQuerySelect jdbcSelect,
				ScrollMode scrollMode,
				JdbcParameterBindings jdbcParameterBindings,
				ExecutionContext executionContext,
				RowTransformer<R> rowTransformer) {
			// Forwards unchanged; scrollable results are not inspected.
			return delegate.scroll( jdbcSelect, scrollMode, jdbcParameterBindings, executionContext, rowTransformer );
		}

		@Override
		public <R> Stream<R> stream(JdbcOperationQuerySelect jdbcSelect, JdbcParameterBindings jdbcParameterBindings, ExecutionContext executionContext, RowTransformer<R> rowTransformer) {
			return ReflectionUtils.invokeMethod(
					delegate,
					ReflectionUtils.getMethod(
							delegate,
							"stream",
							JdbcOperationQuerySelect.class,
							JdbcParameterBindings.class,
							ExecutionContext.class,
							RowTransformer.class
					),
					new Object[] {
							jdbcSelect,
							jdbcParameterBindings,
							executionContext,
							rowTransformer
					}
			);
		}
	}
}
