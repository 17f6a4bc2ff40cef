/*
 * Wraps a Hibernate 3.3 JPA EntityManagerFactory so that the entity managers and queries it
 * returns report query problems as events. Control runs from createEntityManager through decorate,
 * which wraps each EntityManager in an EntityManagerDecorator. That wrapper pairs the JPA delegate
 * with a session decorator over the underlying Hibernate session, and it wraps every created Query
 * in a QueryDecorator. A QueryDecorator runs a pagination check before getResultList and
 * getSingleResult, and result-size and timing checks after getResultList, sending events through
 * the config held by the factory's context. The context and executor are shared by every wrapper
 * and are set only by setContext; until it is called, entity managers come back unwrapped.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import antlr.collections.AST;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.action.ActionExecutor;
import io.hypersistence.optimizer.core.action.ActionFactory;
import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;
import io.hypersistence.optimizer.hibernate.event.query.PaginationWithoutOrderByEvent;
import io.hypersistence.optimizer.hibernate.event.query.QueryResultListSizeEvent;
import io.hypersistence.optimizer.hibernate.event.query.QueryTimeoutEvent;
import io.hypersistence.optimizer.util.LogUtils;
import io.hypersistence.optimizer.util.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.ejb.QueryImpl;
import org.hibernate.engine.RowSelection;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.query.HQLQueryPlan;
import org.hibernate.hql.QueryTranslator;
import org.hibernate.hql.ast.QueryTranslatorImpl;
import org.hibernate.hql.ast.tree.DotNode;
import org.hibernate.hql.ast.tree.FromElement;
import org.hibernate.hql.ast.tree.QueryNode;
import org.hibernate.hql.ast.tree.Statement;
import org.hibernate.impl.SQLQueryImpl;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Hibernate33EntityManagerFactoryDecorator - Hibernate v3.3 EntityManagerFactoryDecorator.
 *
 */
public final class Hibernate33EntityManagerFactoryDecorator
        implements EntityManagerFactory, ActionFactory, ContextConfigSetter {

    /**
     * JPA factory that receives every call not handled here; it is also read reflectively for its
     * Hibernate session factory.
     */
    private final EntityManagerFactory delegate;
    /**
     * Built once in the constructor over the Hibernate session factory behind delegate. Each
     * EntityManagerDecorator builds its session decorator on top of it, and it receives the same
     * context and is closed together with this factory.
     */
    private final Hibernate33SessionFactoryDecorator sessionFactoryDecorator;
    /**
     * Null until setContext runs; while it is null, the query wrappers skip every check, because
     * the checks send their events through this context's config.
     */
    private transient ConfigContext context;
    /**
     * Created by setContext with this factory as its ActionFactory. decorate and the query checks
     * run their work through it and skip that work while it is null.
     */
    private transient ActionExecutor executor;

    @Override
    public ConfigContext getContext() {
        return context;
    }

    /**
     * Each call replaces the executor, so actions run afterwards see the new context. The session
     * factory decorator is given the same context so both layers read one config.
     */
    @Override
    public void setContext(ConfigContext context) {
        this.context = context;
        this.executor = new ActionExecutor(this);
        sessionFactoryDecorator.setContext(context);
    }

    public EntityManagerFactory getDelegate() {
        return delegate;
    }

    /**
     * Package-private, so only code in this package builds it. The Hibernate session factory is
     * unwrapped from the delegate via ReflectionUtils.unwrap here at construction time, before any
     * context exists.
     */
    Hibernate33EntityManagerFactoryDecorator(EntityManagerFactory delegate) {
        this.delegate = delegate;
        this.sessionFactoryDecorator = new Hibernate33SessionFactoryDecorator(
                ReflectionUtils.unwrap(
                        delegate,
                        SessionFactory.class,
                        SessionFactoryImplementor.class
                )
        );
    }

    @Override
    public EntityManager createEntityManager() {
        // Both overloads create through the delegate and hand the result to decorate; the map is
        // passed to the delegate unchanged.
        EntityManager entityManager = delegate.createEntityManager();
        return decorate(entityManager);
    }

    @Override
    public EntityManager createEntityManager(Map map) {
        EntityManager entityManager = delegate.createEntityManager(map);
        return decorate(entityManager);
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public void close() {
        // The JPA delegate is closed first, then the session factory decorator.
        delegate.close();
        sessionFactoryDecorator.close();
    }

    /**
     * Builds the wrapper inside an Action run by the executor and reads it back through a Holder,
     * because an anonymous class cannot assign a local variable. If the executor is still null, or
     * the action leaves the holder empty, the plain entity manager is returned, so callers get a
     * usable EntityManager even when wrapping does not happen.
     */
    private EntityManager decorate(final EntityManager entityManager) {
        if(executor != null) {
            final EntityManagerDecorator.Holder decoratedEntityManagerHolder =
                    new EntityManagerDecorator.Holder();
            executor.execute(
                new Action() {
                    @Override
                    public void execute() {
                        decoratedEntityManagerHolder.entityManagerDecorator = new EntityManagerDecorator(
                            entityManager,
                            Hibernate33EntityManagerFactoryDecorator.this
                        );
                    }
                }
            );
            EntityManagerDecorator entityManagerDecorator = decoratedEntityManagerHolder.entityManagerDecorator;
            if(entityManagerDecorator != null) {
                return entityManagerDecorator;
            }
        }

        return entityManager;
    }

    /**
     * Calls the delegate's sessionFactory getter reflectively on each call; its only use here is
     * reading the Hibernate configuration properties in resolveSessionProperties.
     */
    private SessionFactory getSessionFactory() {
        return (SessionFactory) ReflectionUtils.invokeGetter(delegate, "sessionFactory");
    }

    /**
     * Wraps one JPA EntityManager. persist and merge go through the session decorator, the other
     * entity operations go straight to the JPA delegate, and each of the five query factory
     * methods returns a QueryDecorator.
     */
    public static final class EntityManagerDecorator implements
            EntityManager, Serializable {

        private final EntityManager delegate;
        private final Hibernate33EntityManagerFactoryDecorator entityManagerFactoryDecorator;
        /**
         * Wraps the Hibernate session behind delegate and is built against the factory's session
         * factory decorator. The query wrappers use it as the owner of their Hibernate-level query
         * decorators.
         */
        private final AbstractHibernate33SessionFactoryDecorator.SessionDecorator sessionDecorator;

        /**
         * Mutable holder for the decorator created inside an anonymous action.
         */
        static final class Holder {
            /**
             * Stays null unless the action in decorate runs to completion; decorate checks for
             * that before using it.
             */
            private EntityManagerDecorator entityManagerDecorator;
        }

        /**
         * The Hibernate session is read from the delegate through its reflective session getter.
         * It must be a SessionImplementor, or the cast throws ClassCastException and no wrapper is
         * built.
         */
        EntityManagerDecorator(
                EntityManager delegate,
                Hibernate33EntityManagerFactoryDecorator entityManagerFactoryDecorator) {
            this.delegate = delegate;
            this.entityManagerFactoryDecorator = entityManagerFactoryDecorator;
            this.sessionDecorator = new AbstractHibernate33SessionFactoryDecorator.SessionDecorator(
                    (SessionImplementor) getSession(),
                    entityManagerFactoryDecorator.sessionFactoryDecorator
            );
        }

        @Override
        public void persist(Object entity) {
            // Routed through the session decorator rather than the delegate, unlike remove, find
            // and the other entity operations below.
            sessionDecorator.persist(entity);
        }

        @Override
            @SuppressWarnings("unchecked")
        public <T> T merge(T entity) {
            // The session decorator's merge returns Object, hence the unchecked cast back to the
            // caller's type.
            return (T) sessionDecorator.merge(entity);
        }

        @Override
        public void remove(Object entity) {
            delegate.remove(entity);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T find(Class<T> entityClass, Object primaryKey) {
            return (T) delegate.find(entityClass, primaryKey);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getReference(Class<T> entityClass, Object primaryKey) {
            return (T) delegate.getReference(entityClass, primaryKey);
        }

        @Override
        public void flush() {
            delegate.flush();
        }

        @Override
        public void setFlushMode(FlushModeType flushMode) {
            delegate.setFlushMode(flushMode);
        }

        @Override
        public FlushModeType getFlushMode() {
            return delegate.getFlushMode();
        }

        @Override
        public void lock(Object entity, LockModeType lockMode) {
            delegate.lock(entity, lockMode);
        }

        @Override
        public void refresh(Object entity) {
            delegate.refresh(entity);
        }

        @Override
        public void clear() {
            delegate.clear();
        }

        @Override
        public boolean contains(Object entity) {
            return delegate.contains(entity);
        }

        @Override
        public Query createQuery(String queryString) {
            // Wrapping every result here means each query created through this manager, named or
            // native included, goes through QueryDecorator.
            return decorate(delegate.createQuery(queryString));
        }

        @Override
        public Query createNamedQuery(String name) {
            return decorate(delegate.createNamedQuery(name));
        }

        @Override
        public Query createNativeQuery(String sqlString) {
            return decorate(delegate.createNativeQuery(sqlString));
        }

        @Override
        @SuppressWarnings("all")
        public Query createNativeQuery(String sqlString, Class resultClass) {
            return decorate(delegate.createNativeQuery(sqlString, resultClass));
        }

        @Override
        @SuppressWarnings("all")
        public Query createNativeQuery(String sqlString, String resultSetMapping) {
            return decorate(delegate.createNativeQuery(sqlString, resultSetMapping));
        }

        @Override
        public void joinTransaction() {
            delegate.joinTransaction();
        }

        @Override
        public Object getDelegate() {
            return delegate.getDelegate();
        }

        @Override
        public void close() {
            // The JPA delegate is closed first, then the session decorator.
            delegate.close();
            sessionDecorator.close();
        }

        @Override
        public boolean isOpen() {
            return delegate.isOpen();
        }

        @Override
        public EntityTransaction getTransaction() {
            return delegate.getTransaction();
        }

        /**
         * Only List results are checked, and empty lists are skipped before any property lookup.
         * The limit comes from hypersistence.query.max_result_size, default 100, and a value of
         * zero or less turns the check off. With the default, a list of 150 rows sends a
         * QueryResultListSizeEvent carrying 150, while exactly 100 rows sends nothing because the
         * test is strictly greater.
         */
        @SuppressWarnings("unchecked")
        private void checkQueryResultSize(
                Object result,
                String queryString,
                Map<String, Object> queryProperties) {
            if(result instanceof List) {
                List resultList = (List) result;
                int currentResultSize = resultList.size();
                if (currentResultSize > 0) {
                    int maxResultSize = Config.Property.getValue(
                            queryProperties,
                            "hypersistence.query.max_result_size",
                            100
                    ).intValue();
                    if (maxResultSize > 0 && currentResultSize > maxResultSize) {
                        // context is dereferenced without a null test; this method is reached only
                        // from checkAfterQuery, which tests context first.
                        entityManagerFactoryDecorator.context.getConfig().getEventSender()
                                .send(new QueryResultListSizeEvent(queryString, currentResultSize));
                    }
                }
            }
        }

        /**
         * Time runs from queryStartNanos, which the QueryDecorator records when it is built, to
         * the moment this check runs, and is truncated to whole milliseconds. The limit is
         * hypersistence.query.timeout_millis, default 250, and zero or less turns the check off.
         * With the default, 300 ms sends a QueryTimeoutEvent carrying the elapsed nanoseconds,
         * while exactly 250 ms sends nothing.
         */
        private void checkQueryTimeout(
                long queryStartNanos,
                String queryString,
                Map<String, Object> queryProperties) {
            long timeoutMillis = Config.Property.getValue(
                    queryProperties,
                    "hypersistence.query.timeout_millis",
                    250
            ).intValue();
            if(timeoutMillis > 0) {
                long queryTimeNanos = System.nanoTime() - queryStartNanos;
                long queryTimeMillis = TimeUnit.NANOSECONDS.toMillis(queryTimeNanos);
                // Logs the measured and allowed times at info level on every check, whether or not
                // the limit is crossed.
                LogUtils.LOGGER.info(
                        "Query ms : [{}], timeout ms : [{}]",
                        queryTimeMillis,
                        timeoutMillis
                );
                if (queryTimeMillis > timeoutMillis) {
                    entityManagerFactoryDecorator.context.getConfig()
                            .getEventSender().send(
                                    new QueryTimeoutEvent(queryString, queryTimeNanos)
                            );
                }
            }
        }

        /**
         * Starts from the session-level map and overlays the properties parsed from the query
         * comment, but only when that comment starts with hypersistence. Later puts win, so a key
         * set in the comment overrides the same key from config or Hibernate settings. A null or
         * other comment leaves the session-level map as it is.
         */
        private Map<String, Object> resolveQueryProperties(String queryComment) {
            Map<String, Object> queryProperties = resolveSessionProperties();
            if(queryComment != null && queryComment.startsWith("hypersistence.")) {
                queryProperties.putAll(
                        new Config.Property.Stringifier(queryComment).getProperties()
                );
            }

            return queryProperties;
        }

        /**
         * Copies the Hibernate session factory's properties field into a fresh HashMap, so the
         * overlays below never modify the factory's own map, then lays the Hypersistence config
         * properties over it when a context exists. Precedence, lowest first, is Hibernate
         * settings, config properties, query comment.
         */
        private Map<String, Object> resolveSessionProperties() {
            @SuppressWarnings("unchecked")
            Map<String, Object> properties =
                    new HashMap<String, Object>(
                        (Map<String, Object>)
                        ReflectionUtils.getFieldValue(
                            entityManagerFactoryDecorator.getSessionFactory(),
                            "properties"
                    )
            );

            if(entityManagerFactoryDecorator.context != null) {
                Map<String, Object> hypersistenceProperties = entityManagerFactoryDecorator.
                        context.
                        getConfig().
                        getProperties();
                if(hypersistenceProperties != null) {
                    properties.putAll(hypersistenceProperties);
                }
            }

            return properties;
        }

        private Query decorate(
                Query query) {
            // The query must be an org.hibernate.ejb.QueryImpl, because QueryDecorator casts it to
            // that class in its constructor.
            return new QueryDecorator(query, this);
        }

        private Session getSession() {
            return (Session) ReflectionUtils.invokeGetter(
                delegate,
                "session"
            );
        }

        /**
         * Wraps one JPA query built by Hibernate's EntityManager. Setters pass through to the
         * delegate and return this wrapper rather than the delegate's return value, so chained
         * calls stay wrapped. getResultList and getSingleResult add the checks around execution.
         */
        public static final class QueryDecorator implements Query {

            /**
             * Cast from the JPA Query in the constructor, so a query of any other class throws
             * ClassCastException there.
             */
            private final QueryImpl delegate;
            /**
             * Hibernate-level wrapper chosen by the underlying query type; it is null when that
             * type is neither an HQL query nor a native SQL query.
             */
            private final org.hibernate.Query hibernateQueryDecorator;
            /**
             * Taken at the end of construction, so the time checked in checkQueryTimeout also
             * covers parameter setting done before execution.
             */
            private final long queryStartNanos;
            private final EntityManagerDecorator entityManagerDecorator;

            QueryDecorator(
                    Query delegate,
                    EntityManagerDecorator entityManagerDecorator) {
                this.delegate = (QueryImpl) delegate;
                this.entityManagerDecorator = entityManagerDecorator;
                org.hibernate.Query hibernateQuery = this.delegate.getHibernateQuery();
                // HQL queries get the session decorator's QueryDecorator and native SQL queries
                // its NativeQueryDecorator; any other kind only logs a warning.
                if(hibernateQuery instanceof org.hibernate.impl.QueryImpl) {
                    org.hibernate.impl.QueryImpl query =
                            (org.hibernate.impl.QueryImpl) hibernateQuery;
                    hibernateQueryDecorator = new AbstractHibernate33SessionFactoryDecorator.SessionDecorator.QueryDecorator(
                            query,
                            entityManagerDecorator.sessionDecorator
                    );
                } else if(hibernateQuery instanceof SQLQueryImpl) {
                    SQLQueryImpl query =
                            (SQLQueryImpl) hibernateQuery;
                    hibernateQueryDecorator = new AbstractHibernate33SessionFactoryDecorator.SessionDecorator.NativeQueryDecorator(
                            query,
                            entityManagerDecorator.sessionDecorator
                    );
                } else {
                    LogUtils.LOGGER.warn(
                            "Cannot unwrap the [" + delegate +
                            "] query to a Hibernate Query, so some runtime query checks will be disabled!"
                    );
                    hibernateQueryDecorator = null;
                }
                this.queryStartNanos = System.nanoTime();
            }

            @Override
            public List getResultList() {
                // The ORDER BY check runs before execution and the size and timing checks after
                // it, so a pagination event is sent even if execution then throws.
                checkBeforeQuery();
                List results = delegate.getResultList();
                checkAfterQuery(results);
                return results;
            }

            @Override
            public Object getSingleResult() {
                // Only the pre-execution check runs here; result size and timing are checked for
                // getResultList alone.
                checkBeforeQuery();
                return delegate.getSingleResult();
            }

            @Override
            public int executeUpdate() {
                // Passed through without any check.
                return delegate.executeUpdate();
            }

            @Override
            public Query setMaxResults(int maxResult) {
                delegate.setMaxResults(maxResult);
                return this;
            }

            @Override
            public Query setFirstResult(int startPosition) {
                delegate.setFirstResult(startPosition);
                return this;
            }

            @Override
            public Query setHint(String hintName, Object value) {
                delegate.setHint(hintName, value);
                return this;
            }

            @Override
            public Query setParameter(String name, Object value) {
                delegate.setParameter(name, value);
                return this;
            }

            @Override
            public Query setParameter(String name, Calendar value, TemporalType temporalType) {
                delegate.setParameter(name, value, temporalType);
                return this;
            }

            @Override
            public Query setParameter(String name, Date value, TemporalType temporalType) {
                delegate.setParameter(name, value, temporalType);
                return this;
            }

            @Override
            public Query setParameter(int position, Object value) {
                delegate.setParameter(position, value);
                return this;
            }

            @Override
            public Query setParameter(int position, Calendar value, TemporalType temporalType) {
                delegate.setParameter(position, value, temporalType);
                return this;
            }

            @Override
            public Query setParameter(int position, Date value, TemporalType temporalType) {
                delegate.setParameter(position, value, temporalType);
                return this;
            }

            @Override
            public Query setFlushMode(FlushModeType flushMode) {
                delegate.setFlushMode(flushMode);
                return this;
            }

            /**
             * Runs checkOrderByClause through the executor only when both context and executor are
             * set, since that check sends its event through the context's config.
             */
            private void checkBeforeQuery() {
                if(entityManagerDecorator.entityManagerFactoryDecorator.context != null) {
                    if(entityManagerDecorator.entityManagerFactoryDecorator.executor != null) {
                        entityManagerDecorator.entityManagerFactoryDecorator.executor.executeThrough(
                         new Action() {
                             @Override
                             public void execute() {
                                 checkOrderByClause();
                             }
                         }
                        );
                    }
                }
            }

            /**
             * result is final so the anonymous action can capture it. The query properties are
             * resolved separately for each of the two checks, so each check reads config and
             * comment as they stand at that moment.
             */
            private void checkAfterQuery(final Object result) {
                if(entityManagerDecorator.entityManagerFactoryDecorator.context != null) {
                    if(entityManagerDecorator.entityManagerFactoryDecorator.executor != null) {
                        entityManagerDecorator.entityManagerFactoryDecorator.executor.executeThrough(
                            new Action() {
                                @Override
                                public void execute() {
                                    entityManagerDecorator.checkQueryResultSize(result, getQueryString(), entityManagerDecorator.resolveQueryProperties(getComment()));
                                    entityManagerDecorator.checkQueryTimeout(queryStartNanos, getQueryString(), entityManagerDecorator.resolveQueryProperties(getComment()));
                                }
                            }
                        );
                    }
                }
            }

            /**
             * Sends a PaginationWithoutOrderByEvent when a query sets a first row or a max row
             * count but has no ORDER BY. For HQL, the query is translated again to reach its SQL
             * tree. A query limited to one row that filters on the entity id, or on all natural-id
             * properties, returns early without an event.
             */
            private void checkOrderByClause() {
                org.hibernate.Query hibernateQuery = delegate.getHibernateQuery();
                if(hibernateQuery instanceof org.hibernate.impl.QueryImpl) {
                    org.hibernate.impl.QueryImpl queryImpl =
                            (org.hibernate.impl.QueryImpl) hibernateQuery;
                    String queryString = queryImpl.getQueryString();
                    RowSelection rowSelection = queryImpl.getSelection();
                    // A missing row selection, or one with neither bound set, means the query is
                    // not paginated, so nothing is checked.
                    if (rowSelection != null && (rowSelection.getFirstRow() != null || rowSelection.getMaxRows() != null)) {
                        QueryNode queryNode = getQueryNode(hibernateQuery);
                        // setMaxResults(1) with a where clause on the id property returns here;
                        // setMaxResults(2) with the same filter still goes on to the ORDER BY
                        // test.
                        if (
                            rowSelection.getMaxRows() != null &&
                            rowSelection.getMaxRows().equals(1) &&
                            isQueryFilteringByEntityId(queryNode)) {
                            return;
                        }
                        // A null node, returned when the query cannot be turned into a QueryNode,
                        // sends no event.
                        if (queryNode != null && !queryNode.hasOrderByClause()) {
                            entityManagerDecorator.
                                entityManagerFactoryDecorator.
                                context.
                                getConfig().
                                getEventSender().
                                send(new PaginationWithoutOrderByEvent(queryString));
                        }
                    }
                } else if(hibernateQuery instanceof SQLQueryImpl) {
                    SQLQueryImpl sqlQueryImpl =
                            (SQLQueryImpl) hibernateQuery;
                    String queryString = sqlQueryImpl.getQueryString();
                    RowSelection rowSelection = sqlQueryImpl.getSelection();
                    // Native SQL is not parsed. The test is a case-insensitive search for the
                    // exact text order by, with one space, anywhere in the string, so an order by
                    // inside a subquery also counts.
                    if (!queryString.toLowerCase().contains("order by") && rowSelection != null && (rowSelection.getFirstRow() != null || rowSelection.getMaxRows() != null)) {
                        entityManagerDecorator.
                                entityManagerFactoryDecorator.
                                context.
                                getConfig().
                                getEventSender().
                                send(new PaginationWithoutOrderByEvent(queryString));
                    }
                }
            }

            /**
             * Returns the text of HQL and native queries and null for any other kind; the checks
             * pass that value on to their events as it is.
             */
            private String getQueryString() {
                org.hibernate.Query hibernateQuery = delegate.getHibernateQuery();
                if(hibernateQuery instanceof org.hibernate.impl.QueryImpl) {
                    org.hibernate.impl.QueryImpl queryImpl =
                        (org.hibernate.impl.QueryImpl) hibernateQuery;
                    return queryImpl.getQueryString();
                } else if(hibernateQuery instanceof SQLQueryImpl) {
                    SQLQueryImpl sqlQueryImpl =
                            (SQLQueryImpl) hibernateQuery;
                    return sqlQueryImpl.getQueryString();
                }

                return null;
            }

            /**
             * Reads the query's comment field via getFieldValueOrNull and returns null for any
             * other kind of query. A null comment makes resolveQueryProperties use the
             * session-level settings only.
             */
            private String getComment() {
                org.hibernate.Query hibernateQuery = delegate.getHibernateQuery();
                if(hibernateQuery instanceof org.hibernate.impl.QueryImpl) {
                    org.hibernate.impl.QueryImpl queryImpl =
                            (org.hibernate.impl.QueryImpl) hibernateQuery;
                    return (String) ReflectionUtils.getFieldValueOrNull(queryImpl, "comment");
                } else if(hibernateQuery instanceof SQLQueryImpl) {
                    SQLQueryImpl sqlQueryImpl =
                            (SQLQueryImpl) hibernateQuery;
                    return (String) ReflectionUtils.getFieldValueOrNull(sqlQueryImpl, "comment");
                }

                return null;
            }

            /**
             * Reads the session from the query's session field, builds a new HQLQueryPlan from the
             * query text with that session's enabled filters, and takes the SQL tree of its first
             * translator. The tree is returned only when the translator is the AST-based
             * QueryTranslatorImpl and the tree is a QueryNode; otherwise the result is null.
             */
            private static QueryNode getQueryNode(org.hibernate.Query query) {
                String queryString = query.getQueryString();
                SessionImplementor sessionImplementor = (SessionImplementor) ReflectionUtils.getFieldValue(query, "session");
                HQLQueryPlan hqlQueryPlan = new HQLQueryPlan(
                        queryString, false, sessionImplementor.getEnabledFilters(), sessionImplementor.getFactory());
                QueryTranslator[] queryTranslators = hqlQueryPlan.getTranslators();
                // Only the first translator is used, so a query that yields several translators is
                // judged by its first one.
                if (queryTranslators.length > 0) {
                    QueryTranslator queryTranslator  = queryTranslators[0];
                    if(queryTranslator instanceof QueryTranslatorImpl) {
                        QueryTranslatorImpl queryTranslatorImpl = (QueryTranslatorImpl) queryTranslator;
                        Statement sqlAst = (Statement) queryTranslatorImpl.getSqlAST();
                        if (sqlAst instanceof QueryNode) {
                            return (QueryNode) sqlAst;
                        }
                    }
                }

                return null;
            }
        }
    }

    /**
     * Returns true when the where clause references the entity's identifier property, or
     * references every natural-id property of the entity. It looks only at which property paths
     * appear in DotNodes, not at the operators that compare them. With natural-id property indexes
     * {2, 5}, a where clause naming the properties at 2 and 5 matches, while one naming only 2
     * does not.
     */
    private static boolean isQueryFilteringByEntityId(QueryNode queryNode) {
        if (queryNode != null) {
            AST whereClause = (AST) queryNode.getWhereClause();
            // Only the first from element is inspected, so the id and natural-id tests apply to
            // that entity alone.
            FromElement fromElement = queryNode.getFromClause() != null ? queryNode.getFromClause().getFromElement() : null;
            if (fromElement != null) {
                List<DotNode> dotNodes = new ArrayList<DotNode>();
                // Starting at the where clause, the walk also follows that node's next siblings,
                // so dot nodes in clauses after WHERE in the tree are collected too.
                collectNode(whereClause, dotNodes, DotNode.class);

                SortedSet<Integer> matchedNaturalIdPropertyIndexes = new TreeSet<Integer>();
                if (!dotNodes.isEmpty()) {
                    EntityPersister entityPersister = fromElement.getEntityPersister();
                    Map<String, Integer> propertyNameToIndexMap = entityPropertyNameToIndexMap(entityPersister);
                    SortedSet<Integer> naturalIdPropertyIndexes = new TreeSet<Integer>();

                    // Entities without natural-id properties leave the index set empty, which
                    // disables the natural-id match below.
                    if (entityPersister.getEntityMetamodel().getNaturalIdentifierProperties() != null) {
                        for (int propertyIndex : entityPersister.getEntityMetamodel().getNaturalIdentifierProperties()) {
                            naturalIdPropertyIndexes.add(propertyIndex);
                        }
                    }

                    for (DotNode node : dotNodes) {

                        String propertyName = node.getPropertyPath();

                        // The first dot node naming the identifier property ends the search with
                        // true.
                        if (entityPersister.getIdentifierPropertyName().equals(propertyName)) {
                            return true;
                        }

                        // Paths that are not direct properties of this entity cannot be natural ids
                        Integer propertyIndex = propertyNameToIndexMap.get(propertyName);
                        if (propertyIndex != null && naturalIdPropertyIndexes.contains(propertyIndex)) {
                            matchedNaturalIdPropertyIndexes.add(propertyIndex);
                        }
                    }

                    // Both are sorted index sets, so equality means each natural-id property was
                    // found at least once; an empty natural-id set never matches.
                    if (!naturalIdPropertyIndexes.isEmpty() && naturalIdPropertyIndexes.equals(matchedNaturalIdPropertyIndexes)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps each property name to its position in getPropertyNames, so names found in the where
     * clause can be compared with the natural-id property indexes. If a name repeats, the later
     * position wins.
     */
    private static Map<String, Integer> entityPropertyNameToIndexMap(EntityPersister entityPersister) {
        Map<String, Integer> propertyNameToIndexMap = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < entityPersister.getPropertyNames().length; i++) {
            propertyNameToIndexMap.put(entityPersister.getPropertyNames()[i], i);
        }
        return propertyNameToIndexMap;
    }

    /**
     * Depth-first pre-order walk of an ANTLR tree: it tests the node, then its first child, then
     * its next sibling, and adds every node of nodeType to nodes. Recursion goes one level deeper
     * per sibling as well as per child, so long sibling chains use stack in proportion to their
     * length.
     */
    private static <T> void collectNode(AST node, List<T> nodes, Class<T> nodeType) {
        if (nodeType.isInstance(node)) {
            nodes.add((T) node);
        }
        if (node.getFirstChild() != null) {
            collectNode(node.getFirstChild(), nodes, nodeType);
        }
        if (node.getNextSibling() != null) {
            collectNode(node.getNextSibling(), nodes, nodeType);
        }
    }


    /**
     * Fixed constant required by ActionFactory; it does not depend on any state of this factory.
     */
    @Override
    public final int getSignature() {
        return 2137312637;
    }
}
