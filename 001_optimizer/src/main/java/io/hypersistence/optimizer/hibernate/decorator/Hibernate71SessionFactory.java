/*
 * Extends Hibernate's SessionFactoryImpl so that, once a config context has been set, every
 * session it opens is wrapped in a SessionDecorator that watches the session's work and sends
 * events to the configured event sender. The constructor appends lock, post-load and
 * insert/update/delete listeners, swaps the default load listener, and replaces the JDBC services
 * so that select executions pass through a decorated executor. Each decorator is kept in a
 * synchronized map keyed by the inner session, and the listeners call resolve() with the session
 * found on a Hibernate event to get the decorator back. Queries created through a decorated
 * session are wrapped too, so checks run before and after execution, while connection, flush and
 * transaction callbacks feed per-session counters that transaction completion and close()
 * evaluate. setContext must run before sessions are opened, because decorate() wraps nothing while
 * the executor is null.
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
import org.hibernate.sql.exec.spi.JdbcOperationQuerySelect;
import org.hibernate.sql.exec.spi.JdbcParameterBinding;
import org.hibernate.sql.exec.spi.JdbcParameterBindings;
import org.hibernate.sql.exec.spi.JdbcSelectExecutor;
import org.hibernate.sql.results.spi.ListResultsConsumer;
import org.hibernate.sql.results.spi.ResultsConsumer;
import org.hibernate.sql.results.spi.RowTransformer;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.BasicTypeReference;

/**
 * Doubles as the resolver that the listeners and the select-executor wrapper receive: they pass it
 * the session found on a Hibernate event and get back the decorator, or null. The ActionExecutor
 * built in setContext is constructed with this instance, so the factory is also the ActionFactory
 * that executor is tied to.
 */
final class Hibernate71SessionFactory extends SessionFactoryImpl
        implements ActionFactory, ContextConfigSetter, SessionDecoratorResolver<Hibernate71SessionFactory.SessionDecorator> {

    /**
     * Null until setContext runs, and null again if setContext is given null. Checks that go
     * through the executor test it before sending anything, so without a context the wrappers
     * forward calls but report nothing.
     */
    private transient ConfigContext context;

    /**
     * Set only by setContext and never cleared. decorate() wraps a new session only when it is
     * non-null, so sessions opened before configuration are handed out as plain Hibernate sessions
     * and are never checked at all.
     */
    private transient ActionExecutor executor;

    /**
     * Holds (entity class, method name) pairs, the method being persist or merge, whose equality
     * check ran to completion. Sessions consult it before each persist or merge and skip the
     * snapshot when the pair is present, so a class is checked until one check finishes and never
     * again for the factory's lifetime. contains() scans the list using
     * EntityStateTransitionMethod.equals; the copy-on-write list gives concurrent sessions
     * lock-free reads, while each add copies the array.
     */
    private final CopyOnWriteArrayList<EntityStateTransitionMethod> entityStateTransitionMethodCache =
            new CopyOnWriteArrayList<>();

    /**
     * Identifier layout per entity type, shared by every session of this factory and filled lazily
     * when a paginated query needs the id-filter test. A ConcurrentHashMap because sessions on
     * different threads may compute entries at the same moment.
     */
    private final Map<EntityTypeImpl, EntityIdentifierInfo> entityIdentifierInfoCache = new ConcurrentHashMap<>();

    /**
     * Maps each inner Hibernate session to the decorator wrapping it. Listeners and the
     * select-executor wrapper only ever see the inner session, so this map is how they reach the
     * decorator. synchronizedMap guards the WeakHashMap, which is not thread-safe on its own;
     * entries are added in decorate() and removed in SessionDecorator.close().
     */
    private final transient Map<Session, SessionDecorator> sessionDecoratorMap = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Runs the standard SessionFactoryImpl construction first, then patches the finished factory:
     * listeners are appended to five event groups, the default load listener is swapped, and the
     * jdbcServices field is replaced. All of these steps sit in one try block, so the first
     * failure skips every later step and only logs a warning; the factory stays usable, with the
     * checks fed by the skipped steps left silent.
     */
    Hibernate71SessionFactory(
            MetadataImplementor metadata,
            SessionFactoryOptions options,
            BootstrapContext bootstrapContext) {

        super(metadata, options, bootstrapContext);
        try {
            // The lock listener copies each lock request into the session's interceptor wrapper,
            // whose per-entity lock modes are examined just before the transaction completes.
            super.getEventListenerGroups().
                    eventListenerGroup_LOCK.appendListener(LockEventListenerDecorator.INSTANCE);
            // Appended after the existing post-load listeners. It receives this factory as its
            // resolver and, for each loaded entity, turns queued association fetches into events,
            // runs the shared-table check and notes read-write loads.
            super.getEventListenerGroups().
                    eventListenerGroup_POST_LOAD.appendListener(
                            new HypersistencePostLoadEventListener(this)
                    );

            // A single instance is registered for insert, update and delete because all three
            // reactions are identical: set the session decorator's changed flag.
            HypersistenceEntityModificationEventListener entityModificationEventListener =
                    new HypersistenceEntityModificationEventListener(this);

            super.getEventListenerGroups().
                    eventListenerGroup_POST_INSERT.appendListener(entityModificationEventListener);
            super.getEventListenerGroups().
                    eventListenerGroup_POST_UPDATE.appendListener(entityModificationEventListener);
            super.getEventListenerGroups().
                    eventListenerGroup_POST_DELETE.appendListener(entityModificationEventListener);

            // The LOAD group's listener array is obtained through ReflectionUtils by the field
            // name listeners. The loop below assigns into that array in place and never writes it
            // back, so the swap reaches the group only if the array returned is the one the group
            // itself holds.
            LoadEventListener[] loadEventListeners = ReflectionUtils.getFieldValue(
                    super.getEventListenerGroups().
                            eventListenerGroup_LOAD,
                    "listeners"
            );
            // Replaces the first DefaultLoadEventListener in place, keeping its position in the
            // group, and stops there. Custom load listeners stay where they are; if no default
            // listener is present nothing is replaced, and association fetches are then never
            // queued for the post-load listener.
            for (int i = 0; i < loadEventListeners.length; i++) {
                LoadEventListener loadEventListener = loadEventListeners[i];
                if(loadEventListener instanceof DefaultLoadEventListener) {
                    loadEventListeners[i] = new HypersistenceLoadEventListener(this);
                    break;
                }
            }

            // Read before the field is overwritten, so the wrapper delegates to the original
            // services rather than to another wrapper.
            JdbcServices jdbcServices = getJdbcServices();

            // Overwrites the jdbcServices field inherited from SessionFactoryImpl, so code that
            // asks this factory for its JDBC services gets the wrapper, whose
            // getJdbcSelectExecutor returns the decorated select executor.
            ReflectionUtils.setFieldValue(
                this,
                "jdbcServices",
                new JdbcServicesDecorator(
                    jdbcServices,
                    this
                )
            );
        } catch (Exception e) {
            // Logged at warn level only; no exception from the patching steps leaves the
            // constructor, so the factory is created even when none of the hooks could be
            // installed.
            LogUtils.LOGGER.warn(
                "The Hibernate Session listeners could not be set, and, for this reason, some " +
                "runtime checks will be disabled."
            );
        }
    }

    @Override
    public ConfigContext getContext() {
        return context;
    }

    /**
     * Creates a fresh ActionExecutor each time, bound to this factory. Sessions opened before the
     * first call were never wrapped and stay that way; already wrapped sessions read context and
     * executor through the factory on every check, so they pick up the new values immediately.
     */
    @Override
    public void setContext(ConfigContext context) {
        this.context = context;
        this.executor = new ActionExecutor(this);
    }

    /**
     * Order matters: a decorator is itself a Session, so it must be recognised before the map
     * lookup, which is keyed by inner sessions and would miss it. A plain Session not in the map,
     * such as one opened before setContext, and any other argument including null give null, and
     * every caller shown here treats null as nothing to record.
     */
    @Override
    public SessionDecorator resolve(Object session) {
        if(session instanceof SessionDecorator) {
            return (SessionDecorator) session;
        }
        if(session instanceof Session) {
            return sessionDecoratorMap != null ? sessionDecoratorMap.get(session) : null;
        }
        return null;
    }

    /**
     * Every way of opening a session, the native openSession and the JPA createEntityManager
     * overloads, ends in decorate(), so both APIs hand out the same kind of wrapped session.
     */
    @Override
    public SessionImplementor openSession() throws HibernateException {
        return decorate(
                super.openSession()
        );
    }

    /**
     * The JPA overloads unwrap the EntityManager to SessionImplementor first, because decorate()
     * wraps and registers the inner session under that type.
     */
    @Override
    public SessionImplementor createEntityManager() {
        return decorate(
            super.createEntityManager().unwrap(SessionImplementor.class)
        );
    }

    @Override
    public SessionImplementor createEntityManager(Map map) {
        return decorate(
            super.createEntityManager(map).unwrap(SessionImplementor.class)
        );
    }

    @Override
    public SessionImplementor createEntityManager(SynchronizationType synchronizationType) {
        return decorate(
            super.createEntityManager(synchronizationType).unwrap(SessionImplementor.class)
        );
    }

    @Override
    public SessionImplementor createEntityManager(SynchronizationType synchronizationType, Map map) {
        return decorate(
            super.createEntityManager(synchronizationType, map).unwrap(SessionImplementor.class)
        );
    }

    /**
     * Builds the decorator inside an Action run by the executor and reads it back from a Holder,
     * since an anonymous class can write to a field but not to a local variable of the enclosing
     * method. When the executor is null, or the action leaves the holder empty, the inner session
     * itself is returned and nothing is registered, so that session is never checked.
     */
    private SessionImplementor decorate(SessionImplementor session) {
        if(executor != null) {
            SessionDecorator.Holder decoratedSessionHolder = new SessionDecorator.Holder();

            executor.execute(
                new Action() {
                    @Override
                    public void execute() {
                        decoratedSessionHolder.sessionDecorator =
                            new SessionDecorator(
                                session,
                                Hibernate71SessionFactory.this
                            );
                    }
                }
            );

            SessionDecorator sessionDecorator = decoratedSessionHolder.sessionDecorator;
            if(sessionDecorator != null) {
                // Registered under the inner session, because Hibernate hands listeners that
                // object rather than the wrapper.
                sessionDecoratorMap.put(session, sessionDecorator);
                return sessionDecorator;
            }
        }

        return session;
    }

    /**
     * Requests for this class or any type it extends or implements, SessionFactoryImpl and the
     * added interfaces included, are answered with this factory; other types go to the superclass.
     * The test runs on the requested type, so Object.class also returns this factory.
     */
    @Override
    public <T> T unwrap(Class<T> cls) {
        if (cls.isAssignableFrom(getClass())) {
            return cls.cast(this);
        }
        return super.unwrap(cls);
    }

    /**
     * computeIfAbsent builds the info the first time an entity type is seen and returns the stored
     * one afterwards, so the metamodel is walked once per type for the factory's lifetime.
     */
    private EntityIdentifierInfo resolveEntityIdentifierInfo(EntityTypeImpl entityType) {
        return entityIdentifierInfoCache.computeIfAbsent(
            entityType,
            EntityIdentifierInfo::new
        );
    }

    /**
     * Wraps one inner session for its whole life. SessionDelegatorBaseImpl forwards every call not
     * overridden here; the overrides return the decorated factory, wrap new queries, check persist
     * and merge, treat JDBC work as a change, and run the end-of-session checks in close(). The
     * nested listener, interceptor wrapper and transaction context collect the data those checks
     * read.
     */
    public static final class SessionDecorator extends SessionDelegatorBaseImpl
                                              implements EventSource, Serializable {

        /**
         * The factory that built this wrapper; every check reads its context and executor at the
         * moment it runs, so a later setContext is seen immediately.
         */
        private final Hibernate71SessionFactory sessionFactoryDecorator;

        /**
         * System.nanoTime value taken as the last constructor step; only differences are
         * meaningful, and checkSessionTimeout subtracts it from the time at close.
         */
        private final long sessionStartNanos;

        /**
         * Created on first use by getTransactionContext and dropped by resetTransactionContext,
         * which runs after each transaction when connections are released after transactions, and
         * at close otherwise, so its connection list spans one of those periods.
         */
        private transient TransactionContext transactionContext;

        /**
         * Null when installing the wrapper into the inner session failed; the completion checks
         * test for null before reading lock modes, so only the lock check is then skipped.
         */
        private transient SessionInterceptorDecorator interceptorDecorator;

        /**
         * Every secondary fetch event raised during the session, in order. It is only ever
         * appended to, so close() groups fetches from the whole session, across all its
         * transactions, by entity class.
         */
        private final List<SecondaryQueryEntityFetchingEvent> secondaryQueryEntityFetchingEvents =
                new ArrayList<>();

        /**
         * Association fetches queued by the load listener, waiting for the post-load listener to
         * turn each into an event and remove it.
         */
        private final List<EntityInfo> secondaryQueryEntityFetches =
                new ArrayList<>();

        /**
         * Set true after a flush only when context and executor exist, and never reset; one of the
         * four conditions of the redundant-flush check at close.
         */
        private transient boolean flushed;

        /**
         * Set true, and never reset, by doWork, doReturningWork, executeUpdate on a wrapped query
         * and the insert, update and delete listeners. A session that flushed but never set it is
         * what the redundant-flush check reports.
         */
        private transient boolean changed;

        /**
         * Set true, and never reset, when the post-load listener sees an entity the session does
         * not treat as read-only.
         */
        private transient boolean readWriteEntityLoaded;

        /**
         * The interceptor wrapper is put into the inner session's interceptor field through
         * ReflectionUtils, so transaction begin and completion callbacks reach it; a failure there
         * is logged and the session works without those checks. The session listener is added
         * whether or not that worked, and the start time is taken last, so setup time is excluded
         * from the session duration.
         */
        SessionDecorator(
                SessionImplementor delegate,
                Hibernate71SessionFactory sessionFactoryDecorator) {
            super(delegate);
            this.sessionFactoryDecorator = sessionFactoryDecorator;
            try {
                // Keeps the session's existing interceptor as the delegate, so its callbacks are
                // still invoked.
                this.interceptorDecorator = new SessionInterceptorDecorator(this, delegate.getInterceptor());
                ReflectionUtils.setFieldValue(delegate, "interceptor", interceptorDecorator);
            } catch (Exception e) {
                LogUtils.LOGGER.warn(
                    "The Hibernate Session interceptor could not be set, and, for this reason, some " +
                    "runtime checks will be disabled."
                );
            }
            delegate.addEventListeners(
                    new SessionListenerDecorator(this)
            );
            sessionStartNanos = System.nanoTime();
        }

        /**
         * Both factory getters return the decorated factory instead of the inner session's, so
         * code going from session to factory, such as the metamodel lookup in checkDistinct, stays
         * inside the wrapped objects.
         */
        @Override
        public SessionFactoryImplementor getFactory() {
            return sessionFactoryDecorator;
        }

        @Override
        public SessionFactoryImplementor getSessionFactory() {
            return sessionFactoryDecorator;
        }

        /**
         * Returns this wrapper, not the inner session, to JPA callers asking for the provider
         * object, so they keep using the checked path.
         */
        @Override
        public Object getDelegate() {
            delegate.getDelegate();
            return this;
        }

        /**
         * Returns the decorated factory, so createEntityManager called on it yields another
         * wrapped session.
         */
        @Override
        public EntityManagerFactory getEntityManagerFactory() {
            delegate.getEntityManagerFactory();
            return sessionFactoryDecorator;
        }

        /**
         * All query factories follow this shape: create through the superclass, which forwards to
         * the inner session, then wrap. The private decorate picks QueryDecorator for SqmQueryImpl
         * and the native wrapper for NativeQueryImpl, and returns any other implementation
         * unwrapped and unchecked.
         */
        @Override
        public QueryImplementor createQuery(String queryString) {
            return decorate(super.createQuery(queryString));
        }

        @Override
        public <T> QueryImplementor<T> createQuery(String queryString, Class<T> resultClass) {
            return decorate(super.createQuery(queryString, resultClass));
        }

        @Override
        public <T> QueryImplementor<T> createQuery(CriteriaQuery<T> criteriaQuery) {
            return decorate(super.createQuery(criteriaQuery));
        }

        /**
         * Named queries go through the same decorate, so a named native query that arrives as a
         * NativeQueryImpl still gets the native wrapper.
         */
        @Override
        public QueryImplementor createNamedQuery(String name) {
            return decorate(super.createNamedQuery(name));
        }

        @Override
        public <T> QueryImplementor<T> createNamedQuery(String name, Class<T> resultClass) {
            return decorate(super.createNamedQuery(name, resultClass));
        }

        @Override
        public QueryImplementor getNamedQuery(String queryName) {
            return decorate(super.getNamedQuery(queryName));
        }

        /**
         * Native SQL queries take the NativeQueryImplementor overload of decorate.
         */
        @Override
        public NativeQueryImplementor createNativeQuery(String sqlString) {
            return decorate(super.createNativeQuery(sqlString));
        }

        @Override
        public NativeQueryImplementor createNativeQuery(String sqlString, Class resultClass) {
            return decorate(super.createNativeQuery(sqlString, resultClass));
        }

        @Override
        public NativeQueryImplementor createNativeQuery(String sqlString, String resultSetMapping) {
            return decorate(super.createNativeQuery(sqlString, resultSetMapping));
        }

        /**
         * The first time a class is persisted, the entity is put in a HashSet before the call and
         * looked up again afterwards; a lookup miss sends Entity8335353652Event. Example: hashCode
         * returning Objects.hashCode(id) gives 0 before persist and the id's hash after, so
         * contains searches the wrong bucket and fails. Once a check finishes without throwing,
         * the class and method are cached and later persists of that class go straight to the
         * delegate.
         */
        @Override
        public void persist(Object entity) {
            EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
                    entity.getClass(),
                    "persist"
            );
            if(!sessionFactoryDecorator.entityStateTransitionMethodCache.contains(entityStateTransitionMethod)) {
                // Taken before the state change; the set comes back empty if hashCode or add
                // threw, which checkEntityEquality reports as a failed check.
                Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck(entity);
                super.persist(entity);
                // The pair is cached only when checkEntityEquality returns true, that is when the
                // check ran and nothing threw inside it, so a check that did not finish is tried
                // again on the next persist of that class.
                if(checkEntityEquality(entity, entityStateTransitionMethod, equalityCheckSet)) {
                    sessionFactoryDecorator.entityStateTransitionMethodCache.add(entityStateTransitionMethod);
                }
            } else {
                super.persist(entity);
            }
        }

        /**
         * Same snapshot-and-check sequence as the single-argument persist; the entity name is
         * passed to the inner session unchanged.
         */
        @Override
        public void persist(String entityName, Object entity) {
            EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
                    entity.getClass(),
                    "persist"
            );
            if(!sessionFactoryDecorator.entityStateTransitionMethodCache.contains(entityStateTransitionMethod)) {
                Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck(entity);
                super.persist(entityName, entity);
                if(checkEntityEquality(entity, entityStateTransitionMethod, equalityCheckSet)) {
                    sessionFactoryDecorator.entityStateTransitionMethodCache.add(entityStateTransitionMethod);
                }
            } else {
                super.persist(entityName, entity);
            }
        }

        /**
         * The inner session's three-argument persist is found by name through ReflectionUtils
         * instead of a compiled call, with the same first-time equality check around it as the
         * public persist.
         */
        public void persist(String entityName, Object entity, PersistContext persistContext) throws HibernateException {
            EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
                    entity.getClass(),
                    "persist"
            );
            if(!sessionFactoryDecorator.entityStateTransitionMethodCache.contains(entityStateTransitionMethod)) {
                Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck(entity);
                ReflectionUtils.invokeMethod(super.delegate, "persist",
                    entityName,
                    entity,
                    persistContext
                );
                if(checkEntityEquality(entity, entityStateTransitionMethod, equalityCheckSet)) {
                    sessionFactoryDecorator.entityStateTransitionMethodCache.add(entityStateTransitionMethod);
                }
            } else {
                ReflectionUtils.invokeMethod(super.delegate, "persist",
                    entityName,
                    entity,
                    persistContext
                );
            }
        }

        public void persistOnFlush(String entityName, Object entity, PersistContext persistContext) {
        }

        /**
         * Runs two checks. First, checkEntity sends a SessionEvent when the entity is already
         * managed by this session. Then, on the first merge of the class, the snapshot set is
         * tested against the returned instance, not the argument. For a detached entity merge
         * returns a different managed copy, so the test asks whether that copy equals the
         * original: with equals left as object identity, the copy is not found and
         * Entity8335353652Event is sent.
         */
        @Override
        public Object merge(Object entity) {
            EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
                    entity.getClass(),
                    "merge"
            );
            // Runs before the merge, while containment still describes the argument as the caller
            // passed it.
            checkEntity(entity, entityStateTransitionMethod.entityStateTransitionMethodName);
            if(!sessionFactoryDecorator.entityStateTransitionMethodCache.contains(entityStateTransitionMethod)) {
                Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck(entity);
                Object mergedEntity = super.merge(entity);
                if(checkEntityEquality(mergedEntity, entityStateTransitionMethod, equalityCheckSet)) {
                    sessionFactoryDecorator.entityStateTransitionMethodCache.add(entityStateTransitionMethod);
                }
                return mergedEntity;
            }
            return super.merge(entity);
        }

        /**
         * Passes the entity name on, so the managed-entity test uses contains(entityName, entity).
         */
        @Override
        public Object merge(String entityName, Object entity) {
            EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
                    entity.getClass(),
                    "merge"
            );
            checkEntity(
                entity,
                entityStateTransitionMethod.entityStateTransitionMethodName,
                entityName
            );
            if(!sessionFactoryDecorator.entityStateTransitionMethodCache.contains(entityStateTransitionMethod)) {
                Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck(entity);
                Object mergedEntity = super.merge(entityName, entity);
                if(checkEntityEquality(mergedEntity, entityStateTransitionMethod, equalityCheckSet)) {
                    sessionFactoryDecorator.entityStateTransitionMethodCache.add(entityStateTransitionMethod);
                }
                return mergedEntity;
            }
            return super.merge(entityName, entity);
        }

        /**
         * This form returns nothing, so after the reflective call the equality check looks at the
         * passed entity itself, unlike the public overloads, which check the merged result.
         */
        public void merge(String entityName, Object entity, MergeContext mergeContext) throws HibernateException {
            EntityStateTransitionMethod entityStateTransitionMethod = new EntityStateTransitionMethod(
                    entity.getClass(),
                    "merge"
            );
            checkEntity(
                entity,
                entityStateTransitionMethod.entityStateTransitionMethodName,
                entityName
            );
            if(!sessionFactoryDecorator.entityStateTransitionMethodCache.contains(entityStateTransitionMethod)) {
                Set equalityCheckSet = entityStateTransitionMethod.initEqualityCheck(entity);
                ReflectionUtils.invokeMethod(
                    super.delegate,
                    "merge",
                    entityName,
                    entity,
                    mergeContext
                );
                if(checkEntityEquality(entity, entityStateTransitionMethod, equalityCheckSet)) {
                    sessionFactoryDecorator.entityStateTransitionMethodCache.add(entityStateTransitionMethod);
                }
            } else {
                ReflectionUtils.invokeMethod(
                    super.delegate,
                    "merge",
                    entityName,
                    entity,
                    mergeContext
            );
            }
        }

        /**
         * These event-source callbacks are forwarded to the inner session's method of the same
         * name through ReflectionUtils, with no checks added.
         */
        public void refresh(String entityName, Object entity, RefreshContext refreshContext)
                throws HibernateException {
            ReflectionUtils.invokeMethod(super.delegate, "refresh",
                entityName,
                entity,
                refreshContext
            );
        }

        public void delete(String entityName, Object entity, boolean isCascadeDeleteEnabled, DeleteContext deleteContext) {
            ReflectionUtils.invokeMethod(super.delegate, "delete",
                entityName,
                entity,
                isCascadeDeleteEnabled,
                deleteContext
            );
        }

        public void removeOrphanBeforeUpdates(String entityName, Object child) {
            ReflectionUtils.invokeMethod(super.delegate, "removeOrphanBeforeUpdates",
                entityName,
                child
            );
        }

        /**
         * Looked up on the delegate by name and called with four arguments: the persister, the key,
         * the instance and the lock mode.
         */
        public Object loadFromSecondLevelCache(
                EntityPersister persister,
                EntityKey entityKey,
                Object instanceToLoad,
                LockMode lockMode) {
            return ReflectionUtils.invokeMethod(super.delegate, "loadFromSecondLevelCache",
                persister,
                entityKey,
                instanceToLoad,
                lockMode
            );
        }

        /**
         * Marks the session changed before the work runs, because arbitrary JDBC work may write
         * data the persistence context never sees; that keeps the redundant-flush check quiet for
         * such sessions.
         */
        @Override
        public void doWork(Work work) throws HibernateException {
            changed = true;
            super.doWork(work);
        }

        /**
         * Requests for this wrapper's own types return it; any other type is answered by the inner
         * session's unwrap, so callers can still reach Hibernate internals.
         */
        @Override
        public <T> T unwrap(Class<T> cls) {
            if (cls.isAssignableFrom(getClass())) {
                return cls.cast(this);
            }
            return delegate().unwrap(cls);
        }

        /**
         * Same reasoning as doWork: returning work may modify data too, so the session counts as
         * changed.
         */
        @Override
        public <T> T doReturningWork(ReturningWork<T> work) throws HibernateException {
            changed = true;
            return super.doReturningWork(work);
        }

        /**
         * Closes the inner session first, then runs the redundant-flush, session-duration and N+1
         * checks. The finally block runs even when closing or a check throws: it clears the
         * transaction context, which also runs the transactionless-connection check, and removes
         * this wrapper from the factory's map so later events for the inner session no longer
         * resolve to it.
         */
        @Override
        public void close() throws HibernateException {
            try {
                super.close();
                checkRedundantFlushSession();

                if(sessionStartNanos != 0) {
                    checkSessionTimeout();
                }

                // Skips the grouping work when no secondary fetch was recorded.
                if(!secondaryQueryEntityFetchingEvents.isEmpty()) {
                    checkNPlusOneQueries();
                }
            } finally {
                resetTransactionContext();
                if(sessionFactoryDecorator.sessionDecoratorMap != null) {
                    sessionFactoryDecorator.sessionDecoratorMap.remove(delegate);
                }
            }
        }

        /**
         * Every connection and statement callback, and the interceptor's begin and completion
         * callbacks, go through here, so whichever comes first after a reset starts a fresh
         * context with an empty connection list.
         */
        private TransactionContext getTransactionContext() {
            if(transactionContext == null) {
                transactionContext = new TransactionContext(this);
            }

            return transactionContext;
        }

        /**
         * The check must run before the field is cleared: checkTransactionlessSession reads the
         * connection list through getTransactionContext, and after clearing it would find a new,
         * empty context and count nothing.
         */
        private void resetTransactionContext() {
            checkTransactionlessSession();
            transactionContext = null;
        }

        private void checkEntity(
                Object entity,
                String entityStateTransitionMethodName) {
            checkEntity(entity, entityStateTransitionMethodName, null);
        }

        /**
         * With context or executor missing, nothing is checked. A null entityName makes
         * checkManagedEntity use contains(Object); otherwise contains(String, Object) is used.
         */
        private void checkEntity(
                Object entity,
                String entityStateTransitionMethodName,
                String entityName) {
            if(sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null) {
                sessionFactoryDecorator.executor.executeThrough(
                    new Action() {
                        @Override
                        public void execute() {
                            checkManagedEntity(
                                    entity,
                                    entityStateTransitionMethodName,
                                    entityName
                            );
                        }
                    }
                );
            }
        }

        /**
         * Sends a SessionEvent when the entity passed to merge is already managed by this session.
         */
        private void checkManagedEntity(
                Object entity,
                String entityStateTransitionMethodName,
                String entityName) {
            if(entityName == null ? contains(entity) : contains(entityName, entity)) {
                sessionFactoryDecorator.context.getConfig().getEventSender().send(
                    new SessionEvent()
                );
            }
        }

        /**
         * Called after each load. Compares the loaded entity with every managed entity of a
         * different class; when the two have different root entity names but identical property
         * spaces, two separate hierarchies map to the same tables and Session944616647Event is
         * sent. Example: two unrelated entities both mapped to table post have different roots and
         * property spaces [post] each, so loading one while the other is managed fires. An entity
         * with no entry in the persistence context is skipped.
         */
        private void checkManagedTableRow(Object entity) {
            PersistenceContext persistenceContext = getPersistenceContext();

            EntityEntry currentEntityEntry = persistenceContext.getEntry(entity);
            if(currentEntityEntry != null) {
                EntityPersister currentEntityPersister = currentEntityEntry.getPersister();

                String currentEntityRootName = currentEntityPersister.getEntityMetamodel()
                        .getRootName();
                Serializable[] currentTableNames = currentEntityPersister.getPropertySpaces();

                for (Map.Entry<Object, EntityEntry> safeEntityEntry : persistenceContext.reentrantSafeEntityEntries()) {
                    Object managedEntity = safeEntityEntry.getKey();
                    // True unless the two classes are identical, because each class being
                    // assignable from the other holds only for the same class; this skips the
                    // loaded entity itself and other instances of exactly its class, but still
                    // compares subclasses and superclasses.
                    if(!entity.getClass().isAssignableFrom(managedEntity.getClass()) ||
                        !managedEntity.getClass().isAssignableFrom(entity.getClass()) ) {
                        EntityEntry managedEntityEntry = safeEntityEntry.getValue();

                        String managedEntityRootName = managedEntityEntry
                                .getPersister()
                                .getEntityMetamodel()
                                .getRootName();

                        // Arrays.equals compares element by element and in order, so the same
                        // tables listed in a different order do not count as a match, and neither
                        // do hierarchies that share only some tables.
                        if(!currentEntityRootName.equals(managedEntityRootName) &&
                                Arrays.equals(
                                        currentTableNames,
                                        managedEntityEntry
                                                .getPersister()
                                                .getPropertySpaces()
                                )) {
                            // One event is sent per matching managed entity, so a loaded entity
                            // sharing tables with three managed instances of another hierarchy
                            // sends three.
                            if(sessionFactoryDecorator != null && sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null) {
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

        /**
         * Sends Entity8335353652Event when the snapshot set is empty, because hashCode or add
         * failed earlier, or no longer finds the entity after the state change. Returns true only
         * when the action ran and nothing was thrown inside it; if equals or hashCode throws
         * during contains, the error is logged and false keeps the pair out of the cache so the
         * class is checked again next time.
         */
        private boolean checkEntityEquality(
                Object entity,
                EntityStateTransitionMethod entityStateTransitionMethod,
                Set equalityCheckSet) {
            // AtomicBoolean is a mutable holder the anonymous Action can set; it starts false, so
            // a check that is skipped or that throws reports false.
            AtomicBoolean returnValue = new AtomicBoolean();

            if(sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null) {
                sessionFactoryDecorator.executor.executeThrough(
                    new Action() {
                        @Override
                        public void execute() {
                            try {
                                // contains() recomputes the hash now, so a hash that changed
                                // during persist or merge looks in the wrong bucket and misses
                                // even when equals would match.
                                if(equalityCheckSet.isEmpty() || !equalityCheckSet.contains(entity)) {
                                    sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                        new Entity8335353652Event()
                                    );
                                }
                                returnValue.set(true);
                            } catch (Throwable e) {
                                LogUtils.LOGGER.error(
                                    "The [{}] entity failed the equality check because a [{}] was thrown!",
                                    entity.getClass().getName(),
                                    e.getClass().getName()
                                );
                            }
                        }
                    }
                );
            }

            return returnValue.get();
        }

        /**
         * Compares the session's lifetime, from the end of construction to close, with the session
         * timeout property, resolved through resolveSessionProperties so the session's own
         * properties win; the default passed is 3000 ms and a value of zero or less turns the
         * check off. Example: a session open 3500 ms with the default sends a SessionEvent; one
         * open exactly 3000 ms does not, since the comparison is strict.
         */
        private void checkSessionTimeout() {
            if(sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null) {
                sessionFactoryDecorator.executor.executeThrough(
                        new Action() {
                            @Override
                            public void execute() {
                                Map<String, Object> properties = resolveSessionProperties();

                                long timeoutMillis = Config.Property.getValue(
                                        properties,
                                        "hypersistence.session.timeout_millis",
                                        TimeUnit.SECONDS.toMillis(3)
                                );

                                if(timeoutMillis > 0) {
                                    long sessionTimeNanos = System.nanoTime() - sessionStartNanos;
                                    // TimeUnit conversion truncates, so 3000.9 ms elapsed becomes
                                    // 3000 and does not exceed a 3000 ms limit.
                                    long sessionTimeMillis = TimeUnit.NANOSECONDS.toMillis(sessionTimeNanos);
                                    if(sessionTimeMillis > timeoutMillis ) {
                                        sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                                new SessionEvent()
                                        );
                                    }
                                }
                            }
                        }
                );
            }
        }

        /**
         * Counts connections acquired while no transaction was active and no completion was in
         * progress; two or more such acquisitions in one context send a SessionEvent, while a
         * single one passes. Example: two separate acquisitions made outside any transaction give
         * a count of 2 and fire; the same two inside a transaction give 0.
         */
        private void checkTransactionlessSession() {
            if(sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null) {
                sessionFactoryDecorator.executor.executeThrough(
                        new Action() {
                            @Override
                            public void execute() {
                                // Connections acquired during an active transaction or while
                                // completion was in progress were marked transactional at
                                // acquisition and are not counted.
                                int connectionAcquisitionCount = 0;

                                for (ConnectionContext connectionContext : getTransactionContext().getConnectionContexts()) {
                                    if(!connectionContext.isTransactional()) {
                                        connectionAcquisitionCount++;
                                    }
                                }

                                if(connectionAcquisitionCount > 1) {
                                    sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                            new SessionEvent()
                                    );
                                }
                            }
                        }
                );
            }
        }

        /**
         * Sends Session215454269Event when the session is not read-only by default, at least one
         * flush completed, at least one loaded entity was read-write, and nothing marked the
         * session as changed. All three flags accumulate over the whole session and are never
         * reset, so a single change anywhere in the session silences the check.
         */
        private void checkRedundantFlushSession() {
            if(sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null) {
                sessionFactoryDecorator.executor.executeThrough(
                        new Action() {
                            @Override
                            public void execute() {
                                if(
                                    !isDefaultReadOnly() &&
                                    flushed &&
                                    readWriteEntityLoaded &&
                                    !changed
                                ) {
                                    sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                        new Session215454269Event()
                                    );
                                }
                            }
                        }
                );
            }
        }

        /**
         * Only List results are measured; streams, scrollable results, Optionals and single
         * objects pass through unchecked, and an empty list is skipped before the property is even
         * read. A QueryEvent is sent when the list is larger than the max result size property and
         * that limit is positive; the default passed is 100. Example: 101 rows with the default
         * fire, 100 rows do not.
         */
        private void checkQueryResultSize(
                Object result,
                String queryString,
                Map<String, Object> queryProperties) {
            if (result instanceof List) {
                List resultList = (List) result;
                int currentResultSize = resultList.size();
                if (currentResultSize > 0) {
                    int maxResultSize = Config.Property.getValue(
                            queryProperties,
                            "hypersistence.query.max_result_size",
                            100
                    );

                    if (maxResultSize > 0 && currentResultSize > maxResultSize) {
                        sessionFactoryDecorator.context.getConfig().getEventSender().send(
                            new QueryEvent()
                        );
                    }
                }
            }
        }

        /**
         * Measures from queryStartNanos, which the query wrapper takes when it is created, not
         * when execution starts, so time spent setting parameters before execution counts too.
         * Every measured time is logged at info level with its limit before comparing. The default
         * limit is 250 ms and zero or less disables it. Example: created at 0 ms, executed at 200
         * ms, returning at 300 ms gives 300 > 250 and sends a QueryEvent.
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

            if(timeoutMillis > 0) {
                long queryTimeNanos = System.nanoTime() - queryStartNanos;
                long queryTimeMillis = TimeUnit.NANOSECONDS.toMillis(queryTimeNanos);
                LogUtils.LOGGER.info(
                        "Query ms : [{}], timeout ms : [{}]",
                        queryTimeMillis,
                        timeoutMillis
                );
                if(queryTimeMillis > timeoutMillis ) {
                    sessionFactoryDecorator.context.getConfig().getEventSender().send(
                            new QueryEvent()
                    );
                }
            }
        }

        /**
         * Groups the session's secondary fetch events by entity class, keeping first-seen order
         * through LinkedHashMap, and sends one NPlusOneQueryEntityFetchingEvent per class with
         * more than one fetch. Example: three fetches of one class and one of another send a
         * single event, for the first class; four fetches of four different classes send none.
         */
        private void checkNPlusOneQueries() {
            if(sessionFactoryDecorator.context != null && sessionFactoryDecorator.executor != null) {
                sessionFactoryDecorator.executor.executeThrough(
                        new Action() {
                            @Override
                            public void execute() {
                                Map<Class, List<SecondaryQueryEntityFetchingEvent>> eventsByEntityClassMap =
                                        new LinkedHashMap<>();

                                for(SecondaryQueryEntityFetchingEvent event : secondaryQueryEntityFetchingEvents) {
                                    Class entityClass = event.getEntityClass();

                                    List<SecondaryQueryEntityFetchingEvent> eventsByEntityClass =
                                            eventsByEntityClassMap.get(entityClass);

                                    if(eventsByEntityClass == null) {
                                        eventsByEntityClass = new ArrayList<>();
                                        eventsByEntityClassMap.put(entityClass, eventsByEntityClass);
                                    }

                                    eventsByEntityClass.add(event);
                                }

                                for(Map.Entry<Class, List<SecondaryQueryEntityFetchingEvent>> eventsByEntityClassMapEntry :
                                        eventsByEntityClassMap.entrySet()) {
                                    Class entityClass = eventsByEntityClassMapEntry.getKey();
                                    List<SecondaryQueryEntityFetchingEvent> eventsByEntityClass =
                                            eventsByEntityClassMapEntry.getValue();

                                    if(eventsByEntityClass.size() > 1) {
                                        sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                                new NPlusOneQueryEntityFetchingEvent()
                                        );
                                    }
                                }
                            }
                        }
                );
            }
        }

        /**
         * Layers query settings on top of the session properties. A comment that starts with the
         * property key prefix is parsed by Config.Property.Stringifier and its properties are put
         * in; then hints with that prefix are put in last, so a hint beats a comment key of the
         * same name, and both beat session, config and factory values. Comments and hints without
         * the prefix are ignored.
         */
        private Map<String, Object> resolveQueryProperties(
                String queryComment,
                Map<String, Object> queryHints) {
            Map<String, Object> queryProperties = resolveSessionProperties();

            if(queryComment != null && queryComment.startsWith("hypersistence.")) {
                queryProperties.putAll(
                        new Config.Property.Stringifier(queryComment).getProperties()
                );
            }

            if(queryHints != null) {
                for(Map.Entry<String, Object> queryHintEntry : queryHints.entrySet()) {
                    String key = queryHintEntry.getKey();
                    if(key.startsWith("hypersistence.")) {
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
            return resolveQueryProperties(queryComment, null);
        }

        /**
         * Builds a fresh mutable map on each call: factory properties first, then the context
         * config's properties, then the session's own, each putAll overriding keys from the layer
         * before. Because the result is a copy, callers can add query settings to it without
         * touching any source map.
         */
        private Map<String, Object> resolveSessionProperties() {
            Map<String, Object> properties = new HashMap(sessionFactoryDecorator.getProperties());

            if(sessionFactoryDecorator.context != null) {
                Map<String, Object> hypersistenceProperties =
                        sessionFactoryDecorator.context.getConfig().getProperties();

                if(hypersistenceProperties != null) {
                    properties.putAll(hypersistenceProperties);
                }
            }

            properties.putAll(delegate.getProperties());

            return properties;
        }

        /**
         * HQL and criteria queries arrive as SqmQueryImpl and get QueryDecorator; a
         * NativeQueryImpl arriving through this generic overload is handed to the native one.
         * Anything else is returned unwrapped and runs without checks.
         */
        private QueryImplementor decorate(QueryImplementor queryImplementor) {
            if(queryImplementor instanceof SqmQueryImpl) {
                SqmQueryImpl query = (SqmQueryImpl) queryImplementor;
                return new QueryDecorator(query, this);
            } else if(queryImplementor instanceof NativeQueryImpl) {
                return decorate((NativeQueryImplementor) queryImplementor);
            }
            return queryImplementor;
        }

        /**
         * Only NativeQueryImpl instances are wrapped; other native implementations are returned as
         * they are and run unchecked.
         */
        private NativeQueryImplementor decorate(NativeQueryImplementor queryImplementor) {
            if(queryImplementor instanceof NativeQueryImpl) {
                NativeQueryImpl query = (NativeQueryImpl) queryImplementor;
                return new NativeQueryDecorator(query, this);
            }
            return queryImplementor;
        }

        /**
         * Records the event for the N+1 check at close even without a context, then sends it right
         * away when context and executor exist; the N+1 check itself still needs both at close.
         */
        private void triggerSecondaryQueryEvent(
                SecondaryQueryEntityFetchingEvent event) {
            secondaryQueryEntityFetchingEvents.add(event);
            if(sessionFactoryDecorator.context != null) {
                if(sessionFactoryDecorator.executor != null) {
                    sessionFactoryDecorator.executor.executeThrough(
                        new Action() {
                            @Override
                            public void execute() {
                                sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                    event
                                );
                            }
                        }
                    );
                }
            }
        }

        /**
         * Only queues the fetch; no event exists until the post-load listener turns the queued
         * entry into one.
         */
        private void addSecondaryQueryEntityFetching(EntityInfo entityInfo) {
            secondaryQueryEntityFetches.add(entityInfo);
        }

        /**
         * getIdentifier throws for an entity the session does not manage; this variant turns any
         * such exception into null for callers that only want to probe.
         */
        Object getIdentifierOrNull(Object entity) {
            try {
                return getIdentifier(entity);
            } catch (Exception ignore) {
                return null;
            }
        }

        /**
         * Mutable slot that lets the Action in the factory's decorate() pass the newly built
         * wrapper back out of the anonymous class.
         */
        static final class Holder {

            private SessionDecorator sessionDecorator;
        }

        /**
         * Session event listener added to the inner session. It forwards JDBC connection and
         * statement callbacks to the current TransactionContext, times each flush, and resets the
         * transaction context after each transaction when connections are released after
         * transactions.
         */
        private final static class SessionListenerDecorator extends BaseSessionEventListener {

            private final SessionDecorator sessionDecorator;

            private long flushStartNanos;

            /**
             * Read once at construction from the factory options; decides whether
             * transactionCompletion resets the transaction context.
             */
            private final PhysicalConnectionHandlingMode physicalConnectionHandlingMode;

            private SessionListenerDecorator(SessionDecorator sessionDecorator) {
                this.sessionDecorator = sessionDecorator;
                physicalConnectionHandlingMode = sessionDecorator
                        .getFactory()
                        .getSessionFactoryOptions()
                        .getPhysicalConnectionHandlingMode();
            }

            /**
             * Each acquisition appends a ConnectionContext, so the context keeps one record per
             * acquired connection in acquisition order.
             */
            public void jdbcConnectionAcquisitionEnd() {
				sessionDecorator.getTransactionContext().acquireConnection();
            }

            /**
             * The release is applied to the most recently acquired connection record.
             */
            public void jdbcConnectionReleaseEnd() {
				sessionDecorator.getTransactionContext().releaseConnection();
            }

            /**
             * Counts statements on the most recent connection record; releaseConnection treats a
             * zero count as a connection that ran nothing.
             */
            public void jdbcPrepareStatementEnd() {
                sessionDecorator.getTransactionContext().prepareStatement();
            }

            /**
             * Start timestamp read by flushEnd to compute the flush duration.
             */
            public void flushStart() {
                flushStartNanos = System.nanoTime();
            }

            /**
             * Sends a SessionEvent when the flush took longer than the flush timeout property,
             * default 1000 ms, checked only when the limit is positive. Example: a 1200 ms flush
             * with the default fires; a 1000 ms flush does not, since the comparison is strict and
             * milliseconds are truncated.
             */
            public void flushEnd(int numberOfEntities, int numberOfCollections) {
                if(sessionDecorator.sessionFactoryDecorator.context != null && sessionDecorator.sessionFactoryDecorator.executor != null) {
                    sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
                            new Action() {
                                @Override
                                public void execute() {
                                    Map<String, Object> properties = sessionDecorator.resolveSessionProperties();
                                    long flushTimeoutMillis = Config.Property.getValue(
                                            properties,
                                            "hypersistence.session.flush_timeout_millis",
                                            TimeUnit.SECONDS.toMillis(1)
                                    );
                                    if(flushTimeoutMillis > 0) {
                                        long currentFlushTimeNanos = System.nanoTime() - flushStartNanos;
                                        long currentFlushTimeMillis =
                                                TimeUnit.NANOSECONDS.toMillis(currentFlushTimeNanos);
                                        if(currentFlushTimeMillis > flushTimeoutMillis ) {
                                            sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                                    new SessionEvent()
                                            );
                                        }
                                    }
                                }
                            }
                    );
                    // Set after the timing check regardless of how long the flush took, but only
                    // inside the context-and-executor branch, so without a context the
                    // redundant-flush check never sees a flush.
                    sessionDecorator.flushed = true;
                }
            }

            /**
             * With AFTER_TRANSACTION release, connections belong to one transaction, so the
             * context is checked and cleared here; under other release modes it lives until
             * close() clears it.
             */
            @Override
            public void transactionCompletion(boolean successful) {
                super.transactionCompletion(successful);
                if(physicalConnectionHandlingMode.getReleaseMode() == ConnectionReleaseMode.AFTER_TRANSACTION) {
                    sessionDecorator.resetTransactionContext();
                }
            }
        }

        /**
         * Wraps an SQM query so every execution method runs checkBeforeQuery, then the delegate,
         * then checkAfterQuery with the result; executeUpdate instead marks the session changed.
         * The base class supplies all the plain forwarding.
         */
        public final static class QueryDecorator extends QueryImplementorDecorator implements Query {

            /**
             * Taken when the wrapper is built, right after the query is created; checkQueryTimeout
             * measures from here.
             */
            private final long queryStartNanos = System.nanoTime();

            QueryDecorator(
                    SqmQueryImpl delegate,
                    SessionDecorator sessionDecorator) {
                super((QueryImplementor) delegate, sessionDecorator);
            }

            /**
             * If the delegate throws, checkAfterQuery is not reached, so failed executions are
             * neither size- nor time-checked.
             */
            @Override
            public List list() {
                checkBeforeQuery();
                List results = delegate.list();
                checkAfterQuery(results);
                return results;
            }

            @Override
            public List getResultList() {
                checkBeforeQuery();
                List results = delegate.getResultList();
                checkAfterQuery(results);
                return results;
            }

            /**
             * The stream is handed back before the caller reads rows, so the size check ignores it
             * and the timeout covers only the time until this call returns.
             */
            @Override
            public Stream getResultStream() {
                checkBeforeQuery();
                Stream result = delegate.getResultStream();
                checkAfterQuery(result);
                return result;
            }

            /**
             * Scrollable results are not lists either; only the time until scroll returns is
             * measured.
             */
            @Override
            public ScrollableResultsImplementor scroll() {
                checkBeforeQuery();
                ScrollableResultsImplementor result = delegate.scroll();
                checkAfterQuery(result);
                return result;
            }

            @Override
            public ScrollableResultsImplementor scroll(ScrollMode scrollMode) {
                checkBeforeQuery();
                ScrollableResultsImplementor result = delegate.scroll(scrollMode);
                checkAfterQuery(result);
                return result;
            }

            @Override
            public Stream stream() {
                checkBeforeQuery();
                Stream result = delegate.stream();
                checkAfterQuery(result);
                return result;
            }

            /**
             * A single object is not a List, so only the timeout check applies to it.
             */
            @Override
            public Object getSingleResult() {
                checkBeforeQuery();
                Object result = delegate.getSingleResult();
                checkAfterQuery(result);
                return result;
            }

            /**
             * An Optional is not a List, so here too only the timeout check applies.
             */
            @Override
            public Optional uniqueResultOptional() {
                checkBeforeQuery();
                Optional result = delegate.uniqueResultOptional();
                checkAfterQuery(result);
                return result;
            }

            @Override
            public Object uniqueResult() {
                checkBeforeQuery();
                Object result = delegate.uniqueResult();
                checkAfterQuery(result);
                return result;
            }

            /**
             * Bulk statements mark the session changed so the redundant-flush check stays quiet;
             * no before or after checks run for them.
             */
            @Override
            public int executeUpdate() {
                sessionDecorator.changed = true;
                return super.executeUpdate();
            }

            /**
             * Runs the pagination ordering check and the distinct-entity check inside the
             * executor, before the delegate executes.
             */
            private void checkBeforeQuery() {
                if(sessionDecorator.sessionFactoryDecorator.context != null && sessionDecorator.sessionFactoryDecorator.executor != null) {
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
             * Resolves query properties separately for each check, from the query comment and the
             * hints merged by getHints.
             */
            private void checkAfterQuery(Object result) {
                if(sessionDecorator.sessionFactoryDecorator.context != null && sessionDecorator.sessionFactoryDecorator.executor != null) {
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
             * Sends a QueryEvent when first-row or max-rows is set but the select has no ORDER BY;
             * without either limit, or for a non-select statement, nothing is checked. A max of
             * exactly 1 on a query filtering by the entity id, a full composite id or a full
             * natural id is exempt. Example: setMaxResults(10) with no ORDER BY fires;
             * setMaxResults(1) with where p.id = :id does not.
             */
            private void checkOrderByClause() {
                QueryOptions rowSelection = delegate.getQueryOptions();
                if(
                    rowSelection == null ||
                    (rowSelection.getFirstRow() == null && rowSelection.getMaxRows() == null)
                ) {
                    return;
                }
                if(delegate instanceof SqmQueryImpl) {
                    SqmQueryImpl querySqm = (SqmQueryImpl) delegate;
                    SqmStatement sqmStatement = querySqm.getSqmStatement();
                    if (sqmStatement instanceof SqmSelectStatement) {
                        SqmSelectStatement sqmSelectStatement = (SqmSelectStatement) sqmStatement;
                        SqmOrderByClause sqmOrderByClause = sqmSelectStatement.getQuerySpec().getOrderByClause();

                        // Only max-rows equal to 1 is exempt; max-rows of 2, or a first-row value
                        // alone, still requires ORDER BY even when filtering by id.
                        if(
                                rowSelection.getMaxRows() != null && rowSelection.getMaxRows().equals(1) &&
                                isQueryFilteringByEntityId(sqmSelectStatement)
                        ) {
                            return;
                        }
                        // getOrderByClause gives null when the select has no ORDER BY.
                        if (sqmOrderByClause == null) {
                            sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                    new QueryEvent()
                            );
                        }
                    }
                }
            }

            /**
             * Treats a query as a single-row lookup only with exactly one root and a WHERE clause.
             * It collects every comparison reachable through junctions and reads the left side
             * when it is a simple path. A simple id on a non-composite entity answers true at
             * once; composite-id and natural-id attributes are collected and match only when the
             * names equal the full set. Any exception is logged and gives false, so the ORDER BY
             * check still applies.
             */
            private boolean isQueryFilteringByEntityId(SqmSelectStatement sqmSelectStatement) {
                try {
                    List<SqmRoot<?>> sqmRoots = sqmSelectStatement.getQuerySpec().getFromClause().getRoots();
                    SqmWhereClause sqmWhereClause = sqmSelectStatement.getQuerySpec().getWhereClause();
                    // A FROM clause with two roots, such as two entities listed side by side, is
                    // never treated as an id lookup.
                    if(sqmWhereClause != null && sqmRoots.size() == 1) {
                        SqmRoot sqmRoot = sqmRoots.get(0);

                        EntityDomainType entityDomainType = sqmRoot.getManagedType();

                        if(entityDomainType instanceof EntityTypeImpl) {
                            EntityTypeImpl entityType = (EntityTypeImpl) entityDomainType;

                            EntityIdentifierInfo entityIdentifierInfo =
                                    sessionDecorator.sessionFactoryDecorator.resolveEntityIdentifierInfo(entityType);

                            // TreeSet keeps names sorted, so the final equality against the
                            // identifier info does not depend on the order of conditions in the
                            // WHERE clause, and a repeated condition counts once.
                            SortedSet<String> matchedCompositeIdPersistentAttributes = new TreeSet<>();
                            SortedSet<String> matchedNaturalIdPersistentAttributes = new TreeSet<>();

                            List<SqmComparisonPredicate> sqmComparisonPredicates =
                                    findSqmComparisonPredicates(sqmWhereClause);

                            for(SqmComparisonPredicate sqmComparisonPredicate : sqmComparisonPredicates) {
                                SqmExpression sqmExpression = sqmComparisonPredicate.getLeftHandExpression();
                                if(sqmExpression instanceof SqmBasicValuedSimplePath) {
                                    SqmBasicValuedSimplePath sqmBasicValuedSimplePath =
                                            (SqmBasicValuedSimplePath) sqmExpression;

                                    String entityAttributeName = sqmBasicValuedSimplePath
                                            .getReferencedPathSource()
                                            .getPathName();

                                    // When findAttribute returns null, the name is looked up among
                                    // the identifier's sub-paths, which is where embedded id
                                    // fields are found; any exception there is ignored and leaves
                                    // attribute null, so that comparison is skipped.
                                    Object attribute =
                                            sqmRoot.getManagedType().findAttribute(entityAttributeName);

                                    if(attribute == null) {
                                        try {
                                            PathSource idAttribute = sqmRoot.getManagedType()
                                                    .getIdentifierDescriptor()
                                                    .findSubPathSource(entityAttributeName);
                                            if(idAttribute instanceof Attribute) {
                                                attribute = (Attribute) idAttribute;
                                            }
                                        } catch (Exception ignored) {

                                        }
                                    }

                                    if(attribute instanceof SingularAttributeImpl) {
                                        SingularAttributeImpl singularAttribute = (SingularAttributeImpl) attribute;

                                        // For a composite id, isId alone does not prove a
                                        // single-row match, so the name falls through to the
                                        // component and natural-id checks.
                                        if(singularAttribute.isId() && !entityIdentifierInfo.isCompositeId()) {
                                            return true;
                                        }
                                        else if(entityIdentifierInfo.containsCompositeIdAttribute(entityAttributeName)) {
                                            matchedCompositeIdPersistentAttributes.add(entityAttributeName);
                                        } else if(entityIdentifierInfo.containsNaturalIdAttribute(entityAttributeName)) {
                                            matchedNaturalIdPersistentAttributes.add(entityAttributeName);
                                        }
                                    }
                                }
                            }
                            // Evaluated after all comparisons are seen. Example: with an embedded
                            // id of fields a and b, where a = 1 and b = 2 collects {a, b}, equal
                            // to the id set, and returns true; where a = 1 alone collects {a} and
                            // does not match.
                            if(
                                    !matchedCompositeIdPersistentAttributes.isEmpty() &&
                                    entityIdentifierInfo.matchesCompositeIdAttributes(
                                        matchedCompositeIdPersistentAttributes
                                    )
                            ) {
                                return true;
                            }
                            else if(
                                    !matchedNaturalIdPersistentAttributes.isEmpty() &&
                                    entityIdentifierInfo.matchesNaturalIdAttributes(
                                        matchedNaturalIdPersistentAttributes
                                    )
                            ) {
                                return true;
                            }
                        }
                    }

                    return false;
                } catch (Exception e) {
                    LogUtils.LOGGER.warn(
                        "The query could not be parsed, and, for this reason, some runtime checks will be disabled."
                    );
                    return false;
                }
            }

            /**
             * Returns an empty list for a null WHERE clause; otherwise the recursive walk below
             * fills it.
             */
            private List<SqmComparisonPredicate> findSqmComparisonPredicates(
                    SqmWhereClause sqmWhereClause) {
                List<SqmComparisonPredicate> sqmComparisonPredicates = new ArrayList<>();
                if(sqmWhereClause != null) {
                    addSqmComparisonPredicates(
                            sqmWhereClause.getPredicate(),
                            sqmComparisonPredicates
                    );
                }
                return sqmComparisonPredicates;
            }

            /**
             * Depth-first walk: comparisons are collected, junctions are descended into with each
             * child visited in turn, and any other predicate type is skipped without being
             * examined.
             */
            private void addSqmComparisonPredicates(
                    SqmPredicate sqmPredicate,
                    List<SqmComparisonPredicate> sqmComparisonPredicates) {
                if(sqmPredicate instanceof SqmComparisonPredicate) {
                    sqmComparisonPredicates.add((SqmComparisonPredicate) sqmPredicate);
                } else if(sqmPredicate instanceof SqmJunctionPredicate) {
                    SqmJunctionPredicate sqmJunctionPredicate = (SqmJunctionPredicate) sqmPredicate;
                    for(SqmPredicate junctionPredicate : sqmJunctionPredicate.getPredicates()) {
                        addSqmComparisonPredicates(junctionPredicate, sqmComparisonPredicates);
                    }
                }
            }

            /**
             * Sends a QueryEvent for a DISTINCT select whose result is an entity type. The type
             * comes from the query's result type, or, when that is null and there is exactly one
             * selection item, from that item's Java type, and it counts only if the JPA metamodel
             * knows it as an entity. Example: select distinct p from Post p with Post mapped
             * fires; select distinct p.title from Post p does not.
             */
            private void checkDistinct() {
                if(delegate instanceof SqmQueryImpl) {
                    SqmQueryImpl querySqm = (SqmQueryImpl) delegate;
                    SqmStatement sqmStatement = querySqm.getSqmStatement();
                    if (sqmStatement instanceof SqmSelectStatement) {
                        SqmSelectStatement sqmSelectStatement = (SqmSelectStatement) sqmStatement;
                        SqmSelectClause sqmSelectClause = sqmSelectStatement.getQuerySpec().getSelectClause();
                        if (sqmSelectClause.isDistinct()) {
                            Class resultType = querySqm.getResultType();
                            if (resultType == null) {
                                List<SqmSelectableNode<?>> projectionList = sqmSelectClause.getSelectionItems();
                                if(projectionList.size() == 1) {
                                    resultType = projectionList.get(0).getJavaType();
                                }
                            }
                            // getSession() returns the session wrapper, whose getFactory returns
                            // the decorated factory, so the metamodel lookup uses this factory's
                            // JPA metamodel.
                            if (resultType != null && getSession().getFactory().getJpaMetamodel().findEntityType(resultType) != null) {
                                sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                        new QueryEvent()
                                );
                            }
                        }
                    }
                }
            }
        }

        /**
         * Native counterpart of QueryDecorator: before each execution it checks pagination without
         * ORDER BY by text search and whether the flush mode flushes before the SQL runs;
         * executeUpdate also checks query-cache settings. After execution the same size and
         * timeout checks run as for SQM queries.
         */
        public final static class NativeQueryDecorator extends NativeQueryImplementorDecorator
                implements NativeQueryImplementor {

            /**
             * Taken when the wrapper is built, right after the native query is created;
             * checkQueryTimeout measures from here.
             */
            private final long queryStartNanos = System.nanoTime();

            NativeQueryDecorator(
                    NativeQueryImpl delegate,
                    SessionDecorator sessionDecorator) {
                super(delegate, sessionDecorator);
            }

            /**
             * Same before, delegate, after sequence as the SQM wrapper, with the native
             * before-checks; a delegate exception skips the after-checks.
             */
            @Override
            public List list() {
                checkBeforeQuery();
                List results = delegate.list();
                checkAfterQuery(results);
                return results;
            }

            @Override
            public List getResultList() {
                checkBeforeQuery();
                List results = delegate.getResultList();
                checkAfterQuery(results);
                return results;
            }

            @Override
            public Stream getResultStream() {
                checkBeforeQuery();
                Stream result = delegate.getResultStream();
                checkAfterQuery(result);
                return result;
            }

            @Override
            public ScrollableResultsImplementor scroll() {
                checkBeforeQuery();
                ScrollableResultsImplementor result = delegate.scroll();
                checkAfterQuery(result);
                return result;
            }

            @Override
            public ScrollableResultsImplementor scroll(ScrollMode scrollMode) {
                checkBeforeQuery();
                ScrollableResultsImplementor result = delegate.scroll(scrollMode);
                checkAfterQuery(result);
                return result;
            }

            @Override
            public Stream stream() {
                checkBeforeQuery();
                Stream result = delegate.stream();
                checkAfterQuery(result);
                return result;
            }

            @Override
            public Object getSingleResult() {
                checkBeforeQuery();
                Object result = delegate.getSingleResult();
                checkAfterQuery(result);
                return result;
            }

            @Override
            public Optional uniqueResultOptional() {
                checkBeforeQuery();
                Optional result = delegate.uniqueResultOptional();
                checkAfterQuery(result);
                return result;
            }

            @Override
            public Object uniqueResult() {
                checkBeforeQuery();
                Object result = delegate.uniqueResult();
                checkAfterQuery(result);
                return result;
            }

            /**
             * The query-cache check runs first, then the session is marked changed, then the
             * update runs through the base class, which forwards to the delegate.
             */
            @Override
            public int executeUpdate() {
                checkBeforeExecuteUpdate();
                sessionDecorator.changed = true;
                return super.executeUpdate();
            }

            /**
             * Runs the text-based ORDER BY check and the flush-mode check inside the executor,
             * before the delegate executes.
             */
            private void checkBeforeQuery() {
                if(
                    sessionDecorator.sessionFactoryDecorator.context != null &&
                    sessionDecorator.sessionFactoryDecorator.executor != null
                ) {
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
             * Same size and timeout checks as for SQM queries, with properties resolved from the
             * native query's comment and hints.
             */
            private void checkAfterQuery(Object result) {
                if(
                    sessionDecorator.sessionFactoryDecorator.context != null &&
                    sessionDecorator.sessionFactoryDecorator.executor != null
                ) {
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
             * Sends a QueryEvent when the query cache is enabled and the native statement declares
             * no synchronized query spaces, that is when getSynchronizedQuerySpaces is null or
             * empty; adding a synchronized space, entity name or entity class before executing
             * avoids it.
             */
            private void checkBeforeExecuteUpdate() {
                if(
                    sessionDecorator.sessionFactoryDecorator.context != null &&
                    sessionDecorator.sessionFactoryDecorator.executor != null
                ) {
                    sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
                            new Action() {
                                @Override
                                public void execute() {
                                    if(sessionDecorator.sessionFactoryDecorator.getSessionFactoryOptions().isQueryCacheEnabled() &&
                                       CollectionUtils.isNullOrEmpty(getSynchronizedQuerySpaces())) {
                                        getQueryString();
                                        sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                                new QueryEvent()
                                        );
                                    }
                                }
                            }
                    );
                }
            }

            /**
             * Plain text test on the SQL: it lower-cases the string and looks for order by with
             * one space, so words split by two spaces or a newline are not found, while the words
             * inside a comment or string literal do count. It fires only when first-row or
             * max-rows is set. Example: select * from post with setMaxResults(5) and no order by
             * sends a QueryEvent.
             */
            private void checkOrderByClause() {
                String queryString = getQueryString();
                QueryOptions rowSelection = delegate.getQueryOptions();
                if(
                        !queryString.toLowerCase().contains("order by") &&
                        rowSelection != null && (rowSelection.getFirstRow() != null || rowSelection.getMaxRows() != null)
                ) {
                    sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                            new QueryEvent()
                    );
                }
            }

            /**
             * Sends a SessionEvent unless the effective flush mode is MANUAL or one that flushes
             * before a native query runs: ALWAYS, or AUTO when the factory was bootstrapped
             * through JPA. So COMMIT, and AUTO under native bootstrap, both report.
             */
            private void checkSessionFlush() {
                FlushMode flushMode = resolveFlushMode();
                if (flushMode != FlushMode.MANUAL && !isFlushingPersistenceContext(flushMode)) {
                    sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                            new SessionEvent()
                    );
                }
            }

            /**
             * AUTO counts as flushing only when the session factory options say the factory was
             * bootstrapped through JPA; ALWAYS counts in every case.
             */
            private boolean isFlushingPersistenceContext(FlushMode flushMode) {
                return flushMode == FlushMode.ALWAYS ||
                        flushMode == FlushMode.AUTO &&
                                getSession().getFactory().getSessionFactoryOptions().isJpaBootstrap();
            }

            /**
             * The query's own flush mode wins; when it is null the session's mode is used, and a
             * null from both reaches checkSessionFlush as null, which it reports.
             */
            private FlushMode resolveFlushMode() {
                FlushMode flushMode = getHibernateFlushMode();
                if (flushMode == null) {
                    flushMode = getSession().getHibernateFlushMode();
                }
                return flushMode;
            }
        }

        /**
         * Forwarding wrapper for QueryImplementor. Setters forward and return this so a chained
         * call stays on the wrapper, and execution methods forward without checks; QueryDecorator
         * overrides the execution methods to add them.
         */
        public static class QueryImplementorDecorator implements QueryImplementor {

            /**
             * Subclasses call it directly inside their overrides so the delegate executes without
             * running the wrapper's methods again.
             */
            protected final QueryImplementor delegate;

            final SessionDecorator sessionDecorator;

            /**
             * Copies of hints whose name starts with the property key prefix; they are also
             * forwarded, and getHints merges them back so resolveQueryProperties sees them
             * whatever the delegate does with unknown hints.
             */
            protected final Map<String, Object> customQueryHints = new HashMap<>();

            QueryImplementorDecorator(
                QueryImplementor delegate,
                SessionDecorator sessionDecorator) {
                this.delegate = delegate;
                this.sessionDecorator = sessionDecorator;
            }

            /**
             * Returns the session wrapper rather than the delegate's session, so code reaching the
             * session through the query stays on the wrapped path.
             */
            @Override
            public SharedSessionContractImplementor getSession() {
                return sessionDecorator;
            }

            /**
             * Execution methods here forward without checks; QueryDecorator overrides each of them
             * to add the checks, calling delegate directly.
             */
            @Override
            public Optional uniqueResultOptional() {
                return delegate.uniqueResultOptional();
            }

            @Override
            public Stream stream() {
                return delegate.stream();
            }

            /**
             * Setters from here on share one shape: forward to the delegate, then return this so
             * the caller keeps the wrapper in the chain.
             */
            @Override
            public QueryImplementor applyGraph(
                    RootGraph rootGraph,
                    GraphSemantic graphSemantic) {
                delegate.applyGraph(rootGraph, graphSemantic);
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
                return delegate.scroll(scrollMode);
            }

            @Override
            public QueryImplementor setTupleTransformer(TupleTransformer tupleTransformer) {
                delegate.setTupleTransformer(tupleTransformer);
                return this;
            }

            @Override
            public QueryImplementor setResultListTransformer(ResultListTransformer resultListTransformer) {
                delegate.setResultListTransformer(resultListTransformer);
                return this;
            }

            @Override
            public QueryImplementor setParameter(
                    String parameterName,
                    Instant instant,
                    TemporalType temporalType) {
                delegate.setParameter(parameterName, instant, temporalType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(String parameterName, Object value, Class javaType) {
                delegate.setParameter(parameterName, value, javaType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(String parameterName, Object value, Type type) {
                delegate.setParameter(parameterName, value, type);
                return this;
            }

            @Override
            public QueryImplementor setParameter(int position, Object value, Class javaType) {
                delegate.setParameter(position, value, javaType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(int position, Object value, Type type) {
                delegate.setParameter(position, value, type);
                return this;
            }

            @Override
            public QueryImplementor setParameter(int position, Instant instant, TemporalType temporalType) {
                delegate.setParameter(position, instant, temporalType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(QueryParameter queryParameter, Object value, Class javaType) {
                delegate.setParameter(queryParameter, value, javaType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(QueryParameter queryParameter, Object value, Type type) {
                delegate.setParameter(queryParameter, value, type);
                return this;
            }

            @Override
            public QueryImplementor setParameter(String parameterName, Object value) {
                delegate.setParameter(parameterName, value);
                return this;
            }

            @Override
            public QueryImplementor setParameter(
                    String parameterName,
                    Calendar calendar,
                    TemporalType temporalType) {
                delegate.setParameter(parameterName, calendar, temporalType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(
                    String parameterName,
                    Date date,
                    TemporalType temporalType) {
                delegate.setParameter(parameterName, date, temporalType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(int position, Object value) {
                delegate.setParameter(position, value);
                return this;
            }

            @Override
            public QueryImplementor setParameter(int position, Date date, TemporalType temporalType) {
                delegate.setParameter(position, date, temporalType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(int position, Calendar calendar, TemporalType temporalType) {
                delegate.setParameter(position, calendar, temporalType);
                return this;
            }

            /**
             * Cast to Query to select the Query overload of setParameter for a QueryParameter and
             * value.
             */
            @Override
            public QueryImplementor setParameter(QueryParameter queryParameter, Object value) {
                ((Query) delegate).setParameter(queryParameter, value);
                return this;
            }

            @Override
            public QueryImplementor setParameter(Parameter parameter, Date date, TemporalType temporalType) {
                delegate.setParameter(parameter, date, temporalType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(Parameter parameter, Calendar calendar, TemporalType temporalType) {
                delegate.setParameter(parameter, calendar, temporalType);
                return this;
            }

            @Override
            public QueryImplementor setParameter(Parameter parameter, Object value) {
                delegate.setParameter(parameter, value);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(
                    String parameterName,
                    Collection values,
                    Class javaType) {
                delegate.setParameterList(parameterName, values, javaType);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(String parameterName, Collection values, Type type) {
                delegate.setParameterList(parameterName, values, type);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(String parameterName, Object[] values, Class javaType) {
                delegate.setParameterList(parameterName, values, javaType);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(String parameterName, Object[] values, Type type) {
                delegate.setParameterList(parameterName, values, type);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(int position, Collection values, Class javaType) {
                delegate.setParameterList(position, values, javaType);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(int position, Collection values, Type type) {
                delegate.setParameterList(position, values, type);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(int position, Object[] values, Class javaType) {
                delegate.setParameterList(position, values, javaType);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(int position, Object[] values, Type type) {
                delegate.setParameterList(position, values, type);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(
                    QueryParameter queryParameter,
                    Collection values,
                    Class javaType) {
                delegate.setParameterList(queryParameter, values, javaType);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(
                    QueryParameter queryParameter,
                    Collection values,
                    Type type) {
                delegate.setParameterList(queryParameter, values, type);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(QueryParameter queryParameter, Object[] values) {
                delegate.setParameterList(queryParameter, values);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(QueryParameter queryParameter, Object[] values, Class javaType) {
                delegate.setParameterList(queryParameter, values, javaType);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(QueryParameter queryParameter, Object[] values, Type type) {
                delegate.setParameterList(queryParameter, values, type);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(String parameterName, Collection values) {
                delegate.setParameterList(parameterName, values);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(String parameterName, Object[] values) {
                delegate.setParameterList(parameterName, values);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(int position, Object[] values) {
                delegate.setParameterList(position, values);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(int position, Collection values) {
                delegate.setParameterList(position, values);
                return this;
            }

            @Override
            public QueryImplementor setParameterList(QueryParameter queryParameter, Collection values) {
                delegate.setParameterList(queryParameter, values);
                return this;
            }

            /**
             * QueryDecorator does not override this method, so execution through it carries no
             * before or after checks.
             */
            @Override
            public Object getSingleResultOrNull() {
                return delegate.getSingleResultOrNull();
            }

            /**
             * The declared return type is SelectionQuery, but the object returned is still this
             * wrapper.
             */
            @Override
            public SelectionQuery setHibernateLockMode(LockMode lockMode) {
                delegate.setHibernateLockMode(lockMode);
                return this;
            }

            @Override
            public SelectionQuery setLockScope(Locking.Scope lockScope) {
                delegate.setLockScope(lockScope);
                return this;
            }

            @Override
            public SelectionQuery setFollowOnLocking(boolean followOnLocking) {
                delegate.setFollowOnLocking(followOnLocking);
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

            /**
             * QueryDecorator overrides this to mark the session changed before reaching it through
             * super.
             */
            @Override
            public int executeUpdate() {
                return delegate.executeUpdate();
            }

            @Override
            public Query setMaxResults(int maxResults) {
                delegate.setMaxResults(maxResults);
                return this;
            }

            @Override
            public int getMaxResults() {
                return delegate.getMaxResults();
            }

            @Override
            public Query setFirstResult(int firstResult) {
                delegate.setFirstResult(firstResult);
                return this;
            }

            @Override
            public int getFirstResult() {
                return delegate.getFirstResult();
            }

            /**
             * Every hint is forwarded; those whose name starts with the property key prefix are
             * also kept locally, a later value for the same name replacing the earlier one.
             */
            @Override
            public Query setHint(String hintName, Object value) {
                delegate.setHint(hintName, value);
                if(hintName.startsWith("hypersistence.")) {
                    customQueryHints.put(hintName, value);
                }
                return this;
            }

            /**
             * When the delegate returns a map, the kept hints are put into that map itself and it
             * is returned; with no map, the kept hints are returned if any exist, otherwise null,
             * which resolveQueryProperties treats as no hints.
             */
            @Override
            public Map<String, Object> getHints() {
                Map<String, Object> hints = delegate.getHints();
                if(hints != null) {
                    hints.putAll(customQueryHints);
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
                return delegate.getParameter(name);
            }

            @Override
            public Parameter<?> getParameter(int position) {
                return delegate.getParameter(position);
            }

            @Override
            public boolean isBound(Parameter<?> param) {
                return delegate.isBound(param);
            }

            @Override
            public Object getParameterValue(String name) {
                return delegate.getParameterValue(name);
            }

            @Override
            public Object getParameterValue(int position) {
                return delegate.getParameterValue(position);
            }

            @Override
            public Object getParameterValue(Parameter param) {
                return delegate.getParameterValue(param);
            }

            @Override
            public Parameter getParameter(int position, Class type) {
                return delegate.getParameter(position, type);
            }

            @Override
            public Parameter getParameter(String name, Class type) {
                return delegate.getParameter(name, type);
            }

            @Override
            public Query setFlushMode(FlushModeType flushModeType) {
                delegate.setFlushMode(flushModeType);
                return this;
            }

            @Override
            public FlushModeType getFlushMode() {
                return delegate.getFlushMode();
            }

            @Override
            public Query setLockMode(LockModeType lockModeType) {
                delegate.setLockMode(lockModeType);
                return this;
            }

            @Override
            public LockModeType getLockMode() {
                return delegate.getLockMode();
            }

            /**
             * Requests for a type this wrapper is, or implements, return it; any other type goes
             * to the delegate's unwrap.
             */
            @Override
            public Object unwrap(Class cls) {
                if (cls.isAssignableFrom(getClass())) {
                    return cls.cast(this);
                }
                return delegate.unwrap(cls);
            }

            @Override
            public Query setReadOnly(boolean readOnly) {
                delegate.setReadOnly(readOnly);
                return this;
            }

            @Override
            public Query setHibernateFlushMode(FlushMode flushMode) {
                delegate.setHibernateFlushMode(flushMode);
                return this;
            }

            @Override
            public Query setCacheMode(CacheMode cacheMode) {
                delegate.setCacheMode(cacheMode);
                return this;
            }

            @Override
            public boolean isCacheable() {
                return delegate.isCacheable();
            }

            @Override
            public Query setCacheable(boolean cacheable) {
                delegate.setCacheable(cacheable);
                return this;
            }

            @Override
            public Query setCacheRegion(String cacheRegion) {
                delegate.setCacheRegion(cacheRegion);
                return this;
            }

            @Override
            public Integer getTimeout() {
                return delegate.getTimeout();
            }

            @Override
            public Query setTimeout(int timeout) {
                delegate.setTimeout(timeout);
                return this;
            }

            @Override
            public Query setFetchSize(int fetchSize) {
                delegate.setFetchSize(fetchSize);
                return this;
            }

            @Override
            public boolean isReadOnly() {
                return delegate.isReadOnly();
            }

            @Override
            public Query setLockOptions(LockOptions lockOptions) {
                delegate.setLockOptions(lockOptions);
                return this;
            }

            @Override
            public Query setLockMode(String alias, LockMode lockMode) {
                delegate.setLockMode(alias, lockMode);
                return this;
            }

            public SelectionQuery setFollowOnStrategy(Locking.FollowOn followOnStrategy) {
                return null;
            }

            @Override
            public Query setComment(String comment) {
                delegate.setComment(comment);
                return this;
            }

            @Override
            public Query addQueryHint(String hint) {
                delegate.addQueryHint(hint);
                return this;
            }

            @Override
            public QueryImplementor setProperties(Object bean) {
                delegate.setProperties(bean);
                return this;
            }

            @Override
            public QueryImplementor setProperties(Map bean) {
                delegate.setProperties(bean);
                return this;
            }

            @Override
            public QueryImplementor setResultTransformer(ResultTransformer transformer) {
                delegate.setResultTransformer(transformer);
                return this;
            }

            @Override
            public Query applyFetchGraph(RootGraph graph) {
                delegate.applyFetchGraph(graph);
                return this;
            }

            @Override
            public Query applyLoadGraph(RootGraph graph) {
                delegate.applyLoadGraph(graph);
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
                delegate.setCacheStoreMode(cacheStoreMode);
                return this;
            }

            @Override
            public Query setCacheRetrieveMode(CacheRetrieveMode cacheRetrieveMode) {
                delegate.setCacheRetrieveMode(cacheRetrieveMode);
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
             * Unlike the setters above, this and several later methods return the delegate's own
             * return value instead of this, so a chain continued from them talks to that object
             * directly.
             */
            @Override
            public Query setEntityGraph(
                    EntityGraph entityGraph,
                    GraphSemantic graphSemantic) {
                return delegate.setEntityGraph(entityGraph, graphSemantic);
            }

            @Override
            public Query enableFetchProfile(String profileName) {
                return delegate.enableFetchProfile(profileName);
            }

            @Override
            public Query disableFetchProfile(String profileName) {
                return delegate.disableFetchProfile(profileName);
            }

            @Override
            public boolean isQueryPlanCacheable() {
                return delegate.isQueryPlanCacheable();
            }

            @Override
            public org.hibernate.query.SelectionQuery setQueryPlanCacheable(boolean queryPlanCacheable) {
                return delegate.setQueryPlanCacheable(queryPlanCacheable);
            }

            /**
             * Not declared by an interface here; the delegate's getResultCount is called by name
             * through ReflectionUtils and the result returned as a long.
             */
            public long getResultCount() {
                return ReflectionUtils.<Long>invokeMethod(
                    delegate, "getResultCount"
                );
            }

            /**
             * Keyset-paged results are reached the same way, by name on the delegate through
             * ReflectionUtils.
             */
            public KeyedResultList getKeyedResultList(KeyedPage keyedPage) {
                return ReflectionUtils.<KeyedResultList>invokeMethod(
                    delegate, "getKeyedResultList",
                    keyedPage
                );
            }

            /**
             * These setters also pass back the delegate's return value rather than this wrapper.
             */
            @Override
            public Query setQueryFlushMode(QueryFlushMode queryFlushMode) {
                return delegate.setQueryFlushMode(queryFlushMode);
            }

            @Override
            public TypedQuery setTimeout(Integer timeout) {
                return delegate.setTimeout(timeout);
            }

            @Override
            public QueryFlushMode getQueryFlushMode() {
                return delegate.getQueryFlushMode();
            }

            @Override
            public Query setTimeout(Timeout timeout) {
                return delegate.setTimeout(timeout);
            }

            @Override
            public Query setLockScope(PessimisticLockScope scope) {
                return delegate.setLockScope(scope);
            }

            @Override
            public Query setPage(Page page) {
                return delegate.setPage(page);
            }
        }

        /**
         * Forwarding wrapper for NativeQueryImplementor, the native counterpart of the SQM
         * wrapper, adding the native result-mapping methods; NativeQueryDecorator overrides the
         * execution methods to add checks.
         */
        public static class NativeQueryImplementorDecorator implements NativeQueryImplementor {

            /**
             * Subclasses call it directly inside their overrides so the delegate executes without
             * running the wrapper's methods again.
             */
            protected final NativeQueryImplementor delegate;

            final SessionDecorator sessionDecorator;

            /**
             * Copies of hints whose name starts with the property key prefix, merged back by
             * getHints.
             */
            protected final Map<String, Object> customQueryHints = new HashMap<>();

            NativeQueryImplementorDecorator(
                    NativeQueryImplementor delegate,
                    SessionDecorator sessionDecorator) {
                this.delegate = delegate;
                this.sessionDecorator = sessionDecorator;
            }

            /**
             * Returns the session wrapper, so the flush-mode check in NativeQueryDecorator reads
             * the wrapper's flush mode and factory.
             */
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

            /**
             * Setters follow the same shape as in the SQM wrapper: forward, then return this.
             */
            @Override
            public NativeQueryImplementor applyGraph(
                    RootGraph rootGraph,
                    GraphSemantic graphSemantic) {
                delegate.applyGraph(rootGraph, graphSemantic);
                return this;
            }

            @Override
            public ScrollableResultsImplementor scroll() {
                return delegate.scroll();
            }

            @Override
            public ScrollableResultsImplementor scroll(ScrollMode scrollMode) {
                return delegate.scroll(scrollMode);
            }

            /**
             * Plain executions forward without checks; NativeQueryDecorator overrides them.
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
            public ParameterMetadata getParameterMetadata() {
                return delegate.getParameterMetadata();
            }

            @Override
            public int executeUpdate() {
                return delegate.executeUpdate();
            }

            @Override
            public NativeQueryImplementor setMaxResults(int maxResults) {
                delegate.setMaxResults(maxResults);
                return this;
            }

            @Override
            public int getMaxResults() {
                return delegate.getMaxResults();
            }

            @Override
            public NativeQueryImplementor setFirstResult(int firstResult) {
                delegate.setFirstResult(firstResult);
                return this;
            }

            @Override
            public int getFirstResult() {
                return delegate.getFirstResult();
            }

            /**
             * Forwards every hint and keeps those with the property key prefix locally as well.
             */
            @Override
            public NativeQueryImplementor setHint(String hintName, Object value) {
                delegate.setHint(hintName, value);
                if(hintName.startsWith("hypersistence.")) {
                    customQueryHints.put(hintName, value);
                }
                return this;
            }

            /**
             * Same merge as in the SQM wrapper: kept hints go into the delegate's map, or are
             * returned alone when the delegate has none, or null when both are empty.
             */
            @Override
            public Map<String, Object> getHints() {
                Map<String, Object> hints = delegate.getHints();
                if(hints != null) {
                    hints.putAll(customQueryHints);
                    return hints;
                }
                return !customQueryHints.isEmpty() ? customQueryHints : null;
            }

            @Override
            public NativeQueryImplementor setParameter(String parameterName, Object value) {
                delegate.setParameter(parameterName, value);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(String parameterName, Calendar calendar, TemporalType temporalType) {
                delegate.setParameter(parameterName, calendar, temporalType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(String parameterName, Date date, TemporalType temporalType) {
                delegate.setParameter(parameterName, date, temporalType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(int position, Object value) {
                delegate.setParameter(position, value);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(int position, Calendar calendar, TemporalType temporalType) {
                delegate.setParameter(position, calendar, temporalType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(int position, Date date, TemporalType temporalType) {
                delegate.setParameter(position, date, temporalType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(String parameterName, Instant instant, TemporalType temporalType) {
                delegate.setParameter(parameterName, instant, temporalType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(int position, Instant instant, TemporalType temporalType) {
                delegate.setParameter(position, instant, temporalType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(QueryParameter queryParameter, Object value) {
                delegate.setParameter(queryParameter, value);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(Parameter parameter, Date date, TemporalType temporalType) {
                delegate.setParameter(parameter, date, temporalType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(Parameter parameter, Calendar calendar, TemporalType temporalType) {
                delegate.setParameter(parameter, calendar, temporalType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(Parameter parameter, Object value) {
                delegate.setParameter(parameter, value);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(String parameterName, Object value, Type type) {
                delegate.setParameter(parameterName, value, type);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(String parameterName, Object value, Class javaType) {
                delegate.setParameter(parameterName, value, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(int position, Object value, Class javaType) {
                delegate.setParameter(position, value, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(int position, Object value, Type type) {
                delegate.setParameter(position, value, type);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(QueryParameter queryParameter, Object value, Class javaType) {
                delegate.setParameter(queryParameter, value, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameter(QueryParameter queryParameter, Object value, Type type) {
                delegate.setParameter(queryParameter, value, type);
                return this;
            }

            @Override
            public Set<Parameter<?>> getParameters() {
                return delegate.getParameters();
            }

            @Override
            public Parameter<?> getParameter(String name) {
                return delegate.getParameter(name);
            }

            @Override
            public Parameter<?> getParameter(int position) {
                return delegate.getParameter(position);
            }

            @Override
            public boolean isBound(Parameter<?> param) {
                return delegate.isBound(param);
            }

            @Override
            public Object getParameterValue(String name) {
                return delegate.getParameterValue(name);
            }

            @Override
            public Object getParameterValue(int position) {
                return delegate.getParameterValue(position);
            }

            @Override
            public Object getParameterValue(Parameter param) {
                return delegate.getParameterValue(param);
            }

            @Override
            public Parameter getParameter(int position, Class type) {
                return delegate.getParameter(position, type);
            }

            @Override
            public Parameter getParameter(String name, Class type) {
                return delegate.getParameter(name, type);
            }

            @Override
            public NativeQueryImplementor setFlushMode(FlushModeType flushMode) {
                delegate.setFlushMode(flushMode);
                return this;
            }

            @Override
            public FlushModeType getFlushMode() {
                return delegate.getFlushMode();
            }

            @Override
            public NativeQueryImplementor setLockMode(LockModeType lockMode) {
                delegate.setLockMode(lockMode);
                return this;
            }

            @Override
            public LockModeType getLockMode() {
                return delegate.getLockMode();
            }

            /**
             * Types this wrapper is, or implements, return it; other types are answered by the
             * delegate.
             */
            @Override
            public Object unwrap(Class cls) {
                if (cls.isAssignableFrom(getClass())) {
                    return cls.cast(this);
                }
                return delegate.unwrap(cls);
            }

            @Override
            public NativeQueryImplementor setReadOnly(boolean readOnly) {
                delegate.setReadOnly(readOnly);
                return this;
            }

            @Override
            public NativeQueryImplementor setHibernateFlushMode(FlushMode flushMode) {
                delegate.setHibernateFlushMode(flushMode);
                return this;
            }

            @Override
            public NativeQueryImplementor setCacheMode(CacheMode cacheMode) {
                delegate.setCacheMode(cacheMode);
                return this;
            }

            @Override
            public boolean isCacheable() {
                return delegate.isCacheable();
            }

            @Override
            public NativeQueryImplementor setCacheable(boolean cacheable) {
                delegate.setCacheable(cacheable);
                return this;
            }

            @Override
            public NativeQueryImplementor setCacheRegion(String cacheRegion) {
                delegate.setCacheRegion(cacheRegion);
                return this;
            }

            @Override
            public Integer getTimeout() {
                return delegate.getTimeout();
            }

            @Override
            public NativeQueryImplementor setTimeout(int timeout) {
                delegate.setTimeout(timeout);
                return this;
            }

            @Override
            public NativeQueryImplementor setFetchSize(int fetchSize) {
                delegate.setFetchSize(fetchSize);
                return this;
            }

            @Override
            public boolean isReadOnly() {
                return delegate.isReadOnly();
            }

            @Override
            public NativeQueryImplementor setLockOptions(LockOptions lockOptions) {
                delegate.setLockOptions(lockOptions);
                return this;
            }

            @Override
            public NativeQueryImplementor setLockMode(String alias, LockMode lockMode) {
                delegate.setLockMode(alias, lockMode);
                return this;
            }

            public SelectionQuery setFollowOnStrategy(Locking.FollowOn followOnStrategy) {
                return null;
            }

            @Override
            public NativeQueryImplementor setComment(String comment) {
                delegate.setComment(comment);
                return this;
            }

            @Override
            public NativeQueryImplementor addQueryHint(String hint) {
                delegate.addQueryHint(hint);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(String name, Collection values) {
                delegate.setParameterList(name, values);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(int position, Collection values) {
                delegate.setParameterList(position, values);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(String name, Object[] values) {
                delegate.setParameterList(name, values);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(int position, Object[] values) {
                delegate.setParameterList(position, values);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Collection values) {
                delegate.setParameterList(queryParameter, values);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(String name, Collection values, Class javaType) {
                delegate.setParameterList(name, values, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(String name, Collection values, Type type) {
                delegate.setParameterList(name, values, type);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(String name, Object[] values, Class javaType) {
                delegate.setParameterList(name, values, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(String name, Object[] values, Type type) {
                delegate.setParameterList(name, values, type);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(int position, Collection values, Class javaType) {
                delegate.setParameterList(position, values, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(int position, Collection values, Type type) {
                delegate.setParameterList(position, values, type);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(int position, Object[] values, Class javaType) {
                delegate.setParameterList(position, values, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(int position, Object[] values, Type type) {
                delegate.setParameterList(position, values, type);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Collection values, Class javaType) {
                delegate.setParameterList(queryParameter, values, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Collection values, Type type) {
                delegate.setParameterList(queryParameter, values, type);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Object[] values) {
                delegate.setParameterList(queryParameter, values);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Object[] values, Class javaType) {
                delegate.setParameterList(queryParameter, values, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor setParameterList(QueryParameter queryParameter, Object[] values, Type type) {
                delegate.setParameterList(queryParameter, values, type);
                return this;
            }

            @Override
            public NativeQueryImplementor setProperties(Object bean) {
                delegate.setProperties(bean);
                return this;
            }

            @Override
            public NativeQueryImplementor setProperties(Map bean) {
                delegate.setProperties(bean);
                return this;
            }

            @Override
            public NativeQueryImplementor setResultTransformer(ResultTransformer transformer) {
                delegate.setResultTransformer(transformer);
                return this;
            }

            /**
             * Result-mapping builders return this so the wrapper stays in the chain while columns
             * and entities are registered.
             */
            @Override
            public NativeQueryImplementor addScalar(String columnAlias) {
                delegate.addScalar(columnAlias);
                return this;
            }

            @Override
            public NativeQueryImplementor addScalar(String columnAlias, BasicDomainType basicDomainType) {
                delegate.addScalar(columnAlias, basicDomainType);
                return this;
            }

            @Override
            public NativeQueryImplementor addScalar(String columnAlias, Class javaType) {
                delegate.addScalar(columnAlias, javaType);
                return this;
            }

            @Override
            public NativeQueryImplementor addScalar(String columnAlias, Class javaType, AttributeConverter attributeConverter) {
                delegate.addScalar(columnAlias, javaType, attributeConverter);
                return this;
            }

            @Override
            public NativeQueryImplementor addScalar(String columnAlias, Class javaType, Class secondType, AttributeConverter attributeConverter) {
                delegate.addScalar(columnAlias, javaType, secondType, attributeConverter);
                return this;
            }

            @Override
            public NativeQueryImplementor addScalar(String columnAlias, Class javaType, Class secondType) {
                delegate.addScalar(columnAlias, javaType, secondType);
                return this;
            }

            @Override
            public NativeQueryImplementor addScalar(String columnAlias, Class javaType, Class secondType, Class thirdType) {
                delegate.addScalar(columnAlias, javaType, secondType, thirdType);
                return this;
            }

            @Override
            public NativeQuery addScalar(String columnAlias, BasicTypeReference basicTypeReference) {
                delegate.addScalar(columnAlias, basicTypeReference);
                return this;
            }

            /**
             * Returns the delegate's root-return builder, not the query, so configuring it happens
             * on the delegate's object directly.
             */
            @Override
            public NativeQuery.RootReturn addRoot(String tableAlias, Class entityType) {
                return delegate.addRoot(tableAlias, entityType);
            }

            @Override
            public NativeQueryImplementor addEntity(String entityName) {
                delegate.addEntity(entityName);
                return this;
            }

            @Override
            public NativeQueryImplementor addEntity(String tableAlias, String entityName) {
                delegate.addEntity(tableAlias, entityName);
                return this;
            }

            @Override
            public NativeQueryImplementor addEntity(String tableAlias, String entityName, LockMode lockMode) {
                delegate.addEntity(tableAlias, entityName, lockMode);
                return this;
            }

            @Override
            public NativeQueryImplementor addEntity(Class entityType) {
                delegate.addEntity(entityType);
                return this;
            }

            @Override
            public NativeQueryImplementor addEntity(String tableAlias, Class entityType) {
                delegate.addEntity(tableAlias, entityType);
                return this;
            }

            @Override
            public NativeQueryImplementor addEntity(String tableAlias, Class entityType, LockMode lockMode) {
                delegate.addEntity(tableAlias, entityType, lockMode);
                return this;
            }

            @Override
            public NativeQuery.FetchReturn addFetch(String tableAlias, String ownerTableAlias, String joinPropertyName) {
                return delegate.addFetch(tableAlias, ownerTableAlias, joinPropertyName);
            }

            @Override
            public NativeQueryImplementor addJoin(String tableAlias, String path) {
                delegate.addJoin(tableAlias, path);
                return this;
            }

            @Override
            public NativeQueryImplementor addJoin(String tableAlias, String ownerTableAlias, String joinPropertyName) {
                delegate.addJoin(tableAlias, ownerTableAlias, joinPropertyName);
                return this;
            }

            @Override
            public NativeQueryImplementor addJoin(String tableAlias, String ownerTableAlias, LockMode lockMode) {
                delegate.addJoin(tableAlias, ownerTableAlias, lockMode);
                return this;
            }

            /**
             * Read by checkBeforeExecuteUpdate, which reports an update run with the query cache
             * enabled and nothing listed here.
             */
            @Override
            public Collection<String> getSynchronizedQuerySpaces() {
                return delegate.getSynchronizedQuerySpaces();
            }

            @Override
            public NativeQueryImplementor addSynchronizedQuerySpace(String querySpace) {
                delegate.addSynchronizedQuerySpace(querySpace);
                return this;
            }

            @Override
            public NativeQueryImplementor addSynchronizedEntityName(String name) throws MappingException {
                delegate.addSynchronizedEntityName(name);
                return this;
            }

            @Override
            public NativeQueryImplementor addSynchronizedEntityClass(Class entityClass) throws MappingException {
                delegate.addSynchronizedEntityClass(entityClass);
                return this;
            }

            @Override
            public NativeQueryImplementor applyFetchGraph(RootGraph rootGraph) {
                delegate.applyFetchGraph(rootGraph);
                return this;
            }

            @Override
            public NativeQueryImplementor applyLoadGraph(RootGraph rootGraph) {
                delegate.applyLoadGraph(rootGraph);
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
                return delegate.toMemento(name);
            }

            @Override
            public NativeQueryImplementor addAttributeResult(String columnAlias, Class entityClass, String attributePath) {
                delegate.addAttributeResult(columnAlias, entityClass, attributePath);
                return this;
            }

            @Override
            public NativeQueryImplementor addAttributeResult(String columnAlias, String entityAlias, String attributePath) {
                delegate.addAttributeResult(columnAlias, entityAlias, attributePath);
                return this;
            }

            @Override
            public NativeQueryImplementor addAttributeResult(String columnAlias, SingularAttribute singularAttribute) {
                delegate.addAttributeResult(columnAlias, singularAttribute);
                return this;
            }

            @Override
            public NativeQueryImplementor setTupleTransformer(TupleTransformer tupleTransformer) {
                delegate.setTupleTransformer(tupleTransformer);
                return this;
            }

            @Override
            public NativeQueryImplementor setResultListTransformer(ResultListTransformer resultListTransformer) {
                delegate.setResultListTransformer(resultListTransformer);
                return this;
            }

            @Override
            public NativeQuery.InstantiationResultNode addInstantiation(Class resultClass) {
                return delegate.addInstantiation(resultClass);
            }

            @Override
            public QueryParameterBindings getParameterBindings() {
                return delegate.getParameterBindings();
            }

            /**
             * Not overridden in NativeQueryDecorator, so execution through this method carries no
             * before or after checks.
             */
            @Override
            public Object getSingleResultOrNull() {
                return delegate.getSingleResultOrNull();
            }

            @Override
            public NativeQueryImplementor setHibernateLockMode(LockMode lockMode) {
                delegate.setHibernateLockMode(lockMode);
                return this;
            }

            @Override
            public SelectionQuery setLockScope(Locking.Scope scope) {
                delegate.setLockScope(scope);
                return this;
            }

            @Override
            public SelectionQuery setFollowOnLocking(boolean enable) {
                delegate.setFollowOnLocking(enable);
                return this;
            }

            @Override
            public NativeQuery setCacheStoreMode(CacheStoreMode cacheStoreMode) {
                delegate.setCacheStoreMode(cacheStoreMode);
                return this;
            }

            @Override
            public NativeQuery setCacheRetrieveMode(CacheRetrieveMode cacheRetrieveMode) {
                delegate.setCacheRetrieveMode(cacheRetrieveMode);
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
             * Returns the delegate's return value rather than this wrapper.
             */
            @Override
            public NativeQueryImplementor addEntity(Class entityType, LockMode lockMode) {
                return delegate.addEntity(entityType, lockMode);
            }

            @Override
            public void addResultTypeClass(Class resultJavaType) {
                delegate.addResultTypeClass(resultJavaType);
            }

            @Override
            public Query setEntityGraph(
                    EntityGraph entityGraph,
                    GraphSemantic graphSemantic) {
                return delegate.setEntityGraph(entityGraph, graphSemantic);
            }

            @Override
            public Query enableFetchProfile(String profileName) {
                return delegate.enableFetchProfile(profileName);
            }

            @Override
            public Query disableFetchProfile(String profileName) {
                return delegate.disableFetchProfile(profileName);
            }

            @Override
            public boolean isQueryPlanCacheable() {
                return delegate.isQueryPlanCacheable();
            }

            @Override
            public org.hibernate.query.SelectionQuery setQueryPlanCacheable(boolean queryPlanCacheable) {
                return delegate.setQueryPlanCacheable(queryPlanCacheable);
            }

            /**
             * The delegate's getResultCount is called by name through ReflectionUtils, as in the
             * SQM wrapper.
             */
            public long getResultCount() {
                return ReflectionUtils.<Long>invokeMethod(
                        delegate, "getResultCount"
                );
            }

            public KeyedResultList getKeyedResultList(KeyedPage keyedPage) {
                return ReflectionUtils.<KeyedResultList>invokeMethod(
                        delegate, "getKeyedResultList",
                        keyedPage
                );
            }

            @Override
            public NativeQueryImplementor setQueryFlushMode(QueryFlushMode queryFlushMode) {
                return delegate.setQueryFlushMode(queryFlushMode);
            }

            @Override
            public TypedQuery setTimeout(Integer timeout) {
                return delegate.setTimeout(timeout);
            }

            @Override
            public QueryFlushMode getQueryFlushMode() {
                return delegate.getQueryFlushMode();
            }

            @Override
            public DynamicResultBuilderEntityStandard addRoot(String tableAlias, String entityName) {
                return delegate.addRoot(tableAlias, entityName);
            }

            @Override
            public NativeQuery setTimeout(Timeout timeout) {
                return delegate.setTimeout(timeout);
            }

            @Override
            public NativeQuery setLockScope(PessimisticLockScope scope) {
                return delegate.setLockScope(scope);
            }

            @Override
            public Query setPage(Page page) {
                return delegate.setPage(page);
            }
        }

        /**
         * Per-period record kept by the session wrapper: one ConnectionContext per acquired
         * connection in order, whether transaction completion has started, and whether a
         * connection was acquired during completion. It is fed by the session listener and the
         * interceptor wrapper, and read by checkTransactionlessSession before being discarded.
         */
        private static class TransactionContext {

            private final SessionDecorator sessionDecorator;

            private long transactionStartNanos;

            /**
             * Set in beforeTransactionCompletion and never cleared; since resetTransactionContext
             * discards the whole object, a new context starts with it false.
             */
            private boolean transactionCompletionInProgress;

            /**
             * Once true, every later release in this context sends a ConnectionEvent regardless of
             * statement count.
             */
            private boolean connectionAcquiredDuringTransactionCompletion;

            /**
             * Appended to on acquisition only; releases and statements update the last entry.
             */
            private final List<ConnectionContext> connectionContexts = new ArrayList<>();

            public TransactionContext(SessionDecorator sessionDecorator) {
                this.sessionDecorator = sessionDecorator;
            }

            public List<ConnectionContext> getConnectionContexts() {
                return connectionContexts;
            }

            /**
             * Called from the interceptor wrapper's afterTransactionBegin to stamp the transaction
             * start.
             */
            public void beginTransaction() {
                transactionStartNanos = System.nanoTime();
            }

            /**
             * Marks completion as started so later acquisitions count as transactional, then reads
             * initiallyAutoCommit from the logical connection through ReflectionUtils. Inside the
             * executor it sends a ConnectionEvent when the connection began in auto-commit mode,
             * and a SessionEvent for each entity whose lock modes include OPTIMISTIC but none of
             * PESSIMISTIC_READ, PESSIMISTIC_WRITE or PESSIMISTIC_FORCE_INCREMENT.
             */
            public void beforeTransactionCompletion(Transaction tx) {
                transactionCompletionInProgress = true;
                boolean initiallyAutoCommit = ReflectionUtils.getFieldValue(
                        sessionDecorator.getJdbcCoordinator().getLogicalConnection(),
                        "initiallyAutoCommit"
                );
                if(sessionDecorator.sessionFactoryDecorator.context != null &&
                        sessionDecorator.sessionFactoryDecorator.executor != null) {
                    sessionDecorator.sessionFactoryDecorator.executor.executeThrough(
                            new Action() {
                                @Override
                                public void execute() {
                                    if(initiallyAutoCommit) {
                                        sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                                new ConnectionEvent()
                                        );
                                    }

                                    // The lock map belongs to the session's interceptor wrapper
                                    // and is never cleared, so it holds entries from every
                                    // transaction the session has run so far.
                                    if(sessionDecorator.interceptorDecorator != null) {
                                        Map<Object, Set<LockMode>> entityLockModeMap =
                                                sessionDecorator.interceptorDecorator.entityLockModeMap;

                                        for(Map.Entry<Object, Set<LockMode>> entityLockModeMapEntry : entityLockModeMap.entrySet()) {
                                            Object entity = entityLockModeMapEntry.getKey();
                                            Set<LockMode> lockModes = entityLockModeMapEntry.getValue();

                                            // Example: an entity locked OPTIMISTIC and later
                                            // PESSIMISTIC_WRITE is skipped; one locked only
                                            // OPTIMISTIC, or OPTIMISTIC and
                                            // OPTIMISTIC_FORCE_INCREMENT, sends a SessionEvent.
                                            if(
                                                    (
                                                        lockModes.contains(LockMode.OPTIMISTIC) &&
                                                        !lockModes.contains(LockMode.PESSIMISTIC_READ) &&
                                                        !lockModes.contains(LockMode.PESSIMISTIC_WRITE) &&
                                                        !lockModes.contains(LockMode.PESSIMISTIC_FORCE_INCREMENT)
                                                    )
                                            ) {
                                                sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                                        new SessionEvent()
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                    );
                }
            }

            /**
             * A connection counts as transactional when a transaction is active or completion has
             * started; only connections acquired outside both are counted by
             * checkTransactionlessSession.
             */
            public void acquireConnection() {
                connectionContexts.add(
                    new ConnectionContext(
                        sessionDecorator.getTransactionCoordinator().isTransactionActive() ||
                        transactionCompletionInProgress
                    )
                );

                if(transactionCompletionInProgress) {
                    connectionAcquiredDuringTransactionCompletion = true;
                }
            }

            /**
             * Closes out the latest connection record. Before any acquisition during completion, a
             * ConnectionEvent is sent only for a connection that prepared no statements;
             * afterwards every release sends one. Example: acquire then release with no statement
             * fires; acquire, prepare two statements, release does not.
             */
            public void releaseConnection() {
                ConnectionContext connectionContext = getLastConnectionContext();
                if(connectionContext != null) {
                    connectionContext.release();

                    if(!connectionAcquiredDuringTransactionCompletion) {
                        if(connectionContext.statementCount == 0) {
                            sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                                new ConnectionEvent()
                            );
                        }
                    } else {
                        sessionDecorator.sessionFactoryDecorator.context.getConfig().getEventSender().send(
                            new ConnectionEvent()
                        );
                    }
                }
            }

            /**
             * Returns null when no connection has been recorded yet, which both callers treat as
             * nothing to update.
             */
            private ConnectionContext getLastConnectionContext() {
                int connectionContextCount = connectionContexts.size();
                return connectionContextCount > 0 ? connectionContexts.get(connectionContextCount - 1) : null;
            }

            private String getTransactionStatusName() {
                try {
                    TransactionCoordinator.TransactionDriver transactionDriver = (TransactionCoordinator.TransactionDriver)
                            ReflectionUtils.getFieldValueOrNull(
                                sessionDecorator.getTransactionCoordinator(),
                                "physicalTransactionDelegate"
                            );

                    if (transactionDriver == null) {
                        return null;
                    }

                    return transactionDriver.getStatus().name();
                } catch (Exception e) {
                    return null;
                }
            }

            /**
             * A statement prepared before any recorded acquisition is not counted anywhere.
             */
            public void prepareStatement() {
                ConnectionContext connectionContext = getLastConnectionContext();
                if(connectionContext != null) {
                    connectionContext.prepareStatement();
                }
            }
        }

        /**
         * Timing and statement count for one acquired connection; transactional is fixed when the
         * record is created and never changes.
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

            /**
             * Stamps the release time and returns how long the connection was held, in
             * nanoseconds.
             */
            public long release() {
                connectionReleaseNanos = System.nanoTime();
                return  connectionReleaseNanos - connectionAcquisitionNanos;
            }

            public void prepareStatement() {
                statementCount++;
            }

            public boolean isTransactional() {
                return transactional;
            }
        }

        /**
         * Installed as the inner session's interceptor. The overridden callbacks forward to the
         * original interceptor first; begin and before-completion then update the
         * TransactionContext, and onLock collects lock modes per entity for the completion check.
         */
        protected final static class SessionInterceptorDecorator implements Interceptor, Serializable {

            private final SessionDecorator sessionDecorator;

            private final Interceptor delegate;

            /**
             * A HashMap keyed by the entity object, so keys follow the entity's own equals and
             * hashCode; each LinkedHashSet keeps lock modes in request order without duplicates.
             */
            private final Map<Object, Set<LockMode>> entityLockModeMap = new HashMap<>();

            private SessionInterceptorDecorator(
                    SessionDecorator sessionDecorator,
                    Interceptor delegate) {
                this.sessionDecorator = sessionDecorator;
                this.delegate = delegate;
            }

            @Override
            public void preFlush(Iterator entities) throws CallbackException {
                delegate.preFlush(entities);
            }

            @Override
            public void postFlush(Iterator entities) throws CallbackException {
                delegate.postFlush(entities);
            }

            @Override
            public Boolean isTransient(Object entity) {
                return delegate.isTransient(entity);
            }

            @Override
            public String getEntityName(Object object) throws CallbackException {
                return delegate.getEntityName(object);
            }

            /**
             * Forwards first, then stamps the transaction start on the current context.
             */
            @Override
            public void afterTransactionBegin(Transaction tx) {
                delegate.afterTransactionBegin(tx);
                sessionDecorator.getTransactionContext().beginTransaction();
            }

            /**
             * Runs the original interceptor's callback first, then the completion checks on the
             * current context.
             */
            @Override
            public void beforeTransactionCompletion(Transaction tx) {
                delegate.beforeTransactionCompletion(tx);
                sessionDecorator.getTransactionContext().beforeTransactionCompletion(tx);
            }

            /**
             * Only forwarded; the context is reset by the session listener's transactionCompletion
             * or at close, not here.
             */
            @Override
            public void afterTransactionCompletion(Transaction tx) {
                delegate.afterTransactionCompletion(tx);
            }

            /**
             * Called by the lock listener for each lock request on a session using this
             * interceptor; a missing set for the entity is created empty first.
             */
            void onLock(LockEvent event) {
                Object entity = event.getObject();
                Set<LockMode> entityLockModes = entityLockModeMap.computeIfAbsent(
                        entity,
                        o -> new LinkedHashSet<>()
                );
                entityLockModes.add(event.getLockMode());
            }
        }
    }

    /**
     * Key for the cache of finished equality checks, built fresh for every persist or merge call,
     * so cache lookups depend on equals and hashCode rather than identity.
     */
    private static class EntityStateTransitionMethod implements Serializable {

        private final Class entityClass;

        private final String entityStateTransitionMethodName;

        public EntityStateTransitionMethod(
                Class entityClass,
                String entityStateTransitionMethodName) {
            this.entityClass = entityClass;
            this.entityStateTransitionMethodName = entityStateTransitionMethodName;
        }

        /**
         * Returns a set holding the entity, or an empty set if hashCode or add threw; errors are
         * logged rather than rethrown so persist or merge still goes ahead. hashCode is called
         * once here to test it and again inside add.
         */
        public Set initEqualityCheck(Object entity) {
            Set set = new HashSet();
            Integer hashCode = null;
            try {
                hashCode = entity.hashCode();
            } catch (Throwable e) {
                LogUtils.LOGGER.error(
                        "The [{}] entity hashCode method throws [{}]",
                        entity.getClass().getName(),
                        e.getClass().getName()
                );
            }

            if(hashCode != null) {
                try {
                    set.add(entity);
                } catch (Throwable e) {
                    LogUtils.LOGGER.error(
                        "The [{}] entity with the hashCode [{}] could not be added to the Set for the equality check!",
                        entity.getClass().getName(),
                        hashCode
                    );
                }
            }
            return set;
        }

        /**
         * Equal when both the entity class and the method name are equal.
         */
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(!(o instanceof EntityStateTransitionMethod)) return false;

            EntityStateTransitionMethod that = (EntityStateTransitionMethod) o;
            if(!entityClass.equals(that.entityClass)) return false;
            return entityStateTransitionMethodName.equals(that.entityStateTransitionMethodName);
        }

        /**
         * Combines the two fields as 31 times the class hash plus the name hash, so equal keys
         * always hash alike.
         */
        @Override
        public int hashCode() {
            int result = entityClass.hashCode();
            result = 31 * result + entityStateTransitionMethodName.hashCode();
            return result;
        }
    }

    /**
     * Appended to the LOCK group after the listeners already there; it only records the request
     * and leaves locking itself to them.
     */
    private static class LockEventListenerDecorator implements LockEventListener {

        /**
         * Holds no state, so one shared instance serves every factory.
         */
        static final LockEventListener INSTANCE = new LockEventListenerDecorator();

        /**
         * Lock events from sessions whose interceptor is not the wrapper, such as sessions never
         * decorated, are ignored.
         */
        public void onLock(LockEvent event) throws HibernateException {
            EventSource session = event.getSession();
            Interceptor interceptor = session.getInterceptor();
            if(interceptor instanceof SessionDecorator.SessionInterceptorDecorator) {
                SessionDecorator.SessionInterceptorDecorator interceptorDecorator =
                        (SessionDecorator.SessionInterceptorDecorator) interceptor;
                interceptorDecorator.onLock(event);
            }
        }
    }

    /**
     * Subclass of the default load listener that, for association fetches reaching the data
     * source, queues the mapped class and id on the session's wrapper and then loads exactly as
     * the parent does.
     */
    private static class HypersistenceLoadEventListener extends DefaultLoadEventListener {

        private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

        private HypersistenceLoadEventListener(SessionDecoratorResolver sessionDecoratorResolver) {
            this.sessionDecoratorResolver = sessionDecoratorResolver;
        }

        @Override
        protected Object loadFromDatasource(
                LoadEvent event,
                EntityPersister persister) {
            EventSource session = event.getSession();
            // Only association fetches are queued; other loads go straight to the parent.
            if(event.isAssociationFetch()) {
                SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve(session);
                if(sessionDecorator != null) {
                    sessionDecorator.addSecondaryQueryEntityFetching(
                            new EntityInfo(
                                    persister.getMappedClass(),
                                    event.getEntityId()
                            )
                    );
                }
            }
            return super.loadFromDatasource(event, persister);
        }
    }

    /**
     * On each post-load, drains the wrapper's queued association fetches into one
     * SecondaryQueryEntityFetchingEvent each, then runs the shared-table check for the loaded
     * entity and records whether it is read-write. Sessions with no wrapper are skipped entirely.
     */
    private static class HypersistencePostLoadEventListener implements PostLoadEventListener {

        private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

        private HypersistencePostLoadEventListener(SessionDecoratorResolver sessionDecoratorResolver) {
            this.sessionDecoratorResolver = sessionDecoratorResolver;
        }

        public void onPostLoad(PostLoadEvent event) {
            EventSource session = event.getSession();
            SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve(session);
            if(sessionDecorator != null) {
                Object entity = event.getEntity();

                // Iterator.remove drains entries as they are reported, so each queued fetch
                // produces exactly one event even though later loads walk the same list.
                Iterator<EntityInfo> entityIterator = sessionDecorator.secondaryQueryEntityFetches.iterator();

                while(entityIterator.hasNext()) {
                    EntityInfo fetchedEntity = entityIterator.next();
                    sessionDecorator.triggerSecondaryQueryEvent(
                        new SecondaryQueryEntityFetchingEvent(
                                fetchedEntity.getEntityClass()
                        )
                    );
                    entityIterator.remove();
                }

                // Runs for every loaded entity, after the queued fetches have been reported.
                sessionDecorator.checkManagedTableRow(entity);
                // Casts the event source to Session to ask whether this entity is read-only in it.
                if(!((Session) session).isReadOnly(entity)) {
                    sessionDecorator.readWriteEntityLoaded = true;
                }

            }
        }
    }

    /**
     * Any insert, update or delete event sets changed on the session's wrapper, which silences the
     * redundant-flush check for that session.
     */
    private static class HypersistenceEntityModificationEventListener implements PostInsertEventListener,
                                                                                 PostUpdateEventListener,
                                                                                 PostDeleteEventListener {

        private final SessionDecoratorResolver<SessionDecorator> sessionDecoratorResolver;

        private HypersistenceEntityModificationEventListener(SessionDecoratorResolver sessionDecoratorResolver) {
            this.sessionDecoratorResolver = sessionDecoratorResolver;
        }

        public void onPostDelete(PostDeleteEvent event) {
            SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve(event.getSession());
            if(sessionDecorator != null) {
                sessionDecorator.changed = true;
            }
        }

        public void onPostInsert(PostInsertEvent event) {
            SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve(event.getSession());
            if(sessionDecorator != null) {
                sessionDecorator.changed = true;
            }
        }

        public void onPostUpdate(PostUpdateEvent event) {
            SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve(event.getSession());
            if(sessionDecorator != null) {
                sessionDecorator.changed = true;
            }
        }

        /**
         * Returning false tells Hibernate these hooks need no handling after commit.
         */
        public boolean requiresPostCommitHandling(EntityPersister persister) {
            return false;
        }
    }

    /**
     * Class and id of an association fetched from the data source; events built from it use only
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
     * Precomputed names of the natural-id attributes and, for an embedded id, of the id's fields.
     * Each set stays null when the entity has no such attributes, which makes the matching and
     * contains methods return false. Example: an embedded id with fields postId and tagId gives
     * {postId, tagId}; a simple Long id leaves the composite set null.
     */
    private static class EntityIdentifierInfo implements Serializable {

        private final SortedSet<String> compositeIdEntityAttributes;

        private final SortedSet<String> naturalIdEntityAttributes;

        public EntityIdentifierInfo(EntityTypeImpl entityType) {
            // A null list leaves the natural-id set null, so natural-id matching is off for the
            // type.
            List<PersistentAttribute> entityTypeNaturalIdAttributes = entityType.findNaturalIdAttributes();
            if(entityTypeNaturalIdAttributes != null) {
                naturalIdEntityAttributes = new TreeSet<>();
                for(PersistentAttribute attribute : entityTypeNaturalIdAttributes) {
                    naturalIdEntityAttributes.add(attribute.getName());
                }
            } else {
                naturalIdEntityAttributes = null;
            }

            SqmPathSource identifierType = entityType.getIdentifierDescriptor();

            // Only an embedded identifier counts as composite; any other identifier descriptor
            // leaves the composite set null and isCompositeId false.
            if(identifierType instanceof EmbeddedSqmPathSource) {
                @SuppressWarnings("unchecked")
                EmbeddedSqmPathSource embeddedComponentType =
                        (EmbeddedSqmPathSource) identifierType;

                this.compositeIdEntityAttributes = new TreeSet<>();

                // Only entries that are JPA Attribute instances contribute their names.
                for (Object attribute : embeddedComponentType.getPathType().getDeclaredAttributes()) {
                    if (attribute instanceof Attribute) {
                        Attribute persistentAttribute = (Attribute) attribute;
                        compositeIdEntityAttributes.add(persistentAttribute.getName());
                    }
                }
            } else {
                compositeIdEntityAttributes = null;
            }
        }

        /**
         * Requires the matched names to equal the full set; a subset does not match.
         */
        public boolean matchesCompositeIdAttributes(SortedSet<String> matchedCompositeIdAttributes) {
            return compositeIdEntityAttributes != null &&
                   compositeIdEntityAttributes.equals(matchedCompositeIdAttributes);
        }

        public boolean containsCompositeIdAttribute(String entityAttributeName) {
            return compositeIdEntityAttributes != null &&
                   compositeIdEntityAttributes.contains(entityAttributeName);
        }

        public boolean isCompositeId() {
            return compositeIdEntityAttributes != null;
        }

        /**
         * Like the composite test, needs every natural-id attribute: for a natural id of isbn and
         * edition, filtering by isbn alone collects {isbn}, which is not equal to {edition, isbn}.
         */
        public boolean matchesNaturalIdAttributes(SortedSet<String> matchedNaturalIdAttributes) {
            return naturalIdEntityAttributes != null &&
                   naturalIdEntityAttributes.equals(matchedNaturalIdAttributes);
        }

        public boolean containsNaturalIdAttribute(String entityAttributeName) {
            return naturalIdEntityAttributes != null && naturalIdEntityAttributes.contains(entityAttributeName);
        }
    }

    /**
     * Wraps the select executor handed out by the decorated JDBC services. The StatementCreator
     * executeQuery and the five-argument list inspect executions whose context class is named
     * SingleUKEntityLoaderExecutionContext; one row back for one parameter binding raises a
     * SecondaryQueryEntityFetchingEvent on the session's wrapper. All other methods and executions
     * are forwarded unchanged.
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

        /**
         * Looks up the delegate's method by its exact parameter types and invokes it through
         * ReflectionUtils with every argument unchanged; no check is made on this path.
         */
        public <T, R> T executeQuery(JdbcOperationQuerySelect jdbcSelect, JdbcParameterBindings jdbcParameterBindings, ExecutionContext executionContext, RowTransformer<R> rowTransformer, Class<R> domainResultType, Function<String, PreparedStatement> statementCreator, ResultsConsumer<T, R> resultsConsumer) {
            return ReflectionUtils.invokeMethod(
                delegate,
                ReflectionUtils.getMethod(delegate, "executeQuery",
                    JdbcOperationQuerySelect.class,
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

        public <T, R> T executeQuery(
                JdbcOperationQuerySelect jdbcSelect,
                JdbcParameterBindings jdbcParameterBindings,
                ExecutionContext executionContext,
                RowTransformer<R> rowTransformer,
                Class<R> domainResultType,
                JdbcSelectExecutor.StatementCreator statementCreator,
                ResultsConsumer<T, R> resultsConsumer) {
            // Same reflective lookup and call, with the StatementCreator parameter type; the
            // result is inspected below before being returned.
            T object = ReflectionUtils.invokeMethod(
                delegate,
                ReflectionUtils.getMethod(delegate, "executeQuery",
                    JdbcOperationQuerySelect.class,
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

            // Compares the execution context's simple class name as a string; any other context,
            // or a non-List result, skips the check.
            if(
                (object instanceof List) &&
                executionContext.getClass().getSimpleName().equals("SingleUKEntityLoaderExecutionContext")
            ) {
                List result = (List) object;
                SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve(executionContext.getSession());
                // Exactly one row and exactly one parameter binding are required; a missing
                // wrapper, several rows or several bindings skip the event.
                if(
                    sessionDecorator != null && result.size() == 1 &&
                    jdbcParameterBindings.getBindings().size() == 1
                ) {
                    JdbcParameterBinding jdbcParameterBinding =
                            (JdbcParameterBinding) jdbcParameterBindings.getBindings().iterator().next();
                    // The class of the returned row object becomes the event's entity class.
                    sessionDecorator.triggerSecondaryQueryEvent(
                        new SecondaryQueryEntityFetchingEvent(
                            result.get(0).getClass()
                        )
                    );
                }
            }

            return object;
        }

         /**
          * Same single-row check as the StatementCreator executeQuery, applied to the
          * five-argument list, which is called on the delegate directly rather than by reflection.
          */
         @Override
         public <R> List<R> list(
             JdbcOperationQuerySelect jdbcSelect,
             JdbcParameterBindings jdbcParameterBindings,
             ExecutionContext executionContext,
             RowTransformer<R> rowTransformer,
             ListResultsConsumer.UniqueSemantic uniqueSemantic
         ) {
             List<R> object = delegate.list(jdbcSelect, jdbcParameterBindings, executionContext, rowTransformer, uniqueSemantic);

             if(executionContext.getClass().getSimpleName().equals("SingleUKEntityLoaderExecutionContext")) {
                  SessionDecorator sessionDecorator = sessionDecoratorResolver.resolve(executionContext.getSession());
                 if(
                     sessionDecorator != null && object.size() == 1 &&
                     jdbcParameterBindings.getBindings().size() == 1
                 ) {
                     JdbcParameterBinding jdbcParameterBinding =
                             (JdbcParameterBinding) jdbcParameterBindings.getBindings().iterator().next();
                     sessionDecorator.triggerSecondaryQueryEvent(
                         new SecondaryQueryEntityFetchingEvent(
                             object.get(0).getClass()
                         )
                     );
                 }
             }

             return object;
         }

         /**
          * The list with a requested Java type is forwarded without checks.
          */
         @Override
         public <R> List<R> list(
                 JdbcOperationQuerySelect jdbcSelect,
                 JdbcParameterBindings jdbcParameterBindings,
                 ExecutionContext executionContext,
                 RowTransformer<R> rowTransformer,
                 Class<R> requestedJavaType,
                 ListResultsConsumer.UniqueSemantic uniqueSemantic
         ) {
             return delegate.list(jdbcSelect, jdbcParameterBindings, executionContext,
                     rowTransformer, requestedJavaType, uniqueSemantic);
         }

         /**
          * Scrolling is forwarded without checks.
          */
         @Override
         public <R> ScrollableResultsImplementor<R> scroll(JdbcOperationQuerySelect jdbcSelect,
                                                 ScrollMode scrollMode, JdbcParameterBindings jdbcParameterBindings,
                                                 ExecutionContext executionContext,
                                                 RowTransformer<R> rowTransformer) {
             return delegate.scroll(jdbcSelect, scrollMode, jdbcParameterBindings, executionContext, rowTransformer);
         }

        /**
         * The delegate's stream is called through ReflectionUtils by exact parameter types, with
         * no checks, and the result cast to Stream.
         */
        @Override
        public <R> Stream<R> stream(
                JdbcOperationQuerySelect jdbcSelect,
                JdbcParameterBindings jdbcParameterBindings,
                ExecutionContext executionContext,
                RowTransformer<R> rowTransformer) {
            return (Stream) ReflectionUtils.invokeMethod(
                delegate,
                ReflectionUtils.getMethod(delegate, "stream",
                    JdbcOperationQuerySelect.class,
                    JdbcParameterBindings.class,
                    ExecutionContext.class,
                    RowTransformer.class
                ),
                jdbcSelect,
                jdbcParameterBindings,
                executionContext,
                rowTransformer
            );
        }
    }

    /**
     * Forwards every service to the original JdbcServices except the select executor, which comes
     * back wrapped.
     */
    private static class JdbcServicesDecorator implements JdbcServices {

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
            return delegate.getLobCreator(lobCreationContext);
        }

        /**
         * A new wrapper is built on each call around the executor the original services return at
         * that moment; it holds nothing beyond the delegate and the resolver, so building it
         * repeatedly loses no state.
         */
        @Override
        public JdbcSelectExecutor getJdbcSelectExecutor() {
            return new JdbcSelectExecutorDecorator(
                delegate.getJdbcSelectExecutor(),
                sessionDecoratorResolver
            );
        }
    }
}
