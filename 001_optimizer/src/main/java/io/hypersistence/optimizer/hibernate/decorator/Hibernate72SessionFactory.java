/*
 * Wraps the Hibernate session factory so that sessions opened through openSession and
 * createEntityManager, and the queries they create, run runtime checks and report findings as
 * events through the configured event sender. The constructor appends lock, post-load and
 * entity-modification listeners, swaps the default load listener and decorates the JDBC services
 * so select execution can be observed. setContext must be called before decoration starts, because
 * while no executor exists sessions are returned unwrapped. Each SessionDecorator keeps
 * per-session flags, recorded secondary fetches and a TransactionContext fed by a session event
 * listener and an interceptor wrapper, and evaluates them when the session closes. Listeners reach
 * a session's decorator through resolve, which reads a weak-keyed map that decorate fills and
 * close empties.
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
import io.hypersistence.optimizer.util.LogUtils;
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
import org.hibernate.Locking;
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
import org.hibernate.query.sqm.internal.SqmQueryImpl;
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
import org.hibernate.sql.exec.spi.JdbcParameterBinding;
import org.hibernate.sql.exec.spi.JdbcParameterBindings;
import org.hibernate.sql.exec.spi.JdbcSelect;
import org.hibernate.sql.exec.spi.JdbcSelectExecutor;
import org.hibernate.sql.results.spi.ListResultsConsumer;
import org.hibernate.sql.results.spi.ResultsConsumer;
import org.hibernate.sql.results.spi.RowTransformer;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.BasicTypeReference;

/**
 * Hibernate72SessionFactory - Hibernate 7.2 {@link org.hibernate.SessionFactory}
 *
 */
@SuppressWarnings("deprecation")
final class Hibernate72SessionFactory extends SessionFactoryImpl implements ActionFactory, SessionDecoratorResolver<Hibernate72SessionFactory.SessionDecorator>, ContextConfigSetter {
	
	/**
	 * Set by setContext. While it is null, every check that tests it is skipped, so no events are
	 * sent before a context is supplied.
	 */
	private transient ConfigContext context;
	
	/**
	 * Created alongside the context in setContext. decorate returns plain sessions while it is
	 * null, and the checks run their event sending as Actions through it.
	 */
	private transient ActionExecutor executor;
	
	/**
	 * Holds each pair of entity class and method name ("persist" or "merge") whose equality check
	 * has already run without throwing. A pair found here skips the hashCode and equals test on
	 * later calls. The list is shared by all sessions of this factory, which is why a concurrent
	 * list is used.
	 */
	private final CopyOnWriteArrayList<EntityStateTransitionMethod> entityStateTransitionMethodCache = new CopyOnWriteArrayList<>();
	
	/**
	 * Holds identifier metadata per entity type. It is computed on first use by
	 * resolveEntityIdentifierInfo and then reused by every session and thread that runs the paging
	 * check.
	 */
	private final Map<EntityTypeImpl, EntityIdentifierInfo> entityIdentifierInfoCache = new ConcurrentHashMap<>();

	/**
	 * Maps the inner Hibernate session to its decorator, so listeners that receive the inner
	 * session can find the state the checks read. Keys are weak, so an unclosed session can still
	 * be collected. close also removes its entry explicitly.
	 */
	private final transient Map<Session, SessionDecorator> sessionDecoratorMap = Collections.synchronizedMap( new WeakHashMap<>() );
	
	/**
	 * super must run first, because it creates the event listener groups and the JDBC services
	 * that the steps below modify.
	 */
	Hibernate72SessionFactory(
			MetadataImplementor metadata,
			SessionFactoryOptions options,
			BootstrapContext bootstrapContext) {
		super( metadata, options, bootstrapContext );
		try {
			// Lock events are passed to the per-session interceptor wrapper. It records the lock
			// modes of each entity for the optimistic-lock check at transaction completion.
			super.getEventListenerGroups()
					.eventListenerGroup_LOCK
					.appendListener( LockEventListenerDecorator.INSTANCE );

			// On post-load, this listener turns recorded association fetches into events, compares
			// the loaded entity with other managed entities on the same tables, and marks that a
			// writable entity was loaded.
			super.getEventListenerGroups()
					.eventListenerGroup_POST_LOAD
					.appendListener( new HypersistencePostLoadEventListener(this) );

			// One instance serves insert, update and delete, since each of those only sets the
			// session's changed flag.
			final HypersistenceEntityModificationEventListener entityModificationEventListener
					= new HypersistenceEntityModificationEventListener(this);

			super.getEventListenerGroups()
					.eventListenerGroup_POST_INSERT
					.appendListener( entityModificationEventListener );
			super.getEventListenerGroups()
					.eventListenerGroup_POST_UPDATE
					.appendListener( entityModificationEventListener );
			super.getEventListenerGroups()
					.eventListenerGroup_POST_DELETE
					.appendListener( entityModificationEventListener );

			// The LOAD group's listener array is read by reflection and edited in place, so the
			// replacement takes effect inside the group itself. Only the first
			// DefaultLoadEventListener found is replaced. If none is present, the group keeps its
			// listeners unchanged.
			final LoadEventListener[] loadEventListeners
					= ReflectionUtils.getFieldValue( super.getEventListenerGroups().eventListenerGroup_LOAD, "listeners" );
			for ( int i = 0; i < loadEventListeners.length; i++ ) {
				final LoadEventListener loadEventListener = loadEventListeners[i];
				if ( loadEventListener instanceof DefaultLoadEventListener ) {
					loadEventListeners[i] = new HypersistenceLoadEventListener(this);
					break;
				}
			}

			// The jdbcServices field is overwritten by reflection, so select executors handed out
			// afterwards are wrapped by JdbcSelectExecutorDecorator. That wrapper is what spots
			// single unique-key loads.
			final JdbcServices jdbcServices = getJdbcServices();
			ReflectionUtils.setFieldValue( this, "jdbcServices", new JdbcServicesDecorator(jdbcServices, this) );
		}
		catch (Exception e) {
			// A failure at any step leaves the earlier steps in place. For example, if the
			// jdbcServices swap throws, the listeners appended above stay active.
			LogUtils.LOGGER.warn( "The Hibernate Session listeners could not be set, and, for this reason, some runtime checks will be disabled." );
		}
	}

	/**
	 * Returns whatever setContext last stored, or null before the first call.
	 */
	@Override
	public ConfigContext getContext() {
		return context;
	}

	/**
	 * Creates a new executor on every call, so the context and the executor are always set
	 * together. Sessions opened before the first call stay undecorated for their whole life.
	 */
	@Override
	public void setContext(ConfigContext context) {
		this.context = context;
		this.executor = new ActionExecutor( this );
	}

	/**
	 * Accepts either a decorator, which is returned as is, or an inner Hibernate session, which is
	 * looked up in the map filled by decorate. Null and any other object give null, which every
	 * listener here treats as a session without checks.
	 */
	@Override
	public SessionDecorator resolve(Object session) {
		if ( session instanceof SessionDecorator ) {
			return (SessionDecorator) session;
		}
		else if ( session == null ) {
			return null;
		}
		else if ( session instanceof Session ) {
			return sessionDecoratorMap != null ? sessionDecoratorMap.get( session ) : null;
		}
		return null;
	}

	/**
	 * Opens the session normally and then wraps it. See decorate for the cases where it comes back
	 * unwrapped.
	 */
	@Override
	public SessionImplementor openSession() throws HibernateException {
		final SessionImplementor session = super.openSession();
		return decorate( session );
	}

	/**
	 * The entity manager is unwrapped to SessionImplementor so that the same decoration applies.
	 * The overloads below differ only in the arguments passed to super.
	 */
	@Override
	public SessionImplementor createEntityManager() {
		return decorate(
				super.createEntityManager().unwrap( SessionImplementor.class )
		);
	}

	@Override
	public SessionImplementor createEntityManager(Map map) {
		return decorate(
				super.createEntityManager( map ).unwrap( SessionImplementor.class )
		);
	}

	@Override
	public SessionImplementor createEntityManager(SynchronizationType synchronizationType) {
		return decorate(
				super.createEntityManager( synchronizationType ).unwrap( SessionImplementor.class )
		);
	}

	@Override
	public SessionImplementor createEntityManager(SynchronizationType synchronizationType, Map map) {
		return decorate(
				super.createEntityManager( synchronizationType, map ).unwrap( SessionImplementor.class )
		);
	}

	/**
	 * The SessionDecorator is built inside an Action run by the executor. It is handed out through
	 * a Holder because an anonymous class cannot assign a local variable. If the executor is null,
	 * or the action leaves the holder empty, the plain session is returned and none of its
	 * operations is checked. Only a decorator that was actually built is put into the map, keyed
	 * by the inner session, so resolve can find it later.
	 */
	private SessionImplementor decorate(final SessionImplementor session) {
		if ( this.executor != null ) {
			final SessionDecorator.Holder decoratedSessionHolder = new SessionDecorator.Holder();
			executor.execute(
					new Action() {
						@Override
						public void execute() {
							decoratedSessionHolder.sessionDecorator = new SessionDecorator( session, Hibernate72SessionFactory.this );
						}
					}
			);
			final SessionDecorator sessionDecorator = decoratedSessionHolder.sessionDecorator;
			if ( sessionDecorator != null ) {
				sessionDecoratorMap.put( session, sessionDecorator );
				return sessionDecorator;
			}
		}
		return session;
	}

	/**
	 * A request for this class, or for any interface it implements such as ActionFactory or
	 * ContextConfigSetter, yields the decorator itself. Every other type goes to the standard
	 * factory lookup.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> type) {
		if ( type.isAssignableFrom( getClass() ) ) {
			return type.cast( this );
		}
		return super.unwrap( type );
	}

	/**
	 * ConcurrentHashMap.computeIfAbsent runs the EntityIdentifierInfo constructor at most once per
	 * entity type, even when sessions on several threads ask at the same time.
	 */
	private EntityIdentifierInfo resolveEntityIdentifierInfo(EntityTypeImpl entityType) {
		return this.entityIdentifierInfoCache.computeIfAbsent(entityType, EntityIdentifierInfo::new);
	}

	/**
	 * Wraps one Hibernate session. It adds checks to persist, merge and query creation, and
	 * collects per-session state (flags, secondary fetches, a transaction context) that close then
	 * evaluates. Because it also implements EventSource, the EventSource-only operations are
	 * forwarded to the inner session by reflection.
	 */
	@SuppressWarnings({"unused", "deprecation"})
	public static final class SessionDecorator extends SessionDelegatorBaseImpl implements EventSource, Serializable {

		private final Hibernate72SessionFactory sessionFactoryDecorator;

		// Read once at the end of construction. checkSessionTimeout measures the session's whole
		// life from this value to close.
		private final long sessionStartNanos;

		// Created lazily by getTransactionContext and dropped by resetTransactionContext. It
		// therefore spans one transaction when connections are released after each transaction,
		// and the rest of the session otherwise.
		private transient TransactionContext transactionContext;

		// Stays null if the interceptor field could not be replaced. In that case no lock modes
		// are recorded and the transaction callbacks never reach the TransactionContext.
		private transient SessionInterceptorDecorator interceptorDecorator;

		// Collects every SecondaryQueryEntityFetchingEvent raised for this session, whether or not
		// checks were enabled. checkNPlusOneQueries groups them by entity class at close.
		private final List<SecondaryQueryEntityFetchingEvent> secondaryQueryEntityFetchingEvents = new ArrayList<>();

		// Holds association fetches seen by the load listener that have not yet become events. The
		// post-load listener turns each one into an event and removes it.
		private final List<EntityInfo> secondaryQueryEntityFetches = new ArrayList<>();

		// Set by the flush listener once a flush ends while a context and executor exist. It is
		// one of the three conditions of the redundant-flush check.
		private transient boolean flushed;

		// Set by doWork, doReturningWork, executeUpdate on either query decorator, and the insert,
		// update and delete listeners. A flush while it is still false counts as redundant.
		private transient boolean changed;

		// Set when the post-load listener sees an entity that is not read-only in this session.
		private transient boolean readWriteEntityLoaded;

		SessionDecorator(SessionImplementor delegate, Hibernate72SessionFactory sessionFactoryDecorator) {
			super(delegate);
			this.sessionFactoryDecorator = sessionFactoryDecorator;
			try {
				// Replaces the inner session's interceptor field by reflection with a wrapper
				// around the existing interceptor. Transaction begin and completion then reach the
				// TransactionContext, while the original interceptor still receives every call
				// first.
				this.interceptorDecorator = new SessionInterceptorDecorator(this, delegate.getInterceptor());
				ReflectionUtils.setFieldValue( delegate, "interceptor", this.interceptorDecorator );
			}
			catch (Exception e) {
				LogUtils.LOGGER.warn( "The Hibernate Session interceptor could not be set, and, for this reason, some runtime checks will be disabled." );
			}
			// Connection acquisition and release, statement preparation, flush and
			// transaction-completion notifications from the inner session arrive through this
			// listener.
			delegate.addEventListeners( new SessionListenerDecorator(this) );
			// The start time is taken after the wrappers are installed, so setup time is not
			// counted toward the session timeout.
			sessionStartNanos = System.nanoTime();
		}

		// Returns the decorated factory, so code that walks from the session back to its factory
		// still sees the decorator and its shared caches. getSessionFactory and
		// getEntityManagerFactory do the same.
		@Override
		public SessionFactoryImplementor getFactory() {
			return sessionFactoryDecorator;
		}

		@Override
		public SessionFactoryImplementor getSessionFactory() {
			return sessionFactoryDecorator;
		}

		// Returns this decorator instead of the inner session, so callers asking for the
		// underlying object keep going through the checks.
		@Override
		public Object getDelegate() {
			this.delegate.getDelegate();
			return this;
		}

		@Override
		public EntityManagerFactory getEntityManagerFactory() {
			delegate.getEntityManagerFactory();
			return sessionFactoryDecorator;
		}

		// Every query-creating method passes its result through decorate. decorate wraps SQM and
		// native query implementations and returns any other implementation unchanged.
		@Override
		public QueryImplementor createQuery(String queryString) {
			return decorate(super.createQuery( queryString ));
		}

		@Override
		public <T> QueryImplementor<T> createQuery(String queryString, Class<T> resultClass) {
			return decorate(super.createQuery( queryString, resultClass ));
		}

		@Override
		public <T> QueryImplementor<T> createQuery(CriteriaQuery<T> criteriaQuery) {
			return decorate(super.createQuery( criteriaQuery ));
		}

		@Override
		public QueryImplementor createNamedQuery(String name) {
			return decorate(super.createNamedQuery( name ));
		}

		@Override
		public <T> QueryImplementor<T> createNamedQuery(String name, Class<T> resultClass) {
			return decorate(super.createNamedQuery( name, resultClass ));
		}

		@Override
		public QueryImplementor getNamedQuery(String queryName) {
			return decorate(super.getNamedQuery( queryName ));
		}

		@Override
		public NativeQueryImplementor createNativeQuery(String sqlString) {
			return decorate(super.createNativeQuery( sqlString ));
		}

		@Override
		public NativeQueryImplementor createNativeQuery(String sqlString, Class resultClass) {
			return decorate(super.createNativeQuery( sqlString, resultClass ));
		}

		@Override
		public NativeQueryImplementor createNativeQuery(String sqlString, String resultSetMapping) {
			return decorate(super.createNativeQuery( sqlString, resultSetMapping ));
		}

		// The hashCode and equals test runs until a call for this entity class has completed it.
		// The entity goes into a HashSet before persist, and afterwards the set is asked whether
		// it still contains the entity. Example: a hashCode built from a generated id changes once
		// persist assigns the id, so contains returns false and Entity8335353652Event is sent. The
		// pair is cached either way, unless the test threw or checks were disabled.
		@Override
		public void persist(Object entity) {
			final EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
					entity.getClass(), "persist"
			);
			if ( !sessionFactoryDecorator.entityStateTransitionMethodCache.contains( entityStateTransitionMethod ) ) {
				final Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );
				super.persist( entity );
				if ( checkEntityEquality( entity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache.add( entityStateTransitionMethod );
				}
			}
			else {
				super.persist( entity );
			}
		}

		// Same flow as persist(Object), with the entity name passed through to super.
		@Override
		public void persist(String entityName, Object entity) {
			final EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
					entity.getClass(), "persist"
			);
			if ( !sessionFactoryDecorator.entityStateTransitionMethodCache.contains( entityStateTransitionMethod ) ) {
				final Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );
				super.persist( entityName, entity );
				if ( checkEntityEquality( entity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache.add( entityStateTransitionMethod );
				}
			}
			else {
				super.persist( entityName, entity );
			}
		}

		// The EventSource form that takes a PersistContext. It is forwarded to the inner session
		// by reflection and wrapped in the same first-time equality test.
		public void persist(String entityName, Object entity, PersistContext persistContext) throws HibernateException {
			final EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
					entity.getClass(), "persist"
			);
			if ( !sessionFactoryDecorator.entityStateTransitionMethodCache.contains( entityStateTransitionMethod ) ) {
				final Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );
				ReflectionUtils.invokeMethod( super.delegate, "persist", entityName, entity, persistContext );
				if ( checkEntityEquality( entity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache.add( entityStateTransitionMethod );
				}
			}
			else {
				ReflectionUtils.invokeMethod( super.delegate, "persist", entityName, entity, persistContext );
			}
		}

		public void persistOnFlush(String entityName, Object entity, PersistContext persistContext) {
		}

		// Before merging, a SessionEvent is sent if the argument is already managed by this
		// session. The equality test then checks the returned managed instance against a set that
		// holds the original argument. It passes only if the managed copy hashes and compares
		// equal to the detached one; for example, identity-based equals on two distinct instances
		// fails.
		@Override
		public Object merge(Object entity) {
			final EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
					entity.getClass(), "merge"
			);
			checkEntity( entity, entityStateTransitionMethod.entityStateTransitionMethodName );
			if ( !sessionFactoryDecorator.entityStateTransitionMethodCache.contains( entityStateTransitionMethod ) ) {
				final Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );
				final Object mergedEntity = super.merge( entity );
				if ( checkEntityEquality( mergedEntity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache.add( entityStateTransitionMethod );
				}
				return mergedEntity;
			}
			return super.merge( entity );
		}

		// Same as merge(Object), except that the managed-entity test uses the entity name.
		@Override
		public Object merge(String entityName, Object entity) {
			final EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
					entity.getClass(), "merge"
			);
			checkEntity( entity, entityStateTransitionMethod.entityStateTransitionMethodName, entityName );
			if ( !sessionFactoryDecorator.entityStateTransitionMethodCache.contains( entityStateTransitionMethod ) ) {
				final Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );
				final Object mergedEntity = super.merge( entityName, entity );
				if ( checkEntityEquality( mergedEntity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache.add( entityStateTransitionMethod );
				}
				return mergedEntity;
			}
			return super.merge( entityName, entity );
		}

		// This EventSource form returns nothing, so the equality test is run against the argument
		// itself rather than against a merged copy.
		public void merge(String entityName, Object entity, MergeContext mergeContext) throws HibernateException {
			final EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
					entity.getClass(), "merge"
			);
			checkEntity( entity, entityStateTransitionMethod.entityStateTransitionMethodName, entityName );
			if ( !sessionFactoryDecorator.entityStateTransitionMethodCache.contains( entityStateTransitionMethod ) ) {
				final Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck( entity );
				ReflectionUtils.invokeMethod(super.delegate, "merge", entityName, entity, mergeContext);
				if ( checkEntityEquality( entity, entityStateTransitionMethod, equalityCheckSet ) ) {
					sessionFactoryDecorator.entityStateTransitionMethodCache.add( entityStateTransitionMethod );
				}
			}
			else {
				ReflectionUtils.invokeMethod(super.delegate, "merge", entityName, entity, mergeContext);
			}
		}

		// These EventSource operations add no check. Each is forwarded by reflection to the method
		// of the same name on the inner session, with the arguments unchanged.
		public void refresh(String entityName, Object entity, RefreshContext refreshContext) throws HibernateException {
			ReflectionUtils.invokeMethod(super.delegate, "refresh", entityName, entity, refreshContext);
		}

		public void delete(String entityName, Object entity, boolean isCascadeDeleteEnabled, DeleteContext deleteContext) {
			ReflectionUtils.invokeMethod(super.delegate, "delete", entityName, entity, isCascadeDeleteEnabled, deleteContext);
		}

		public void removeOrphanBeforeUpdates(String entityName, Object child) {
			ReflectionUtils.invokeMethod(super.delegate, "removeOrphanBeforeUpdates", entityName, child);
		}

		// Returns whatever the inner session's method returns, typed through the generic
		// invokeMethod.
		public Object loadFromSecondLevelCache(EntityPersister persister, EntityKey entityKey, Object instanceToLoad, LockMode lockMode) {
			return ReflectionUtils.invokeMethod(super.delegate, "loadFromSecondLevelCache", persister, entityKey, instanceToLoad, lockMode);
		}

		// Arbitrary JDBC work may modify data, so it counts as a change and keeps the
		// redundant-flush check from firing. doReturningWork below does the same.
		@Override
		public void doWork(Work work) throws HibernateException {
			this.changed = true;
			super.doWork( work );
		}

		// A request for this class or one of its supertypes gives the decorator. Every other type
		// is resolved by the inner session.
		@Override
		public <T> T unwrap(Class<T> type) {
			if ( type.isAssignableFrom( getClass() ) ) {
				return type.cast( this );
			}
			return delegate().unwrap( type );
		}

		@Override
		public <T> T doReturningWork(ReturningWork<T> work) throws HibernateException {
			this.changed = true;
			return super.doReturningWork( work );
		}

		// The inner session is closed first. Then the redundant-flush, session-duration and N+1
		// checks run on the state gathered during the session's life. The finally block runs the
		// connection check through resetTransactionContext and drops the map entry even if close
		// or a check throws.
		@Override
		public void close() throws HibernateException {
			try {
				super.close();
				checkRedundantFlushSession();
				if ( sessionStartNanos != 0 ) {
					checkSessionTimeout();
				}
				if ( !this.secondaryQueryEntityFetchingEvents.isEmpty() ) {
					checkNPlusOneQueries();
				}
			}
			finally {
				resetTransactionContext();
				if ( this.sessionFactoryDecorator.sessionDecoratorMap != null ) {
					this.sessionFactoryDecorator.sessionDecoratorMap.remove( delegate );
				}
			}
		}

		// Creates the context on first use, which may be a connection acquisition, a transaction
		// begin or the connection check itself.
		private TransactionContext getTransactionContext() {
			if ( this.transactionContext == null ) {
				this.transactionContext = new TransactionContext( this );
			}
			return this.transactionContext;
		}

		// The connection check has to run before the context is dropped, because it reads the
		// connection list of the current context.
		private void resetTransactionContext() {
			checkTransactionlessSession();
			this.transactionContext = null;
		}

		private void checkEntity(final Object entity, final String entityStateTransitionMethodName) {
			checkEntity( entity, entityStateTransitionMethodName, null );
		}

		// Does nothing when the factory has no context or executor. Otherwise it runs the
		// managed-entity test inside an Action through the executor.
		private void checkEntity(final Object entity, final String entityStateTransitionMethodName, final String entityName) {
			if ( this.sessionFactoryDecorator.context != null && this.sessionFactoryDecorator.executor != null ) {
				this.sessionFactoryDecorator.executor.executeThrough(
						new Action() {
							@Override
							public void execute() {
								checkManagedEntity( entity, entityStateTransitionMethodName, entityName );
							}
						}
				);
			}
		}

		// Sends a SessionEvent when the entity handed to merge is already managed by this session.
		// The entity-name form of contains is used only when a name was given.
		private void checkManagedEntity(Object entity, String entityStateTransitionMethodName, String entityName) {
			if ( entityName == null ? contains( entity ) : contains( entityName, entity ) ) {
				sessionFactoryDecorator.context.getConfig().getEventSender().send( new SessionEvent() );
			}
		}

		/**
		 * Checks if there could be a managed duplicate entity on entity loading.
		 */
		private void checkManagedTableRow(Object entity) {
			// Compares the loaded entity with every other managed entity whose class and root
			// entity name both differ. For each one whose persister reports the same property
			// spaces in the same order, one Session944616647Event is sent. Example: two unrelated
			// entities both mapped to table post, each reporting [post], match each other.
			final org.hibernate.engine.spi.PersistenceContext persistenceContext = super.getPersistenceContext();
			final EntityEntry currentEntityEntry = persistenceContext.getEntry( entity );
			if (currentEntityEntry != null) {
				final EntityPersister currentEntityPersister = currentEntityEntry.getPersister();
				final String currentEntityRootName = currentEntityPersister.getEntityMetamodel().getRootName();
				final Serializable[] currentTableNames = currentEntityPersister.getPropertySpaces();
				for ( Map.Entry<Object, EntityEntry> safeEntityEntry : persistenceContext.reentrantSafeEntityEntries() ) {
					final Object managedEntity = safeEntityEntry.getKey();
					// Two classes each assignable to the other are the same class, so managed
					// entities of the loaded entity's own class are never compared.
					if ( !(entity.getClass().isAssignableFrom( managedEntity.getClass() ) && managedEntity.getClass().isAssignableFrom( entity.getClass() ))) {
						final EntityEntry managedEntityEntry = safeEntityEntry.getValue();
						final String managedEntityRootName = managedEntityEntry.getPersister().getEntityMetamodel().getRootName();
						if ( !currentEntityRootName.equals( managedEntityRootName ) ) {
							final Serializable[] managedTableNames = managedEntityEntry.getPersister().getPropertySpaces();
							// Arrays.equals compares element by element, so the same tables listed
							// in a different order do not match.
							if ( Arrays.equals( currentTableNames, managedTableNames ) ) {
								if (sessionFactoryDecorator != null && sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null) {
									sessionFactoryDecorator.executor.executeThrough(
											new Action() {
												@Override
												public void execute() {
													sessionFactoryDecorator.context.getConfig().getEventSender().send(
															new Session944616647Event()
													);
												}
											}
									);
								}
							}
						}
					}
				}
			}
		}

		// Returns true only when the test ran without throwing, which tells the caller to cache
		// the class and method pair. An empty set means hashCode or add failed in
		// initEqualityCheck, and it is reported the same way as a lost entity. With no context or
		// executor it returns false, so the test is tried again on the next call.
		private boolean checkEntityEquality(final Object entity, final EntityStateTransitionMethod entityStateTransitionMethod, final Set equalityCheckSet) {
			final AtomicBoolean returnValue = new AtomicBoolean();
			if ( this.sessionFactoryDecorator.context != null && this.sessionFactoryDecorator.executor != null ) {
				this.sessionFactoryDecorator.executor.executeThrough(
						new Action() {

							@Override
							public void execute() {
								try {
									if ( equalityCheckSet.isEmpty() || !equalityCheckSet.contains( entity ) ) {
										sessionFactoryDecorator.context.getConfig().getEventSender().send(
												new Entity8335353652Event()
										);
									}
									returnValue.set( true );
								}
								catch (Throwable e) {
									LogUtils.LOGGER.error( "The [{}] entity failed the equality check because a [{}] was thrown!", entity.getClass().getName(), e.getClass().getName() );
								}
							}
						}
				);
			}
			return returnValue.get();
		}

		// Reads hypersistence.session.timeout_millis from the merged session properties,
		// defaulting to 3000 ms. Zero or below disables the check. Example: with the default, a
		// session open 3500 ms sends a SessionEvent, while one open exactly 3000 ms does not,
		// because the test is strictly greater and nanoseconds are truncated to milliseconds.
		private void checkSessionTimeout() {
			if ( this.sessionFactoryDecorator.context != null && this.sessionFactoryDecorator.executor != null ) {
				this.sessionFactoryDecorator.executor.executeThrough(
						new Action() {
							@Override
							public void execute() {
								final Map<String, Object> properties = resolveSessionProperties();
								final long timeoutMillis = Config.Property.getValue( properties, "hypersistence.session.timeout_millis", TimeUnit.SECONDS.toMillis( 3 ) ).longValue();
								if ( timeoutMillis > 0 ) {
									final long sessionTimeNanos = System.nanoTime() - sessionStartNanos;
									final long sessionTimeMillis = TimeUnit.NANOSECONDS.toMillis( sessionTimeNanos );
									if ( sessionTimeMillis > timeoutMillis ) {
										sessionFactoryDecorator.context.getConfig().getEventSender().send( new SessionEvent() );
									}
								}
							}
						}
				);
			}
		}

		// Counts the connections acquired outside a transaction in the current context, and sends
		// a SessionEvent when there is more than one. Example: two reads with no transaction, each
		// acquiring and releasing a connection, give a count of 2. A single such read gives 1 and
		// is not reported.
		private void checkTransactionlessSession() {
			if ( this.sessionFactoryDecorator.context != null && this.sessionFactoryDecorator.executor != null ) {
				this.sessionFactoryDecorator.executor.executeThrough(
						new Action() {

							@Override
							public void execute() {
								int connectionAcquisitionCount = 0;
								for ( ConnectionContext connectionContext : getTransactionContext().getConnectionContexts() ) {
									if ( !connectionContext.isTransactional() ) {
										connectionAcquisitionCount++;
									}
								}
								if ( connectionAcquisitionCount > 1 ) {
									sessionFactoryDecorator.context.getConfig().getEventSender().send( new SessionEvent() );
								}
							}
						}
				);
			}
		}

		// Sends Session215454269Event only when the session is not read-only by default, it
		// flushed, it loaded at least one writable entity, and it recorded no insert, update,
		// delete, JDBC work or bulk update.
		private void checkRedundantFlushSession() {
			if ( this.sessionFactoryDecorator.context != null && this.sessionFactoryDecorator.executor != null ) {
				this.sessionFactoryDecorator.executor.executeThrough(
						new Action() {

							@Override
							public void execute() {
								if ( !isDefaultReadOnly() && flushed && readWriteEntityLoaded && !changed ) {
									sessionFactoryDecorator.context.getConfig().getEventSender().send( new Session215454269Event() );
								}
							}
						}
				);
			}
		}

		// Only List results are sized. Streams, scrollable results, Optionals and single objects
		// are not checked. hypersistence.query.max_result_size defaults to 100, and 0 or less
		// disables the check. Example: 150 rows with the default sends a QueryEvent, while exactly
		// 100 rows does not. Callers run this only when the factory has a context.
		private void checkQueryResultSize(Object result, String queryString, Map<String, Object> queryProperties) {
			if ( result instanceof List ) {
				final List resultList = (List) result;
				final int currentResultSize = resultList.size();
				if ( currentResultSize > 0 ) {
					final int maxResultSize = Config.Property.getValue(
							queryProperties,
							"hypersistence.query.max_result_size",
							100
					).intValue();
					if ( maxResultSize > 0 && currentResultSize > maxResultSize ) {
						this.sessionFactoryDecorator.context.getConfig().getEventSender().send( new QueryEvent() );
					}
				}
			}
		}

		// Elapsed time is counted from the start value passed in. For the query decorators that
		// value is their creation time, so time spent binding parameters also counts.
		// hypersistence.query.timeout_millis defaults to 250 ms, and 0 or less disables the check.
		// Example: 300 ms sends a QueryEvent. Each call logs both values at info level.
		private void checkQueryTimeout(long queryStartNanos, String queryString, Map<String, Object> queryProperties) {
			final long timeoutMillis = Config.Property.getValue(
					queryProperties,
					"hypersistence.query.timeout_millis",
					250
			).intValue();
			if ( timeoutMillis > 0 ) {
				final long queryTimeNanos = System.nanoTime() - queryStartNanos;
				final long queryTimeMillis = TimeUnit.NANOSECONDS.toMillis( queryTimeNanos );
				LogUtils.LOGGER.info( "Query ms : [{}], timeout ms : [{}]", queryTimeMillis, timeoutMillis );
				if ( queryTimeMillis > timeoutMillis ) {
					this.sessionFactoryDecorator.context.getConfig().getEventSender().send( new QueryEvent() );
				}
			}
		}

		// Groups the secondary-fetch events by entity class, in first-seen order. One
		// NPlusOneQueryEntityFetchingEvent is sent for each class that has more than one event.
		// Example: three events for one class and a single event for another send exactly one
		// event.
		private void checkNPlusOneQueries() {
			if ( this.sessionFactoryDecorator.context != null && this.sessionFactoryDecorator.executor != null ) {
				this.sessionFactoryDecorator.executor.executeThrough(
						new Action() {
							@Override
							public void execute() {
								final Map<Class, List<SecondaryQueryEntityFetchingEvent>> eventsByEntityClassMap = new LinkedHashMap<>();
								for ( SecondaryQueryEntityFetchingEvent event : secondaryQueryEntityFetchingEvents ) {
									final Class entityClass = event.getEntityClass();
									List<SecondaryQueryEntityFetchingEvent> eventsByEntityClass = eventsByEntityClassMap.get( entityClass );
									if ( eventsByEntityClass == null ) {
										eventsByEntityClass = new ArrayList<>();
										eventsByEntityClassMap.put( entityClass, eventsByEntityClass );
									}
									eventsByEntityClass.add( event );
								}
								for ( Map.Entry<Class, List<SecondaryQueryEntityFetchingEvent>> eventsByEntityClassMapEntry : eventsByEntityClassMap.entrySet() ) {
									final Class entityClass = eventsByEntityClassMapEntry.getKey();
									final List<SecondaryQueryEntityFetchingEvent> eventsByEntityClass = eventsByEntityClassMapEntry.getValue();
									if ( eventsByEntityClass.size() > 1 ) {
										sessionFactoryDecorator.context.getConfig().getEventSender().send( new NPlusOneQueryEntityFetchingEvent() );
									}
								}
							}
						}
				);
			}
		}

		// Later sources override earlier ones: the session properties first, then key-value pairs
		// parsed from a query comment that starts with "hypersistence.", then query hints whose
		// keys have that prefix. Example: the session sets the max result size to 100 and a hint
		// sets it to 500, so 500 is used.
		private Map<String, Object> resolveQueryProperties(String queryComment, Map<String, Object> queryHints) {
			final Map<String, Object> queryProperties = resolveSessionProperties();
			if ( queryComment != null && queryComment.startsWith("hypersistence.")) {
				queryProperties.putAll( new Config.Property.Stringifier( queryComment ).getProperties() );
			}
			if ( queryHints != null ) {
				for ( Map.Entry<String, Object> queryHintEntry : queryHints.entrySet() ) {
					final String key = queryHintEntry.getKey();
					if ( key.startsWith("hypersistence.") ) {
						queryProperties.put( key, queryHintEntry.getValue() );
					}
				}
			}
			return queryProperties;
		}

		private Map<String, Object> resolveQueryProperties(String queryComment) {
			return resolveQueryProperties( queryComment, null );
		}

		// Starts from a copy of the factory properties, so the additions below never change the
		// factory's map. The configuration's properties are overlaid next when a context exists,
		// then the inner session's own properties, so a session-level value wins.
		private Map<String, Object> resolveSessionProperties() {
			final Map<String, Object> properties = new HashMap<>( this.sessionFactoryDecorator.getProperties() );
			if ( sessionFactoryDecorator.context != null ) {
				final Map<String, Object> hypersistenceProperties = sessionFactoryDecorator.context.getConfig().getProperties();
				if ( hypersistenceProperties != null ) {
					properties.putAll( hypersistenceProperties );
				}
			}
			properties.putAll( this.delegate.getProperties() );
			return properties;
		}

		// An SqmQueryImpl becomes a QueryDecorator. A NativeQueryImpl reaching this method is
		// routed to the native overload. Any other implementation is returned without checks.
		private QueryImplementor decorate(QueryImplementor queryImplementor) {
			if ( queryImplementor instanceof SqmQueryImpl ) {
				final SqmQueryImpl query = (SqmQueryImpl) queryImplementor;
				return new QueryDecorator( query, this );
			}
			else if ( queryImplementor instanceof NativeQueryImpl ) {
				return decorate( (NativeQueryImplementor) queryImplementor );
			}
			return queryImplementor;
		}

		private NativeQueryImplementor decorate(NativeQueryImplementor queryImplementor) {
			if ( queryImplementor instanceof NativeQueryImpl ) {
				final NativeQueryImpl query = (NativeQueryImpl) queryImplementor;
				return new NativeQueryDecorator( query, this );
			}
			return queryImplementor;
		}

		// The event is recorded even when checks are disabled, so the N+1 grouping at close still
		// sees it. It is sent right away only when a context and executor exist.
		private void triggerSecondaryQueryEvent(final SecondaryQueryEntityFetchingEvent event) {
			this.secondaryQueryEntityFetchingEvents.add( event );
			if ( this.sessionFactoryDecorator.context != null && this.sessionFactoryDecorator.executor != null ) {
				this.sessionFactoryDecorator.executor.executeThrough(
						new Action() {
							@Override
							public void execute() {
								sessionFactoryDecorator.context.getConfig().getEventSender().send( event );
							}
						}
				);
			}
		}

		// Called by the load listener. Entries wait here until the next post-load event for this
		// session turns them into events.
		private void addSecondaryQueryEntityFetching(EntityInfo entityInfo) {
			secondaryQueryEntityFetches.add( entityInfo );
		}

		// Turns any exception from getIdentifier into null, so callers can look up an entity's id
		// without handling failures.
		Object getIdentifierOrNull(Object entity) {
			try {
				return getIdentifier( entity );
			}
			catch (Exception e) {
				return null;
			}
		}

		// A mutable slot that lets the Action in decorate hand back the decorator it built. It
		// stays null if the action does not run or fails before assigning it.
		static final class Holder {

			private SessionDecorator sessionDecorator;
		}

		// Wraps an SQM query. Each result method runs the paging and distinct checks before
		// calling the delegate, and the size and time checks after. Setter calls are inherited
		// from QueryImplementorDecorator and return this wrapper, so a chained call still ends
		// here.
		public static final class QueryDecorator extends QueryImplementorDecorator implements Query {

			/**
			 * Fixed when the session creates the query, not when it executes. It is the start
			 * point for the query time check.
			 */
			private final long queryStartNanos = System.nanoTime();

			QueryDecorator(SqmQueryImpl delegate, SessionDecorator sessionDecorator) {
				super( (QueryImplementor) delegate, sessionDecorator );
			}

			@Override
			@SuppressWarnings("unchecked")
			public List list() {
				checkBeforeQuery();
				final List results = delegate.list();
				checkAfterQuery( results );
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			public List getResultList() {
				checkBeforeQuery();
				final List results = delegate.getResultList();
				checkAfterQuery( results );
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Stream getResultStream() {
				checkBeforeQuery();
				final Stream result = delegate.getResultStream();
				checkAfterQuery( result );
				return result;
			}

			/**
			 * Goes through super, which forwards to the delegate, so the result still reaches
			 * checkAfterQuery. The size check then ignores it because it is not a List.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public ScrollableResultsImplementor scroll() {
				checkBeforeQuery();
				final ScrollableResultsImplementor result = super.scroll();
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public ScrollableResultsImplementor scroll(ScrollMode scrollMode) {
				checkBeforeQuery();
				final ScrollableResultsImplementor result = super.scroll( scrollMode );
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Stream stream() {
				checkBeforeQuery();
				final Stream result = delegate.stream();
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Object getSingleResult() {
				checkBeforeQuery();
				final Object result = delegate.getSingleResult();
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Optional uniqueResultOptional() {
				checkBeforeQuery();
				final Optional result = delegate.uniqueResultOptional();
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Object uniqueResult() {
				checkBeforeQuery();
				final Object result = delegate.uniqueResult();
				checkAfterQuery( result );
				return result;
			}

			/**
			 * A bulk statement counts as a change for the redundant-flush check. No paging,
			 * distinct or timing check runs for it.
			 */
			@Override
			public int executeUpdate() {
				sessionDecorator.changed = true;
				return super.executeUpdate();
			}

			/**
			 * Runs the paging and distinct checks inside an Action when the factory has both a
			 * context and an executor. Otherwise nothing is checked.
			 */
			private void checkBeforeQuery() {
				if ( sessionDecorator.sessionFactoryDecorator.context != null && sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
							new Action() {
								@Override
								public void execute() {
									checkOrderByClause();
									checkDistinct();
								}
							}
					);
				}
			}

			/**
			 * Each of the two checks gets its own property map, resolved from the query comment
			 * and the hints. The hints include the "hypersistence." values recorded by setHint.
			 */
			private void checkAfterQuery(final Object result) {
				if ( sessionDecorator.sessionFactoryDecorator.context != null && sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
							new Action() {
								@Override
								public void execute() {
									sessionDecorator.checkQueryResultSize(
											result,
											getQueryString(),
											sessionDecorator.resolveQueryProperties(getComment(), getHints())
									);
									sessionDecorator.checkQueryTimeout(
											queryStartNanos,
											getQueryString(),
											sessionDecorator.resolveQueryProperties(getComment(), getHints())
									);
								}
							}
					);
				}
			}

			/**
			 * Applies only when a first row or a maximum row count is set on a select statement. A
			 * one-row limit on a query that pins the entity by its identifier or natural id is
			 * exempt. Otherwise a missing order by sends a QueryEvent. Example: setMaxResults(10)
			 * with no order by is reported, while setMaxResults(1) with where id = :id is not.
			 */
			private void checkOrderByClause() {
				final QueryOptions rowSelection = delegate.getQueryOptions();
				if ( rowSelection != null && (rowSelection.getFirstRow() != null || rowSelection.getMaxRows() != null) ) {
					if ( delegate instanceof SqmQueryImpl ) {
						final SqmQueryImpl querySqm = (SqmQueryImpl) delegate;
						final SqmStatement sqmStatement = querySqm.getSqmStatement();
						if ( sqmStatement instanceof SqmSelectStatement ) {
							final SqmSelectStatement sqmSelectStatement = (SqmSelectStatement) sqmStatement;
							final SqmOrderByClause sqmOrderByClause = sqmSelectStatement.getQuerySpec().getOrderByClause();
							if ( rowSelection.getMaxRows() != null && rowSelection.getMaxRows().equals( 1 ) ) {
								if ( isQueryFilteringByEntityId( sqmSelectStatement ) ) {
									return;
								}
							}
							if ( sqmOrderByClause == null ) {
								sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new QueryEvent() );
							}
						}
					}
				}
			}

			/**
			 * Requires a where clause and exactly one root entity. A comparison on a simple
			 * identifier returns true at once. Composite-id and natural-id attributes are
			 * collected, and only a full set counts. Example: with composite id {a, b}, "a = :a
			 * and b = :b" matches, while "a = :a" alone does not. Comparisons are gathered through
			 * both and and or junctions.
			 */
			private boolean isQueryFilteringByEntityId(SqmSelectStatement sqmSelectStatement) {
				try {
					final List<SqmRoot<?>> sqmRoots = sqmSelectStatement.getQuerySpec().getFromClause().getRoots();
					final SqmWhereClause sqmWhereClause = sqmSelectStatement.getQuerySpec().getWhereClause();
					if ( sqmWhereClause != null && sqmRoots.size() == 1 ) {
						final SqmRoot sqmRoot = sqmRoots.get( 0 );
						final EntityDomainType entityDomainType = sqmRoot.getManagedType();
						final SortedSet<String> matchedCompositeIdPersistentAttributes = new TreeSet<>();
						final SortedSet<String> matchedNaturalIdPersistentAttributes = new TreeSet<>();
						if ( entityDomainType instanceof EntityTypeImpl ) {
							final EntityTypeImpl entityType = (EntityTypeImpl) entityDomainType;
							final EntityIdentifierInfo entityIdentifierInfo = sessionDecorator.sessionFactoryDecorator.resolveEntityIdentifierInfo( entityType );
							final List<SqmComparisonPredicate> sqmComparisonPredicates = findSqmComparisonPredicates( sqmWhereClause );
							for ( SqmComparisonPredicate sqmComparisonPredicate : sqmComparisonPredicates ) {
								final SqmExpression sqmExpression = sqmComparisonPredicate.getLeftHandExpression();
								if ( sqmExpression instanceof SqmBasicValuedSimplePath ) {
									final SqmBasicValuedSimplePath sqmBasicValuedSimplePath = (SqmBasicValuedSimplePath) sqmExpression;
									final String entityAttributeName = sqmBasicValuedSimplePath.getReferencedPathSource().getPathName();
									// Looks up the attribute on the entity first. If it is not
									// found there, the identifier descriptor's sub-paths are
									// searched, which is where the parts of an embedded id are
									// resolved.
									Object attribute = sqmRoot.getManagedType().findAttribute( entityAttributeName );
									if ( attribute == null ) {
										try {
											final PathSource idAttribute = (PathSource) sqmRoot.getManagedType().getIdentifierDescriptor()
													.findSubPathSource( entityAttributeName );
											if ( idAttribute instanceof Attribute ) {
												attribute = idAttribute;
											}
										}
										catch (Exception e) {
											// ignore exception
										}
									}
									if ( attribute instanceof SingularAttributeImpl ) {
										final SingularAttributeImpl singularAttribute = (SingularAttributeImpl) attribute;
										// For a non-composite identifier, one comparison on the id
										// attribute is enough. For a composite identifier, each
										// part is only recorded, and the full set is tested after
										// the loop.
										if ( singularAttribute.isId() && !entityIdentifierInfo.isCompositeId() ) {
											return true;
										}
										else if ( entityIdentifierInfo.containsCompositeIdAttribute( entityAttributeName ) ) {
											matchedCompositeIdPersistentAttributes.add( entityAttributeName );
										}
										else if ( entityIdentifierInfo.containsNaturalIdAttribute( entityAttributeName ) ) {
											matchedNaturalIdPersistentAttributes.add( entityAttributeName );
										}
									}
								}
							}

							//Check whether the composite primary key attributes are all referenced in the current Query
							if ( !matchedCompositeIdPersistentAttributes.isEmpty() && entityIdentifierInfo.matchesCompositeIdAttributes( matchedCompositeIdPersistentAttributes ) ) {
								return true;
							}

							//Check whether the natural id attributes are all referenced in the current Query
							if ( !matchedNaturalIdPersistentAttributes.isEmpty() && entityIdentifierInfo.matchesNaturalIdAttributes( matchedNaturalIdPersistentAttributes ) ) {
								return true;
							}

							return false;
						}
					}
					return false;
				}
				catch (Exception e) {
					// Any failure while walking the query tree is logged and treated as not
					// filtering by id, so the missing order-by check still applies.
					LogUtils.LOGGER.warn( "The query could not be parsed, and, for this reason, some runtime checks will be disabled." );
					return false;
				}
			}

			/**
			 * Flattens the where predicate into its comparison leaves. A predicate that is neither
			 * a comparison nor a junction is skipped, together with everything beneath it.
			 */
			private List<SqmComparisonPredicate> findSqmComparisonPredicates(SqmWhereClause sqmWhereClause) {
				final List<SqmComparisonPredicate> sqmComparisonPredicates = new ArrayList<>();
				if ( sqmWhereClause != null ) {
					addSqmComparisonPredicates( sqmWhereClause.getPredicate(), sqmComparisonPredicates );
				}
				return sqmComparisonPredicates;
			}

			/**
			 * Recurses into every junction, whether it is an and or an or, and collects each
			 * comparison predicate it reaches.
			 */
			private void addSqmComparisonPredicates(SqmPredicate sqmPredicate, List<SqmComparisonPredicate> sqmComparisonPredicates) {
				if ( sqmPredicate instanceof SqmComparisonPredicate ) {
					sqmComparisonPredicates.add( (SqmComparisonPredicate) sqmPredicate );
				}
				else if ( sqmPredicate instanceof SqmJunctionPredicate ) {
					final SqmJunctionPredicate sqmJunctionPredicate = (SqmJunctionPredicate) sqmPredicate;
					for ( SqmPredicate junctionPredicate : sqmJunctionPredicate.getPredicates() ) {
						addSqmComparisonPredicates( junctionPredicate, sqmComparisonPredicates );
					}
				}
			}

			/**
			 * Applies only to select distinct. It sends a QueryEvent when the result type, or the
			 * Java type of a single projection, is a mapped entity. Example: "select distinct p
			 * from Post p" is reported, while "select distinct p.title from Post p" returns String
			 * and is not.
			 */
			private void checkDistinct() {
				if ( delegate instanceof SqmQueryImpl ) {
					final SqmQueryImpl querySqm = (SqmQueryImpl) delegate;
					final SqmStatement sqmStatement = querySqm.getSqmStatement();
					if ( sqmStatement instanceof SqmSelectStatement ) {
						final SqmSelectStatement sqmSelectStatement = (SqmSelectStatement) sqmStatement;
						final SqmSelectClause sqmSelectClause = sqmSelectStatement.getQuerySpec().getSelectClause();
						if ( sqmSelectClause.isDistinct() ) {
							Class resultType = querySqm.getResultType();
							// When the query has no declared result type, a single projection
							// supplies the type. With two or more projections the type stays null
							// and nothing is reported.
							if ( resultType == null ) {
								final List<SqmSelectableNode<?>> projectionList = sqmSelectClause.getSelectionItems();
								if ( projectionList.size() == 1 ) {
									resultType = projectionList.get( 0 ).getJavaType();
								}
							}
							if ( resultType != null && getSession().getFactory().getJpaMetamodel().findEntityType( resultType ) != null ) {
								sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new QueryEvent() );
							}
						}
					}
				}
			}
		}

		// Wraps a native SQL query. Before each fetch it checks paging and the flush mode, after
		// each fetch it checks result size and time, and before executeUpdate it checks
		// query-cache synchronization.
		public static final class NativeQueryDecorator extends NativeQueryImplementorDecorator implements NativeQueryImplementor {

			/**
			 * Fixed at creation, like the SQM decorator's start time, and used as the start point
			 * of the native query time check.
			 */
			private final long queryStartNanos = System.nanoTime();

			NativeQueryDecorator(NativeQueryImpl delegate, SessionDecorator sessionDecorator) {
				super( delegate, sessionDecorator );
			}

			@Override
			public List list() {
				checkBeforeQuery();
				final List results = delegate.list();
				checkAfterQuery( results );
				return results;
			}

			@Override
			public List getResultList() {
				checkBeforeQuery();
				final List results = delegate.getResultList();
				checkAfterQuery( results );
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Stream getResultStream() {
				checkBeforeQuery();
				final Stream result = delegate.getResultStream();
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public ScrollableResultsImplementor scroll() {
				checkBeforeQuery();
				final ScrollableResultsImplementor result = super.scroll();
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public ScrollableResultsImplementor scroll(ScrollMode scrollMode) {
				checkBeforeQuery();
				final ScrollableResultsImplementor result = super.scroll( scrollMode );
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Stream stream() {
				checkBeforeQuery();
				final Stream result = delegate.stream();
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Object getSingleResult() {
				checkBeforeQuery();
				final Object result = delegate.getSingleResult();
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Optional uniqueResultOptional() {
				checkBeforeQuery();
				final Optional result = delegate.uniqueResultOptional();
				checkAfterQuery( result );
				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Object uniqueResult() {
				checkBeforeQuery();
				final Object result = delegate.uniqueResult();
				checkAfterQuery( result );
				return result;
			}

			/**
			 * The synchronization check runs before the statement. The changed flag is then set so
			 * that the bulk change is not mistaken for a redundant flush.
			 */
			@Override
			public int executeUpdate() {
				checkBeforeExecuteUpdate();
				sessionDecorator.changed = true;
				return super.executeUpdate();
			}

			/**
			 * Runs only when the factory has a context and an executor. The text-based paging
			 * check runs first, then the flush-mode check.
			 */
			private void checkBeforeQuery() {
				if ( sessionDecorator.sessionFactoryDecorator.context != null && sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
							new Action() {
								@Override
								public void execute() {
									checkOrderByClause();
									checkSessionFlush();
								}
							}
					);
				}
			}

			/**
			 * Same size and time checks as the SQM decorator, with properties resolved from this
			 * query's comment and hints.
			 */
			private void checkAfterQuery(final Object result) {
				if ( sessionDecorator.sessionFactoryDecorator.context != null && sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
							new Action() {
								@Override
								public void execute() {
									sessionDecorator.checkQueryResultSize(
											result,
											getQueryString(),
											sessionDecorator.resolveQueryProperties(getComment(), getHints())
									);
									sessionDecorator.checkQueryTimeout(
											queryStartNanos,
											getQueryString(),
											sessionDecorator.resolveQueryProperties(getComment(), getHints())
									);
								}
							}
					);
				}
			}

			/**
			 * When the query cache is enabled and the native update names no synchronized query
			 * space, a QueryEvent is sent. Adding a space, entity name or entity class through the
			 * addSynchronized methods avoids it.
			 */
			private void checkBeforeExecuteUpdate() {
				if ( sessionDecorator.sessionFactoryDecorator.context != null && sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
							new Action() {
								@Override
								public void execute() {
									if ( sessionDecorator.sessionFactoryDecorator.getSessionFactoryOptions().isQueryCacheEnabled() &&
											CollectionUtils.isNullOrEmpty( getSynchronizedQuerySpaces() ) ) {
										getQueryString();
										sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new QueryEvent() );
									}
								}
							}
					);
				}
			}

			/**
			 * Lowercases the SQL and searches for the exact text "order by", separated by a single
			 * space. When paging is set and that text is absent, a QueryEvent is sent. Example:
			 * "select * from post" with setFirstResult(20) is reported, while "SELECT * FROM post
			 * ORDER BY id" is not.
			 */
			private void checkOrderByClause() {
				final String queryString = getQueryString();
				final QueryOptions rowSelection = delegate.getQueryOptions();
				if ( !queryString.toLowerCase().contains( "order by" ) &&
						(rowSelection != null && (rowSelection.getFirstRow() != null || rowSelection.getMaxRows() != null )) ) {
					sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new QueryEvent() );
				}
			}

			/**
			 * MANUAL flush mode is never reported. Any other mode that does not flush before the
			 * native query sends a SessionEvent.
			 */
			private void checkSessionFlush() {
				final FlushMode flushMode = resolveFlushMode();
				if ( flushMode != FlushMode.MANUAL ) {
					if ( !isFlushingPersistenceContext( flushMode ) ) {
						sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new SessionEvent() );
					}
				}
			}

			/**
			 * Is the current Hibernate {@link FlushMode} used for flushing the Session or not?
			 *
			 * @param flushMode the current Hibernate {@link FlushMode}
			 * @return true if the current Hibernate {@link FlushMode} triggers a Session flush
			 */
			private boolean isFlushingPersistenceContext(final FlushMode flushMode) {
				// Under AUTO, only a JPA bootstrap counts as flushing. Example: COMMIT is
				// reported, AUTO with native bootstrap is reported, and AUTO with JPA bootstrap or
				// ALWAYS is not.
				return flushMode == FlushMode.ALWAYS || (flushMode == FlushMode.AUTO && getSession().getFactory().getSessionFactoryOptions().isJpaBootstrap());
			}

			/**
			 * The query's own flush mode wins. When it is null, the session's mode is used.
			 */
			private FlushMode resolveFlushMode() {
				FlushMode flushMode = getHibernateFlushMode();
				if ( flushMode == null ) {
					flushMode = getSession().getHibernateFlushMode();
				}
				return flushMode;
			}
		}

		// Base wrapper that forwards each method to the SQM delegate. Setters that return this
		// keep a fluent chain on the wrapper, so the result methods overridden in QueryDecorator
		// still run their checks. Methods that return the delegate's own result, such as
		// setEntityGraph or setPage, continue the chain on whatever the delegate returns.
		public static class QueryImplementorDecorator implements QueryImplementor {

			protected final QueryImplementor delegate;

			/**
			 * The owning session decorator. getSession returns it, and the checks read the factory
			 * state through it.
			 */
			final SessionDecorator sessionDecorator;

			/**
			 * Copies of the hints whose names start with "hypersistence.", set through setHint.
			 * getHints adds them back, so property resolution sees them even if the delegate's own
			 * hint map leaves them out.
			 */
			protected final Map<String, Object> customQueryHints = new HashMap<>();

			QueryImplementorDecorator(QueryImplementor delegate, SessionDecorator sessionDecorator) {
				this.delegate = delegate;
				this.sessionDecorator = sessionDecorator;
			}

			/**
			 * Returns the decorator rather than the delegate's session, so
			 * getSession().getFactory() in the checks reaches the decorated factory.
			 */
			@Override
			public SharedSessionContractImplementor getSession() {
				return sessionDecorator;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Optional uniqueResultOptional() {
				return delegate.uniqueResultOptional();
			}

			@Override
			@SuppressWarnings("unchecked")
			public Stream stream() {
				return delegate.stream();
			}

			/**
			 * The graph is applied to the delegate and the wrapper is returned, keeping the chain
			 * on the checked query.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor applyGraph(RootGraph rootGraph, GraphSemantic graphSemantic) {
				delegate.applyGraph( rootGraph, graphSemantic );
				return this;
			}

			/**
			 * Reads the parameter bindings straight from the delegate; nothing is copied.
			 */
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

			/**
			 * Transformers are stored on the delegate. The wrapper is returned so that later
			 * result calls still pass through the checks.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setTupleTransformer(TupleTransformer tupleTransformer) {
				delegate.setTupleTransformer( tupleTransformer );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setResultListTransformer(ResultListTransformer transformer) {
				delegate.setResultListTransformer( transformer );
				return this;
			}

			/**
			 * This overload and each setParameter and setParameterList overload below only forward
			 * to the delegate and return this wrapper. Bindings are never kept here.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(String name, Instant value, TemporalType temporalType) {
				delegate.setParameter( name, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(String name, Object value, Class javaType) {
				delegate.setParameter( name, value, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(String name, Object value, Type type) {
				delegate.setParameter( name, value, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(int position, Object value, Class javaType) {
				delegate.setParameter( position, value, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(int position, Object value, Type type) {
				delegate.setParameter( position, value, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(int position, Instant value, TemporalType temporalType) {
				delegate.setParameter( position, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(QueryParameter queryParameter, Object val, Class valType) {
				delegate.setParameter( queryParameter, val, valType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(QueryParameter queryParameter, Object val, Type valType) {
				delegate.setParameter( queryParameter, val, valType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(String name, Object value) {
				delegate.setParameter( name, value );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(String name, Calendar value, TemporalType temporalType) {
				delegate.setParameter( name, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(String name, Date value, TemporalType temporalType) {
				delegate.setParameter( name, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(int position, Object value) {
				delegate.setParameter( position, value );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(int position, Date value, TemporalType temporalType) {
				delegate.setParameter( position, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(int position, Calendar value, TemporalType temporalType) {
				delegate.setParameter( position, value, temporalType );
				return this;
			}

			/**
			 * Calls through a Query cast, so that interface's two-argument QueryParameter overload
			 * is the one that receives the value.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(QueryParameter queryParameter, Object val) {
				((Query) delegate).setParameter( queryParameter, val );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(Parameter parameter, Date value, TemporalType temporalType) {
				delegate.setParameter( parameter, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(Parameter parameter, Calendar value, TemporalType temporalType) {
				delegate.setParameter( parameter, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameter(Parameter parameter, Object value) {
				delegate.setParameter( parameter, value );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(String name, Collection values, Class javaType) {
				delegate.setParameterList( name, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(String name, Collection values, Type type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(String name, Object[] values, Class javaType) {
				delegate.setParameterList( name, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(String name, Object[] values, Type type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(int position, Collection values, Class javaType) {
				delegate.setParameterList( position, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(int position, Collection values, Type type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(int position, Object[] values, Class javaType) {
				delegate.setParameterList( position, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(int position, Object[] values, Type type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(QueryParameter queryParameter, Collection values, Class javaType) {
				delegate.setParameterList( queryParameter, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(QueryParameter queryParameter, Collection values, Type type) {
				delegate.setParameterList( queryParameter, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(QueryParameter queryParameter, Object[] values) {
				delegate.setParameterList( queryParameter, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(QueryParameter queryParameter, Object[] values, Class javaType) {
				delegate.setParameterList( queryParameter, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(QueryParameter queryParameter, Object[] values, Type type) {
				delegate.setParameterList( queryParameter, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(String name, Collection values) {
				delegate.setParameterList( name, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(String name, Object[] values) {
				delegate.setParameterList( name, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(int position, Object[] values) {
				delegate.setParameterList( position, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setParameterList(int position, Collection values) {
				delegate.setParameterList( position, values );
				return this;
			}

			@Override
			public QueryImplementor setParameterList(QueryParameter parameter, Collection values) {
				delegate.setParameterList( parameter, values );
				return this;
			}

			/**
			 * Plain forwarding. No check runs on this path, because neither decorator overrides
			 * it.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public Object getSingleResultOrNull() {
				return delegate.getSingleResultOrNull();
			}

			/**
			 * The lock settings below are forwarded. The wrapper is returned as a SelectionQuery
			 * so that further chaining stays on it.
			 */
			@Override
			public SelectionQuery setHibernateLockMode(LockMode lockMode) {
				delegate.setHibernateLockMode( lockMode );
				return this;
			}

			@Override
			public SelectionQuery setLockScope(Locking.Scope lockScope) {
				delegate.setLockScope( lockScope );
				return this;
			}

			@Override
			public SelectionQuery setFollowOnLocking(boolean enable) {
				delegate.setFollowOnLocking( enable );
				return this;
			}

			/**
			 * Plain forwarding. QueryDecorator overrides list and uniqueResult to add its checks
			 * around these calls.
			 */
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
			@SuppressWarnings("unchecked")
			public ParameterMetadata getParameterMetadata() {
				return delegate.getParameterMetadata();
			}

			/**
			 * Plain forwarding. QueryDecorator adds the changed flag on top of it.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public int executeUpdate() {
				return delegate.executeUpdate();
			}

			/**
			 * The limit is set on the delegate, and the SQM paging check reads it back from the
			 * delegate's query options.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public Query setMaxResults(int maxResults) {
				delegate.setMaxResults( maxResults );
				return this;
			}

			@Override
			public int getMaxResults() {
				return delegate.getMaxResults();
			}

			/**
			 * Like setMaxResults, the first row is stored on the delegate, where
			 * checkOrderByClause finds it.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public Query setFirstResult(int startPosition) {
				delegate.setFirstResult( startPosition );
				return this;
			}

			@Override
			public int getFirstResult() {
				return delegate.getFirstResult();
			}

			/**
			 * Every hint goes to the delegate. Names starting with "hypersistence." are also kept
			 * locally for the property resolution done after each query.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public Query setHint(String hintName, Object value) {
				delegate.setHint( hintName, value );
				if ( hintName.startsWith("hypersistence.") ) {
					customQueryHints.put( hintName, value );
				}
				return this;
			}

			/**
			 * Copies the local custom hints into the map the delegate returns, and returns that
			 * map. When the delegate returns null, the local hints are returned, or null if there
			 * are none.
			 */
			@Override
			public Map<String, Object> getHints() {
				final Map<String, Object> hints = delegate.getHints();
				if ( hints != null ) {
					hints.putAll( customQueryHints );
					return hints;
				}
				return !customQueryHints.isEmpty() ? customQueryHints : null;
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
			public boolean isBound(Parameter<?> param) {
				return delegate.isBound( param );
			}

			@Override
			@SuppressWarnings("unchecked")
			public Object getParameterValue(String name) {
				return delegate.getParameterValue( name );
			}

			@Override
			@SuppressWarnings("unchecked")
			public Object getParameterValue(int position) {
				return delegate.getParameterValue( position );
			}

			@Override
			@SuppressWarnings("unchecked")
			public Object getParameterValue(Parameter param) {
				return delegate.getParameterValue( param );
			}

			@Override
			@SuppressWarnings("unchecked")
			public Parameter getParameter(int position, Class type) {
				return delegate.getParameter( position, type );
			}

			@Override
			@SuppressWarnings("unchecked")
			public Parameter getParameter(String name, Class type) {
				return delegate.getParameter( name, type );
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setFlushMode(FlushModeType flushModeType) {
				delegate.setFlushMode( flushModeType );
				return this;
			}

			@Override
			public FlushModeType getFlushMode() {
				return delegate.getFlushMode();
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setLockMode(LockModeType lockModeType) {
				delegate.setLockMode( lockModeType );
				return this;
			}

			@Override
			public LockModeType getLockMode() {
				return delegate.getLockMode();
			}

			/**
			 * Asking for this class or one of its supertypes returns the wrapper. Every other type
			 * is unwrapped by the delegate.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public Object unwrap(Class cls) {
				if ( cls.isAssignableFrom( getClass() ) ) {
					return cls.cast( this );
				}
				return delegate.unwrap( cls );
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setReadOnly(boolean readOnly) {
				delegate.setReadOnly( readOnly );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setHibernateFlushMode(FlushMode flushMode) {
				delegate.setHibernateFlushMode( flushMode );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setCacheMode(CacheMode cacheMode) {
				delegate.setCacheMode( cacheMode );
				return this;
			}

			@Override
			public boolean isCacheable() {
				return delegate.isCacheable();
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setCacheable(boolean cacheable) {
				delegate.setCacheable( cacheable );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setCacheRegion(String cacheRegion) {
				delegate.setCacheRegion( cacheRegion );
				return this;
			}

			@Override
			public Integer getTimeout() {
				return delegate.getTimeout();
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setTimeout(int timeout) {
				delegate.setTimeout( timeout );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setFetchSize(int fetchSize) {
				delegate.setFetchSize( fetchSize );
				return this;
			}

			@Override
			public boolean isReadOnly() {
				return delegate.isReadOnly();
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setLockOptions(LockOptions lockOptions) {
				delegate.setLockOptions( lockOptions );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setLockMode(String alias, LockMode lockMode) {
				delegate.setLockMode( alias, lockMode );
				return this;
			}

			/**
			 * Not forwarded to the delegate. It returns null.
			 */
			public SelectionQuery setFollowOnStrategy(Locking.FollowOn strategy) {
				return null;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query setComment(String comment) {
				delegate.setComment( comment );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query addQueryHint(String hint) {
				delegate.addQueryHint( hint );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setProperties(Object bean) {
				delegate.setProperties( bean );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setProperties(Map map) {
				delegate.setProperties( map );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public QueryImplementor setResultTransformer(ResultTransformer transformer) {
				delegate.setResultTransformer( transformer );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query applyFetchGraph(RootGraph graph) {
				delegate.applyFetchGraph( graph );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Query applyLoadGraph(RootGraph graph) {
				delegate.applyLoadGraph( graph );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Object getSingleResult() {
				return delegate.getSingleResult();
			}

			@Override
			@SuppressWarnings("unchecked")
			public List getResultList() {
				return delegate.getResultList();
			}

			@Override
			@SuppressWarnings("unchecked")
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

			/**
			 * Returns the delegate's result rather than this wrapper, so a call chained after it
			 * no longer goes through the decorator. The same holds for each method below that
			 * returns delegate calls directly.
			 */
			@Override
			public Query setEntityGraph(EntityGraph entityGraph, GraphSemantic semantic) {
				return delegate.setEntityGraph( entityGraph, semantic );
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

			/**
			 * Resolved by name at run time through reflection on the delegate, and the result is
			 * cast to Long before unboxing.
			 */
			public long getResultCount(){
				return (Long) ReflectionUtils.invokeMethod(delegate, "getResultCount");
			}

			/**
			 * Also resolved by reflection, with the page passed through unchanged.
			 */
			public KeyedResultList getKeyedResultList(KeyedPage page){
				return (KeyedResultList) ReflectionUtils.invokeMethod(delegate, "getKeyedResultList", page);
			}

			/**
			 * Returns the delegate's result, so the chain continues on the delegate.
			 */
			@Override
			public Query setQueryFlushMode(QueryFlushMode queryFlushMode){
				return delegate.setQueryFlushMode(queryFlushMode);
			}

			@Override
			public TypedQuery setTimeout(Integer timeout) {
				return delegate.setTimeout(timeout);
			}

			@Override
			public QueryFlushMode getQueryFlushMode(){
				return delegate.getQueryFlushMode();
			}

			@Override
			public Query setTimeout(Timeout timeout){
				return delegate.setTimeout(timeout);
			}

			@Override
			public Query setLockScope(PessimisticLockScope lockScope) {
				return delegate.setLockScope(lockScope);
			}

			@Override
			public Query setPage(Page page){
				return delegate.setPage(page);
			}

		}

		// Base wrapper that forwards each method to the native delegate. Setters return this so
		// chained calls stay on the wrapper, while the methods that return the delegate's result,
		// such as addRoot or setQueryFlushMode, hand out the delegate's object instead.
		@SuppressWarnings("unchecked")
		public static class NativeQueryImplementorDecorator implements NativeQueryImplementor {

			protected final NativeQueryImplementor delegate;

			/**
			 * The owning session decorator, returned by getSession and used by the native checks.
			 */
			final SessionDecorator sessionDecorator;

			/**
			 * Same role as in the SQM wrapper: keeps the "hypersistence." hints for the property
			 * resolution after each native query.
			 */
			protected final Map<String, Object> customQueryHints = new HashMap<>();

			NativeQueryImplementorDecorator(NativeQueryImplementor delegate, SessionDecorator sessionDecorator) {
				this.delegate = delegate;
				this.sessionDecorator = sessionDecorator;
			}

			/**
			 * Returns the session decorator, so resolveFlushMode and isFlushingPersistenceContext
			 * read the decorated session and factory.
			 */
			@Override
			public SharedSessionContractImplementor getSession() {
				return sessionDecorator;
			}

			@Override
			@SuppressWarnings("unchecked")
			public Optional uniqueResultOptional() {
				return delegate.uniqueResultOptional();
			}

			@Override
			@SuppressWarnings("unchecked")
			public Stream stream() {
				return delegate.stream();
			}

			@Override
			@SuppressWarnings("unchecked")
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
			@SuppressWarnings("unchecked")
			public ParameterMetadata getParameterMetadata() {
				return delegate.getParameterMetadata();
			}

			@Override
			public int executeUpdate() {
				return delegate.executeUpdate();
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setMaxResults(int maxResults) {
				delegate.setMaxResults( maxResults );
				return this;
			}

			@Override
			public int getMaxResults() {
				return delegate.getMaxResults();
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setFirstResult(int startPosition) {
				delegate.setFirstResult( startPosition );
				return this;
			}

			@Override
			public int getFirstResult() {
				return delegate.getFirstResult();
			}

			/**
			 * The hint is forwarded, and a name with the "hypersistence." prefix is also stored
			 * locally.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setHint(String hintName, Object value) {
				delegate.setHint( hintName, value );
				if ( hintName.startsWith("hypersistence.") ) {
					customQueryHints.put( hintName, value );
				}
				return this;
			}

			/**
			 * Merges the local custom hints into the delegate's map. If the delegate has no map,
			 * the local hints are returned, or null when there are none.
			 */
			@Override
			public Map<String, Object> getHints() {
				final Map<String, Object> hints = delegate.getHints();
				if ( hints != null ) {
					hints.putAll( customQueryHints );
					return hints;
				}
				return !customQueryHints.isEmpty() ? customQueryHints : null;
			}

			/**
			 * This and the other native setParameter and setParameterList overloads only forward
			 * the binding and return this wrapper.
			 */
			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(String name, Object value) {
				delegate.setParameter( name, value );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(String name, Calendar value, TemporalType temporalType) {
				delegate.setParameter( name, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(String name, Date value, TemporalType temporalType) {
				delegate.setParameter( name, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(int position, Object value) {
				delegate.setParameter( position, value );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(int position, Calendar value, TemporalType temporalType) {
				delegate.setParameter( position, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(int position, Date value, TemporalType temporalType) {
				delegate.setParameter( position, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(String name, Instant value, TemporalType temporalType) {
				delegate.setParameter( name, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(int position, Instant value, TemporalType temporalType) {
				delegate.setParameter( position, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(QueryParameter queryParameter, Object val) {
				delegate.setParameter( queryParameter, val );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(Parameter parameter, Date value, TemporalType temporalType) {
				delegate.setParameter( parameter, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(Parameter parameter, Calendar value, TemporalType temporalType) {
				delegate.setParameter( parameter, value, temporalType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(Parameter parameter, Object value) {
				delegate.setParameter( parameter, value );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(String name, Object value, Type type) {
				delegate.setParameter( name, value, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(String name, Object value, Class javaType) {
				delegate.setParameter( name, value, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(int position, Object value, Class javaType) {
				delegate.setParameter( position, value, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(int position, Object value, Type type) {
				delegate.setParameter( position, value, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(QueryParameter queryParameter, Object val, Class valType) {
				delegate.setParameter( queryParameter, val, valType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameter(QueryParameter queryParameter, Object val, Type valType) {
				delegate.setParameter( queryParameter, val, valType );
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
			public boolean isBound(Parameter<?> param) {
				return delegate.isBound( param );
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
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setFlushMode(FlushModeType flushModeType) {
				delegate.setFlushMode( flushModeType );
				return this;
			}

			@Override
			public FlushModeType getFlushMode() {
				return delegate.getFlushMode();
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setLockMode(LockModeType lockModeType) {
				delegate.setLockMode( lockModeType );
				return this;
			}

			@Override
			public LockModeType getLockMode() {
				return delegate.getLockMode();
			}

			/**
			 * Returns the wrapper for its own class or a supertype, and delegates any other type.
			 */
			@Override
			public Object unwrap(Class cls) {
				if ( cls.isAssignableFrom( getClass() ) ) {
					return cls.cast( this );
				}
				return delegate.unwrap( cls );
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setReadOnly(boolean readOnly) {
				delegate.setReadOnly( readOnly );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setHibernateFlushMode(FlushMode flushMode) {
				delegate.setHibernateFlushMode( flushMode );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setCacheMode(CacheMode cacheMode) {
				delegate.setCacheMode( cacheMode );
				return this;
			}

			@Override
			public boolean isCacheable() {
				return delegate.isCacheable();
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setCacheable(boolean cacheable) {
				delegate.setCacheable( cacheable );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setCacheRegion(String cacheRegion) {
				delegate.setCacheRegion( cacheRegion );
				return this;
			}

			@Override
			public Integer getTimeout() {
				return delegate.getTimeout();
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setTimeout(int timeout) {
				delegate.setTimeout( timeout );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setFetchSize(int fetchSize) {
				delegate.setFetchSize( fetchSize );
				return this;
			}

			@Override
			public boolean isReadOnly() {
				return delegate.isReadOnly();
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setLockOptions(LockOptions lockOptions) {
				delegate.setLockOptions( lockOptions );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setLockMode(String alias, LockMode lockMode) {
				delegate.setLockMode( alias, lockMode );
				return this;
			}

			/**
			 * Not forwarded to the delegate. It returns null.
			 */
			public SelectionQuery setFollowOnStrategy(Locking.FollowOn strategy) {
				return null;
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
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(String name, Collection values) {
				delegate.setParameterList( name, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(int position, Collection values) {
				delegate.setParameterList( position, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(String name, Object[] values) {
				delegate.setParameterList( name, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(int position, Object[] values) {
				delegate.setParameterList( position, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Collection values) {
				delegate.setParameterList( queryParameter, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(String name, Collection values, Class javaType) {
				delegate.setParameterList( name, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(String name, Collection values, Type type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(String name, Object[] values, Class javaType) {
				delegate.setParameterList( name, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(String name, Object[] values, Type type) {
				delegate.setParameterList( name, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(int position, Collection values, Class javaType) {
				delegate.setParameterList( position, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(int position, Collection values, Type type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(int position, Object[] values, Class javaType) {
				delegate.setParameterList( position, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(int position, Object[] values, Type type) {
				delegate.setParameterList( position, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Collection values, Class javaType) {
				delegate.setParameterList( queryParameter, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Collection values, Type type) {
				delegate.setParameterList( queryParameter, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Object[] values) {
				delegate.setParameterList( queryParameter, values );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Object[] values, Class javaType) {
				delegate.setParameterList( queryParameter, values, javaType );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Object[] values, Type type) {
				delegate.setParameterList( queryParameter, values, type );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setProperties(Object bean) {
				delegate.setProperties( bean );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setProperties(Map map) {
				delegate.setProperties( map );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setResultTransformer(ResultTransformer transformer) {
				delegate.setResultTransformer( transformer );
				return this;
			}

			/**
			 * The addScalar, addEntity and addJoin overloads register the mapping on the delegate
			 * and return the wrapper. The exceptions are addRoot, addFetch and addInstantiation,
			 * which return the delegate's builder objects.
			 */
			@Override
			public NativeQueryImplementor addScalar(String columnAlias) {
				delegate.addScalar( columnAlias );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(String columnAlias, BasicDomainType type) {
				delegate.addScalar( columnAlias, type );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(String columnAlias, Class javaType) {
				delegate.addScalar( columnAlias, javaType );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(String columnAlias, Class javaType, AttributeConverter converter) {
				delegate.addScalar( columnAlias, javaType, converter );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(String columnAlias, Class javaType, Class converterJavaType, AttributeConverter converter) {
				delegate.addScalar( columnAlias, javaType, converterJavaType, converter );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(String columnAlias, Class javaType, Class converter) {
				delegate.addScalar( columnAlias, javaType, converter );
				return this;
			}

			@Override
			public NativeQueryImplementor addScalar(String columnAlias, Class javaType, Class converterJavaType, Class converter) {
				delegate.addScalar( columnAlias, javaType, converterJavaType, converter );
				return this;
			}

			@Override
			public NativeQuery addScalar(String columnAlias, BasicTypeReference type) {
				delegate.addScalar( columnAlias, type );
				return this;
			}

			/**
			 * Returns the delegate's root builder, so further configuration on it happens directly
			 * on the delegate.
			 */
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
			public NativeQueryImplementor addEntity(String tableAlias, Class entityType, LockMode lockMode) {
				delegate.addEntity( tableAlias, entityType, lockMode );
				return this;
			}

			@Override
			public NativeQuery.FetchReturn addFetch(String tableAlias, String ownerTableAlias, String joinPropertyName) {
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
			public NativeQueryImplementor addJoin(String tableAlias, String ownerTableAlias, LockMode lockMode) {
				delegate.addJoin( tableAlias, ownerTableAlias, lockMode );
				return this;
			}

			/**
			 * Read by checkBeforeExecuteUpdate. An empty or null result, with the query cache
			 * enabled, triggers a QueryEvent.
			 */
			@Override
			public Collection<String> getSynchronizedQuerySpaces() {
				return delegate.getSynchronizedQuerySpaces();
			}

			/**
			 * Registering a space on the delegate is what stops the synchronization check from
			 * reporting this query.
			 */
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
			public NativeQueryImplementor applyFetchGraph(RootGraph graph) {
				delegate.applyFetchGraph( graph );
				return this;
			}

			@Override
			public NativeQueryImplementor applyLoadGraph(RootGraph graph) {
				delegate.applyLoadGraph( graph );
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
			public NativeQueryImplementor addAttributeResult(String columnAlias, Class entityClass, String attributeName) {
				delegate.addAttributeResult( columnAlias, entityClass, attributeName );
				return this;
			}

			@Override
			public NativeQueryImplementor addAttributeResult(String columnAlias, String entityAlias, String attributeName) {
				delegate.addAttributeResult( columnAlias, entityAlias, attributeName );
				return this;
			}

			@Override
			public NativeQueryImplementor addAttributeResult(String columnAlias, SingularAttribute attribute) {
				delegate.addAttributeResult( columnAlias, attribute );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setTupleTransformer(TupleTransformer tupleTransformer) {
				delegate.setTupleTransformer( tupleTransformer );
				return this;
			}

			@Override
			@SuppressWarnings("unchecked")
			public NativeQueryImplementor setResultListTransformer(ResultListTransformer transformer) {
				delegate.setResultListTransformer( transformer );
				return this;
			}

			@Override
			public NativeQuery.InstantiationResultNode addInstantiation(Class targetClass) {
				return delegate.addInstantiation( targetClass );
			}

			@Override
			public QueryParameterBindings getParameterBindings() {
				return delegate.getParameterBindings();
			}

			@Override
			@SuppressWarnings("unchecked")
			public Object getSingleResultOrNull() {
				return delegate.getSingleResultOrNull();
			}

			@Override
			public NativeQueryImplementor setHibernateLockMode(LockMode lockMode) {
				delegate.setHibernateLockMode( lockMode );
				return this;
			}

			@Override
			public SelectionQuery setLockScope(Locking.Scope lockScope) {
				delegate.setLockScope( lockScope );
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

			/**
			 * Returns the delegate's result instead of this wrapper.
			 */
			@Override
			public NativeQueryImplementor addEntity(Class entityType, LockMode lockMode) {
				return delegate.addEntity( entityType, lockMode );
			}

			@Override
			public void addResultTypeClass(Class resultType) {
				delegate.addResultTypeClass( resultType );
			}

			@Override
			public Query setEntityGraph(EntityGraph entityGraph, GraphSemantic semantic) {
				return delegate.setEntityGraph( entityGraph, semantic );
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

			/**
			 * Looked up by name through reflection on the native delegate and cast to Long.
			 */
			public long getResultCount(){
				return (Long) ReflectionUtils.invokeMethod(delegate, "getResultCount");
			}

			public KeyedResultList getKeyedResultList(KeyedPage page){
				return (KeyedResultList) ReflectionUtils.invokeMethod(delegate, "getKeyedResultList", page);
			}

			/**
			 * Returns the delegate's result, so the chain continues on the delegate.
			 */
			@Override
			public NativeQueryImplementor setQueryFlushMode(QueryFlushMode queryFlushMode){
				return delegate.setQueryFlushMode(queryFlushMode);
			}

			@Override
			public TypedQuery setTimeout(Integer timeout) {
				return delegate.setTimeout(timeout);
			}

			@Override
			public QueryFlushMode getQueryFlushMode(){
				return delegate.getQueryFlushMode();
			}

			@Override
			public DynamicResultBuilderEntityStandard addRoot(String tableAlias, String entityName){
				return delegate.addRoot(tableAlias, entityName);
			}

			@Override
			public NativeQuery setTimeout(Timeout timeout){
				return delegate.setTimeout(timeout);
			}

			@Override
			public NativeQuery setLockScope(PessimisticLockScope lockScope) {
				return delegate.setLockScope(lockScope);
			}

			@Override
			public Query setPage(Page page){
				return delegate.setPage(page);
			}

		}

		// Receives the inner session's event callbacks. It passes connection and statement
		// activity to the current TransactionContext, times flushes, and resets the context after
		// transaction completion when connections are released per transaction.
		private final static class SessionListenerDecorator extends BaseSessionEventListener {

			private final SessionDecorator sessionDecorator;

			/**
			 * Set by flushStart and read in flushEnd. It relies on each flush ending before the
			 * next one starts.
			 */
			private long flushStartNanos;

			/**
			 * Read once from the factory options. transactionCompletion uses its release mode to
			 * decide when the context is reset.
			 */
			private final PhysicalConnectionHandlingMode physicalConnectionHandlingMode;

			private SessionListenerDecorator(SessionDecorator sessionDecorator) {
				this.sessionDecorator = sessionDecorator;
				this.physicalConnectionHandlingMode = sessionDecorator.getFactory().getSessionFactoryOptions().getPhysicalConnectionHandlingMode();
			}

			/**
			 * Each acquisition adds a ConnectionContext, and the transaction state is captured at
			 * the moment of acquisition.
			 */
			public void jdbcConnectionAcquisitionEnd() {
				this.sessionDecorator.getTransactionContext().acquireConnection();
			}

			/**
			 * Closes the most recent ConnectionContext, which may send a ConnectionEvent.
			 */
			public void jdbcConnectionReleaseEnd() {
				this.sessionDecorator.getTransactionContext().releaseConnection();
			}

			/**
			 * Counts the statement on the most recent connection. A release with a count of zero
			 * is reported.
			 */
			public void jdbcPrepareStatementEnd() {
				this.sessionDecorator.getTransactionContext().prepareStatement();
			}

			public void flushStart() {
				this.flushStartNanos = System.nanoTime();
			}

			/**
			 * Reads hypersistence.session.flush_timeout_millis, defaulting to 1000 ms, and 0 or
			 * less disables the check. Example: a 1200 ms flush sends a SessionEvent. The
			 * session's flushed flag is set only when a context and executor exist, so with checks
			 * disabled the redundant-flush check never sees a flush.
			 */
			public void flushEnd(int numberOfEntities, int numberOfCollections) {
				if ( this.sessionDecorator.sessionFactoryDecorator.context != null && this.sessionDecorator.sessionFactoryDecorator.executor != null ) {
					this.sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
							new Action() {
								@Override
								public void execute() {
									final Map<String, Object> properties = sessionDecorator.resolveSessionProperties();
									final long flushTimeoutMillis = Config.Property.getValue( properties, "hypersistence.session.flush_timeout_millis", TimeUnit.SECONDS.toMillis( 1 ) ).longValue();
									if ( flushTimeoutMillis > 0 ) {
										final long currentFlushTimeNanos = System.nanoTime() - flushStartNanos;
										final long currentFlushTimeMillis = TimeUnit.NANOSECONDS.toMillis( currentFlushTimeNanos );
										if ( currentFlushTimeMillis > flushTimeoutMillis ) {
											sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new SessionEvent() );
										}
									}
								}
							}
					);
					this.sessionDecorator.flushed = true;
				}
			}

			/**
			 * With AFTER_TRANSACTION release, each transaction ends its context here, running the
			 * connection check first. Under other release modes the context lives on until close.
			 */
			@Override
			public void transactionCompletion(boolean successful) {
				super.transactionCompletion( successful );
				final ConnectionReleaseMode connectionReleaseMode = this.physicalConnectionHandlingMode.getReleaseMode();
				if ( connectionReleaseMode == ConnectionReleaseMode.AFTER_TRANSACTION ) {
					sessionDecorator.resetTransactionContext();
				}
			}
		}

		// Tracks the connections used within one transaction, or within the rest of the session
		// when connections are not released per transaction. It also holds the
		// transaction-completion flags that decide how a release is judged.
		private static class TransactionContext {

			private final SessionDecorator sessionDecorator;

			private long transactionStartNanos;

			/**
			 * Set by beforeTransactionCompletion and never cleared on this object. It ends only
			 * when resetTransactionContext drops the whole context.
			 */
			private boolean transactionCompletionInProgress;

			/**
			 * Once set, every later connection release in this context sends a ConnectionEvent,
			 * whatever its statement count.
			 */
			private boolean connectionAcquiredDuringTransactionCompletion;

			/**
			 * One entry per connection acquisition, in order. Release and prepare act on the last
			 * entry.
			 */
			private final List<ConnectionContext> connectionContexts = new ArrayList<>();

			public TransactionContext(SessionDecorator sessionDecorator) {
				this.sessionDecorator = sessionDecorator;
			}

			public List<ConnectionContext> getConnectionContexts() {
				return connectionContexts;
			}

			public void beginTransaction() {
				transactionStartNanos = System.nanoTime();
			}

			/**
			 * Marks completion as in progress before any check runs, so connections acquired
			 * during the checks count as transactional.
			 */
			public void beforeTransactionCompletion(Transaction tx) {
				transactionCompletionInProgress = true;
				// Read by reflection from the JDBC coordinator's logical connection before the
				// action runs. A true value sends a ConnectionEvent.
				final boolean initiallyAutoCommit = ReflectionUtils.getFieldValue( sessionDecorator.getJdbcCoordinator().getLogicalConnection(), "initiallyAutoCommit" );
				if ( sessionDecorator.sessionFactoryDecorator.context != null && sessionDecorator.sessionFactoryDecorator.executor != null ) {
					sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
							new Action() {
								@Override
								public void execute() {
									if ( initiallyAutoCommit ) {
										sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new ConnectionEvent() );
									}
									if ( sessionDecorator.interceptorDecorator != null ) {
										final Map<Object, Set<LockMode>> entityLockModeMap = sessionDecorator.interceptorDecorator.entityLockModeMap;
										for ( Map.Entry<Object, Set<LockMode>> entityLockModeMapEntry : entityLockModeMap.entrySet() ) {
											final Object entity = entityLockModeMapEntry.getKey();
											final Set<LockMode> lockModes = entityLockModeMapEntry.getValue();
											// Sends a SessionEvent for each entity locked
											// OPTIMISTIC without any pessimistic lock. Example:
											// {OPTIMISTIC} is reported, while {OPTIMISTIC,
											// PESSIMISTIC_WRITE} or {OPTIMISTIC,
											// PESSIMISTIC_FORCE_INCREMENT} is not.
											if ( lockModes.contains( LockMode.OPTIMISTIC ) &&
													!(lockModes.contains( LockMode.PESSIMISTIC_READ ) || lockModes.contains( LockMode.PESSIMISTIC_WRITE )) ) {
												if ( !(lockModes.contains( LockMode.PESSIMISTIC_FORCE_INCREMENT )) ) {
													sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new SessionEvent() );
												}
											}
										}
									}
								}
							}
					);
				}
			}

			/**
			 * A connection is transactional if a transaction is active or completion has begun.
			 * Acquiring one during completion switches releaseConnection to always report.
			 */
			public void acquireConnection() {
				connectionContexts.add(
						new ConnectionContext(
								sessionDecorator.getTransactionCoordinator().isTransactionActive() || transactionCompletionInProgress
						)
				);
				if ( transactionCompletionInProgress ) {
					connectionAcquiredDuringTransactionCompletion = true;
				}
			}

			/**
			 * Assumes the connection being released is the most recent one. Before any
			 * completion-time acquisition, a release is reported only when no statement was
			 * prepared on it. After one, every release is reported.
			 */
			public void releaseConnection() {
				final ConnectionContext connectionContext = getLastConnectionContext();
				if ( connectionContext != null ) {
					connectionContext.release();
					if ( !connectionAcquiredDuringTransactionCompletion ) {
						if ( connectionContext.statementCount == 0 ) {
							sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new ConnectionEvent() );
						}
					}
					else {
						sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send( new ConnectionEvent() );
					}
				}
			}

			/**
			 * Returns null for an empty list, so release and prepare calls that arrive without a
			 * recorded acquisition do nothing.
			 */
			private ConnectionContext getLastConnectionContext() {
				final int connectionContextCount = connectionContexts.size();
				return connectionContextCount > 0 ? connectionContexts.get(connectionContextCount - 1) : null;
			}

			/**
			 * Reads the transaction driver by reflection and returns its status name. A missing
			 * driver or any exception gives null.
			 */
			private String getTransactionStatusName() {
				try {
					final TransactionCoordinator.TransactionDriver transactionDriver = ReflectionUtils.getFieldValueOrNull( sessionDecorator.getTransactionCoordinator(), "physicalTransactionDelegate" );
					if ( transactionDriver == null ) {
						return null;
					}
					return transactionDriver.getStatus().name();
				}
				catch (Exception e) {
					return null;
				}
			}

			/**
			 * Only counts; the statement itself is not inspected.
			 */
			public void prepareStatement() {
				final ConnectionContext connectionContext = getLastConnectionContext();
				if ( connectionContext != null ) {
					connectionContext.prepareStatement();
				}
			}
		}

		// One physical connection's life: when it was acquired and released, whether it was inside
		// a transaction, and how many statements were prepared on it.
		private static class ConnectionContext {

			private final long connectionAcquisitionNanos;

			private final boolean transactional;

			private long connectionReleaseNanos;

			/**
			 * Incremented by prepareStatement. Zero at release marks a connection acquired without
			 * running any statement.
			 */
			private long statementCount;

			private ConnectionContext(boolean transactional) {
				this.transactional = transactional;
				this.connectionAcquisitionNanos = System.nanoTime();
			}

			/**
			 * Stamps the release time and returns the time held in nanoseconds. Example: acquired
			 * at 1,000,000 ns and released at 4,000,000 ns returns 3,000,000.
			 */
			public long release() {
				connectionReleaseNanos = System.nanoTime();
				return (connectionReleaseNanos - connectionAcquisitionNanos);
			}

			public void prepareStatement() {
				++statementCount;
			}

			public boolean isTransactional() {
				return transactional;
			}
		}

		// Wraps the session's original interceptor. Each callback is forwarded to it first, and
		// then the transaction callbacks are added and lock modes are recorded per entity for the
		// optimistic-lock check.
		protected final static class SessionInterceptorDecorator implements Interceptor, Serializable {

			private final SessionDecorator sessionDecorator;

			private final Interceptor delegate;

			/**
			 * Keyed by the entity object, so entities are matched through their own equals and
			 * hashCode. Entries are only ever added, so locks recorded in one transaction are
			 * still present at the next transaction's completion.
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

			/**
			 * The original interceptor runs first, then the transaction context records the start
			 * time.
			 */
			@Override
			public void afterTransactionBegin(Transaction tx) {
				delegate.afterTransactionBegin( tx );
				this.sessionDecorator.getTransactionContext().beginTransaction();
			}

			/**
			 * The original interceptor runs first, then the auto-commit and optimistic-lock checks
			 * run for this transaction.
			 */
			@Override
			public void beforeTransactionCompletion(Transaction tx) {
				delegate.beforeTransactionCompletion( tx );
				this.sessionDecorator.getTransactionContext().beforeTransactionCompletion( tx );
			}

			@Override
			public void afterTransactionCompletion(Transaction tx) {
				delegate.afterTransactionCompletion( tx );
			}

			/**
			 * Called by LockEventListenerDecorator. A LinkedHashSet keeps the distinct lock modes
			 * in the order they were first seen.
			 */
			void onLock(LockEvent event) {
				final Object entity = event.getObject();
				final Set<LockMode> entityLockModes = entityLockModeMap.computeIfAbsent( entity, k -> new LinkedHashSet<>() );
				entityLockModes.add( event.getLockMode() );
			}
		}
	}
	
	/**
	 * Cache key pairing an entity class with the method name. equals and hashCode use both, so
	 * contains on the factory's list finds an entry created by another session.
	 */
	private static class EntityStateTransitionMethod implements Serializable {

		private final Class entityClass;

		private final String entityStateTransitionMethodName;

		public EntityStateTransitionMethod(Class entityClass, String entityStateTransitionMethodName) {
			this.entityClass = entityClass;
			this.entityStateTransitionMethodName = entityStateTransitionMethodName;
		}

		/**
		 * Returns a set containing the entity, or an empty set when hashCode or add throws. The
		 * caller treats an empty set as failing the test. Both failures are logged with the class
		 * name.
		 */
		public Set initEqualityCheck(Object entity) {
			final Set set = new HashSet();
			Integer hashCode = null;
			try {
				hashCode = entity.hashCode();
			}
			catch (Throwable e) {
				LogUtils.LOGGER.error( "The [{}] entity hashCode method throws [{}]", entity.getClass().getName(), e.getClass().getName() );
			}
			if ( hashCode != null ) {
				try {
					set.add( entity );
				}
				catch (Throwable e) {
					LogUtils.LOGGER.error( "The [{}] entity with the hashCode [{}] could not be added to the Set for the equality check!", entity.getClass().getName(), hashCode );
				}
			}
			return set;
		}

		/**
		 * Two keys are equal only when both the class and the method name match, so persist and
		 * merge for the same class are cached separately.
		 */
		@Override
		public boolean equals(Object o) {
			if ( this == o ) return true;
			if ( !(o instanceof EntityStateTransitionMethod) ) return false;

			EntityStateTransitionMethod that = (EntityStateTransitionMethod) o;

			if ( !entityClass.equals( that.entityClass ) ) return false;
			return entityStateTransitionMethodName.equals( that.entityStateTransitionMethodName );
		}

		/**
		 * Combines both fields with the usual multiplier of 31, consistent with equals.
		 */
		@Override
		public int hashCode() {
			int result = entityClass.hashCode();
			result = 31 * result + entityStateTransitionMethodName.hashCode();
			return result;
		}
	}
	
	/**
	 * A stateless singleton appended to the LOCK group. It only records lock modes; the locking
	 * itself is left to the group's other listeners.
	 */
	private static class LockEventListenerDecorator implements LockEventListener {

		static final LockEventListener INSTANCE = new LockEventListenerDecorator();

		/**
		 * Sessions whose interceptor is not the wrapper, including those where the swap failed,
		 * are ignored.
		 */
		public void onLock(LockEvent event) throws HibernateException {
			final EventSource session = event.getSession();
			final Interceptor interceptor = session.getInterceptor();
			if ( interceptor instanceof SessionDecorator.SessionInterceptorDecorator ) {
				final SessionDecorator.SessionInterceptorDecorator interceptorDecorator = (SessionDecorator.SessionInterceptorDecorator) interceptor;
				interceptorDecorator.onLock( event );
			}
		}
	}
	
	/**
	 * Replaces the default load listener so that loads performed for an association fetch are
	 * recorded on the session decorator before the normal database load runs.
	 */
	private static class HypersistenceLoadEventListener extends DefaultLoadEventListener {

		private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

		private HypersistenceLoadEventListener(SessionDecoratorResolver sessionDecoratorResolver) {
			this.sessionDecoratorResolver = sessionDecoratorResolver;
		}

		/**
		 * Records only association fetches, with the persister's mapped class and the requested
		 * id. The default loading then runs unchanged, whether or not a decorator was found.
		 */
		@Override
		protected Object loadFromDatasource(LoadEvent event, EntityPersister persister) {
			final EventSource session = event.getSession();
			if ( event.isAssociationFetch() ) {
				final SessionDecorator sessionDecorator = this.sessionDecoratorResolver.resolve( session );
				if ( sessionDecorator != null ) {
					sessionDecorator.addSecondaryQueryEntityFetching( new EntityInfo( persister.getMappedClass(), event.getEntityId() ) );
				}
			}
			return super.loadFromDatasource( event, persister );
		}
	}
	
	/**
	 * Turns the fetches recorded by the load listener into events, checks for another managed
	 * entity on the same tables, and marks when a writable entity was loaded.
	 */
	private static class HypersistencePostLoadEventListener implements PostLoadEventListener {

		private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

		private HypersistencePostLoadEventListener(SessionDecoratorResolver sessionDecoratorResolver) {
			this.sessionDecoratorResolver = sessionDecoratorResolver;
		}

		/**
		 * Each pending fetch becomes one SecondaryQueryEntityFetchingEvent, which is both recorded
		 * and sent, and is removed through the iterator so none is counted twice.
		 */
		public void onPostLoad(PostLoadEvent event) {
			final EventSource session = event.getSession();
			final SessionDecorator sessionDecorator = this.sessionDecoratorResolver.resolve( session );
			if ( sessionDecorator != null ) {
				final Object entity = event.getEntity();
				for ( Iterator<EntityInfo> entityIterator = sessionDecorator.secondaryQueryEntityFetches.iterator(); entityIterator.hasNext(); ) {
					EntityInfo fetchedEntity = entityIterator.next();
					sessionDecorator.triggerSecondaryQueryEvent( new SecondaryQueryEntityFetchingEvent( fetchedEntity.getEntityClass() ) );
					entityIterator.remove();
				}
				sessionDecorator.checkManagedTableRow( entity );

				// Casts the event's session to Session to ask about read-only state. One writable
				// entity is enough to set the flag for the rest of the session.
				if ( !((Session) session).isReadOnly( entity ) ) {
					sessionDecorator.readWriteEntityLoaded = true;
				}
			}
		}
	}
	
	/**
	 * Marks the session as changed after any insert, update or delete, which keeps a flush that
	 * wrote data from being reported as redundant.
	 */
	private static class HypersistenceEntityModificationEventListener implements PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener {

		private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

		private HypersistenceEntityModificationEventListener(SessionDecoratorResolver sessionDecoratorResolver) {
			this.sessionDecoratorResolver = sessionDecoratorResolver;
		}

		public void onPostDelete(PostDeleteEvent event) {
			final SessionDecorator sessionDecorator = this.sessionDecoratorResolver.resolve( event.getSession() );
			if ( sessionDecorator != null ) {
				sessionDecorator.changed = true;
			}
		}

		public void onPostInsert(PostInsertEvent event) {
			final SessionDecorator sessionDecorator = this.sessionDecoratorResolver.resolve( event.getSession() );
			if ( sessionDecorator != null ) {
				sessionDecorator.changed = true;
			}
		}

		public void onPostUpdate(PostUpdateEvent event) {
			final SessionDecorator sessionDecorator = this.sessionDecoratorResolver.resolve( event.getSession() );
			if ( sessionDecorator != null ) {
				sessionDecorator.changed = true;
			}
		}

		/**
		 * Returning false means post-commit handling is not requested for any persister.
		 */
		public boolean requiresPostCommitHandling(EntityPersister persister) {
			return false;
		}
	}
	
	/**
	 * An immutable record of an association fetch. Only the class is used when the fetch is turned
	 * into an event.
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
	 * Holds the attribute names of an entity's composite identifier and of its natural id. Either
	 * set is null when the entity has no such identifier. The names are kept sorted so the matches
	 * can compare whole sets.
	 */
	private static class EntityIdentifierInfo implements Serializable {

		private final SortedSet<String> compositeIdEntityAttributes;

		private final SortedSet<String> naturalIdEntityAttributes;

		/**
		 * Natural-id names come from findNaturalIdAttributes. Composite-id names are collected
		 * only when the identifier descriptor is an EmbeddedSqmPathSource, which makes
		 * isCompositeId true.
		 */
		public EntityIdentifierInfo(EntityTypeImpl entityType) {
			final List<PersistentAttribute> entityTypeNaturalIdAttributes = entityType.findNaturalIdAttributes();
			if ( entityTypeNaturalIdAttributes != null ) {
				this.naturalIdEntityAttributes = new TreeSet<>();
				for ( PersistentAttribute attribute : entityTypeNaturalIdAttributes ) {
					this.naturalIdEntityAttributes.add( attribute.getName() );
				}
			}
			else {
				this.naturalIdEntityAttributes = null;
			}
			final SqmPathSource identifierType = entityType.getIdentifierDescriptor();
			if (identifierType instanceof EmbeddedSqmPathSource) {
				final EmbeddedSqmPathSource embeddedComponentType = (EmbeddedSqmPathSource) identifierType;
				this.compositeIdEntityAttributes = new TreeSet<>();
				for ( Object attribute : embeddedComponentType.getPathType().getDeclaredAttributes() ) {
					if ( attribute instanceof Attribute ) {
						final Attribute persistentAttribute = (Attribute) attribute;
						this.compositeIdEntityAttributes.add( persistentAttribute.getName() );
					}
				}
			}
			else {
				this.compositeIdEntityAttributes = null;
			}
		}

		/**
		 * Exact set equality: every identifier attribute must be matched and nothing else.
		 * Example: {a, b} against {a} is false.
		 */
		public boolean matchesCompositeIdAttributes(SortedSet<String> matchedCompositeIdAttributes) {
			return compositeIdEntityAttributes != null && compositeIdEntityAttributes.equals( matchedCompositeIdAttributes );
		}

		public boolean containsCompositeIdAttribute(String entityAttributeName) {
			return compositeIdEntityAttributes != null && compositeIdEntityAttributes.contains( entityAttributeName );
		}

		/**
		 * Decided only by whether an embedded identifier was found at construction.
		 */
		public boolean isCompositeId() {
			return compositeIdEntityAttributes != null;
		}

		public boolean matchesNaturalIdAttributes(SortedSet<String> matchedNaturalIdAttributes) {
			return naturalIdEntityAttributes != null && naturalIdEntityAttributes.equals( matchedNaturalIdAttributes );
		}

		public boolean containsNaturalIdAttribute(String entityAttributeName) {
			return naturalIdEntityAttributes != null && naturalIdEntityAttributes.contains( entityAttributeName );
		}
	}
	
	/**
	 * Wraps the JDBC select executor. Results produced for a single unique-key entity load are
	 * reported as secondary fetches to the owning session decorator. The other calls are passed
	 * through.
	 */
	private static class JdbcSelectExecutorDecorator implements JdbcSelectExecutor {

		private final JdbcSelectExecutor delegate;

		private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

		JdbcSelectExecutorDecorator(JdbcSelectExecutor delegate, SessionDecoratorResolver sessionDecoratorResolver) {
			this.delegate = delegate;
			this.sessionDecoratorResolver = sessionDecoratorResolver;
		}

		/**
		 * This overload is reached by reflection: the matching delegate method is looked up by its
		 * parameter types and invoked with the arguments unchanged. No check runs here.
		 */
		public <T, R> T executeQuery(
				JdbcSelect jdbcSelect,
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
							JdbcSelect.class,
							JdbcParameterBindings.class,
							ExecutionContext.class,
							RowTransformer.class,
							Class.class,
							Function.class,
							ResultsConsumer.class
					),
					jdbcSelect,
					jdbcParameterBindings,
					executionContext,
					rowTransformer,
					domainResultType,
					statementCreator,
					resultsConsumer
			);
		}

		/**
		 * Runs the delegate by reflection. If the execution context's simple class name is
		 * "SingleUKEntityLoaderExecutionContext", the result is a List of exactly one row and
		 * exactly one parameter was bound, a SecondaryQueryEntityFetchingEvent is raised for the
		 * row's class.
		 */
		public <T, R> T executeQuery(
				JdbcSelect jdbcSelect,
				JdbcParameterBindings jdbcParameterBindings,
				ExecutionContext executionContext,
				RowTransformer<R> rowTransformer,
				Class<R> domainResultType,
				JdbcSelectExecutor.StatementCreator statementCreator,
				ResultsConsumer<T, R> resultsConsumer) {
			final T object = ReflectionUtils.invokeMethod(
					delegate,
					ReflectionUtils.getMethod(
							delegate,
							"executeQuery",
							JdbcSelect.class,
							JdbcParameterBindings.class,
							ExecutionContext.class,
							RowTransformer.class,
							Class.class,
							JdbcSelectExecutor.StatementCreator.class,
							ResultsConsumer.class
					),
					jdbcSelect,
					jdbcParameterBindings,
					executionContext,
					rowTransformer,
					domainResultType,
					statementCreator,
					resultsConsumer
			);
			// The class is matched by its simple name as a string, so this check depends on that
			// exact name.
			if ( object instanceof List && executionContext.getClass().getSimpleName().equals( "SingleUKEntityLoaderExecutionContext" ) ) {
				final List result = (List) object;
				final SessionDecorator sessionDecorator = this.sessionDecoratorResolver.resolve( executionContext.getSession() );
				if ( sessionDecorator != null && result.size() == 1 ) {
					if ( jdbcParameterBindings.getBindings().size() == 1 ) {
						final JdbcParameterBinding jdbcParameterBinding = jdbcParameterBindings.getBindings().iterator().next();
						sessionDecorator.triggerSecondaryQueryEvent( new SecondaryQueryEntityFetchingEvent( result.get( 0 ).getClass() ) );
					}
				}
			}
			return object;
		}

		/**
		 * Applies the same single unique-key test as the reflective executeQuery, to the list
		 * produced by the delegate.
		 */
		@Override
		public <R> List<R> list(
				JdbcSelect jdbcSelect,
				JdbcParameterBindings jdbcParameterBindings,
				ExecutionContext executionContext,
				RowTransformer<R> rowTransformer,
				ListResultsConsumer.UniqueSemantic uniqueSemantic) {
			final List<R> object = delegate.list( jdbcSelect, jdbcParameterBindings, executionContext, rowTransformer, uniqueSemantic );
			if ( executionContext.getClass().getSimpleName().equals( "SingleUKEntityLoaderExecutionContext" ) ) {
				final SessionDecorator sessionDecorator = this.sessionDecoratorResolver.resolve( executionContext.getSession() );
				if ( sessionDecorator != null && object.size() == 1 ) {
					if ( jdbcParameterBindings.getBindings().size() == 1 ) {
						final JdbcParameterBinding jdbcParameterBinding = jdbcParameterBindings.getBindings().iterator().next();
						sessionDecorator.triggerSecondaryQueryEvent( new SecondaryQueryEntityFetchingEvent( object.get( 0 ).getClass() ) );
					}
				}
			}
			return object;
		}

		/**
		 * Forwarded without any check.
		 */
		@Override
		public <R> List<R> list(
				JdbcSelect jdbcSelect,
				JdbcParameterBindings jdbcParameterBindings,
				ExecutionContext executionContext,
				RowTransformer<R> rowTransformer,
				Class<R> requestedJavaType,
				ListResultsConsumer.UniqueSemantic uniqueSemantic) {
			return delegate.list( jdbcSelect, jdbcParameterBindings, executionContext, rowTransformer, requestedJavaType, uniqueSemantic );
		}

		/**
		 * Scrolling is forwarded without any check.
		 */
		@Override
		public <R> ScrollableResultsImplementor<R> scroll(
				JdbcSelect jdbcSelect,
				ScrollMode scrollMode,
				JdbcParameterBindings jdbcParameterBindings,
				ExecutionContext executionContext,
				RowTransformer<R> rowTransformer) {
			return delegate.scroll( jdbcSelect, scrollMode, jdbcParameterBindings, executionContext, rowTransformer );
		}

		/**
		 * Looks up the delegate's stream method by its parameter types through reflection and
		 * invokes it. No check runs.
		 */
		@Override
		public <R> Stream<R> stream(
				JdbcSelect jdbcSelect,
				JdbcParameterBindings jdbcParameterBindings,
				ExecutionContext executionContext,
				RowTransformer<R> rowTransformer) {
			return ReflectionUtils.invokeMethod( delegate, ReflectionUtils.getMethod( delegate, "stream", JdbcSelect.class, JdbcParameterBindings.class, ExecutionContext.class, RowTransformer.class ), jdbcSelect, jdbcParameterBindings, executionContext, rowTransformer );
		}
	}
	
	/**
	 * Forwards every JDBC service to the original, except the select executor, which is wrapped so
	 * unique-key loads can be observed.
	 */
	private static class JdbcServicesDecorator implements JdbcServices {

		private final JdbcServices delegate;

		private final SessionDecoratorResolver sessionDecoratorResolver;

		private JdbcServicesDecorator(JdbcServices delegate, SessionDecoratorResolver sessionDecoratorResolver) {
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

		/**
		 * Builds a new wrapper on every call around whatever executor the delegate returns, so no
		 * wrapper instance is shared between callers.
		 */
		@Override
		public JdbcSelectExecutor getJdbcSelectExecutor() {
			return new JdbcSelectExecutorDecorator( delegate.getJdbcSelectExecutor(), sessionDecoratorResolver );
		}
	}
}
