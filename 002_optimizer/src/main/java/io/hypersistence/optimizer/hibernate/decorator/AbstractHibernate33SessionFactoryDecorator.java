/*
 * Forwarding wrappers for a Hibernate 3.3 SessionFactory, its Sessions and its Queries. The
 * factory decorator keeps the SessionFactoryImplementor it was built with and receives its
 * ConfigContext later through setContext, so the context stays null until that call.
 * SessionDecorator passes persist and merge straight to an EventSource view of one session, and on
 * close it decides whether that session still needs closing. The two query decorators share one
 * base that sends every Query method to the wrapped QueryImpl or SQLQueryImpl, returning the
 * delegate's results unchanged and the decorator itself from each setter.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.CacheMode;
import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.EventSource;
import org.hibernate.impl.QueryImpl;
import org.hibernate.impl.SQLQueryImpl;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.Type;

/**
 * AbstractHibernate33SessionFactoryDecorator - Hibernate v3.3 SessionFactoryDecorator base. It
 * wraps the SessionFactory that Hibernate33EntityManagerFactoryDecorator unwraps, and its nested
 * decorators wrap that factory's Sessions and Queries.
 *
 */
abstract class AbstractHibernate33SessionFactoryDecorator implements ContextConfigSetter {

    /**
     * Fixed in the constructor and never replaced, so every close on this decorator reaches the
     * same factory.
     */
    private final SessionFactoryImplementor delegate;
    /**
     * Not final because it arrives after construction; a decorator that has not yet been through
     * setContext holds null here.
     */
    private transient ConfigContext context;

    /**
     * Package-private, so only types in this package build it; the factory is stored as given.
     */
    AbstractHibernate33SessionFactoryDecorator(SessionFactoryImplementor delegate) {
        this.delegate = delegate;
    }

    /**
     * Takes the same context as the EntityManagerFactory decorator that owns this decorator.
     */
    @Override
    public void setContext(ConfigContext context) {
        // Each call replaces the previous context; the reference is stored and nothing else is
        // checked.
        this.context = context;
    }

    /**
     * The delegate may be closed already by its EntityManagerFactory; closing it again does
     * nothing.
     */
    public void close() {
        delegate.close();
    }

    /**
     * Static nested, so it carries no hidden reference to a factory decorator; one instance wraps
     * exactly one session.
     */
    public static final class SessionDecorator {

        /**
         * Typed as EventSource so a single reference offers both the Session methods used here
         * (persist, merge, isOpen, close) and the SessionImplementor method
         * isTransactionInProgress.
         */
        private final EventSource delegate;

        /**
         * The Session an EntityManager opens is a SessionImpl, which is both a SessionImplementor
         * and a Session. The session factory decorator is taken for the session-level checks,
         * which this version has none of, so it is not kept.
         */
        SessionDecorator(
                SessionImplementor delegate,
                Hibernate33SessionFactoryDecorator sessionFactoryDecorator) {
            // The cast throws ClassCastException at construction for any SessionImplementor that
            // is not also an EventSource, so a wrong session type fails here rather than on the
            // first persist.
            this.delegate = (EventSource) delegate;
        }

        public void persist(Object entity) {
            // Forwarded with no check before or after; the entity becomes persistent in the
            // wrapped session, and any Hibernate exception reaches the caller unchanged.
            delegate.persist(entity);
        }

        public Object merge(Object entity) {
            // Returns the wrapped session's result, which for merge is the managed instance and
            // not necessarily the object passed in, so callers must use the returned value.
            return delegate.merge(entity);
        }

        /**
         * Runs after the EntityManager closed, which closes its Session at once, or, while a
         * transaction is in progress, when that transaction ends. So only a Session left open
         * outside a transaction is closed here.
         */
        public void close() {
            // Traced: an open session with a transaction in progress is left for that transaction
            // to end; an open session with none is closed here; an already closed session skips
            // the close, since isOpen is tested first and the transaction test only runs for an
            // open session.
            if(delegate.isOpen() && !delegate.isTransactionInProgress()) {
                delegate.close();
            }
        }

        /**
         * Decorates an HQL query. The session decorator is taken for the query checks, which
         * this version has none of, so it is not kept.
         */
        public static final class QueryDecorator extends AbstractQueryDecorator {

            /**
             * Accepts only QueryImpl, the HQL implementation, so a native query cannot be passed
             * here by mistake.
             */
            QueryDecorator(
                    QueryImpl delegate,
                    SessionDecorator sessionDecorator) {
                super(delegate);
            }
        }

        /**
         * Decorates a native SQL query. The session decorator is taken for the query checks,
         * which this version has none of, so it is not kept.
         */
        public static final class NativeQueryDecorator extends AbstractQueryDecorator {

            /**
             * Accepts only SQLQueryImpl, so HQL and native queries each get their own decorator
             * type while sharing the forwarding in the base class.
             */
            NativeQueryDecorator(
                    SQLQueryImpl delegate,
                    SessionDecorator sessionDecorator) {
                super(delegate);
            }
        }

        /**
         * Every Query call goes to the delegate; the setters return this decorator, so chained
         * calls stay on it.
         */
        abstract static class AbstractQueryDecorator implements Query {

            /**
             * Held as the Query interface so the same forwarding code serves both QueryImpl and
             * SQLQueryImpl.
             */
            private final Query delegate;

            /**
             * Reached only through the two subclasses, which pass their typed delegate up.
             */
            AbstractQueryDecorator(Query delegate) {
                this.delegate = delegate;
            }

            @Override
            public String getQueryString() {
                // The query text as the delegate holds it: HQL for QueryDecorator, SQL for
                // NativeQueryDecorator.
                return delegate.getQueryString();
            }

            @Override
            public Type[] getReturnTypes() {
                return delegate.getReturnTypes();
            }

            @Override
            public String[] getReturnAliases() {
                return delegate.getReturnAliases();
            }

            @Override
            public String[] getNamedParameters() {
                // Names of the named parameters the delegate found in the query text; for from
                // Item where id = :id this includes id.
                return delegate.getNamedParameters();
            }

            @Override
            public Iterator iterate() {
                // The Iterator comes straight from the delegate and is not wrapped, so later next
                // calls go to Hibernate without passing through this decorator.
                return delegate.iterate();
            }

            @Override
            public ScrollableResults scroll() {
                // Likewise the ScrollableResults is the delegate's own; the no-argument form
                // leaves the scroll mode to the delegate's default.
                return delegate.scroll();
            }

            @Override
            public ScrollableResults scroll(ScrollMode scrollMode) {
                return delegate.scroll(scrollMode);
            }

            @Override
            public List list() {
                // Runs the query on the delegate; the raw List holds the rows as the delegate
                // builds them, including any result transformer set earlier through
                // setResultTransformer.
                return delegate.list();
            }

            @Override
            public Object uniqueResult() {
                // The delegate returns null for no row and throws NonUniqueResultException for
                // more than one; both pass through unchanged.
                return delegate.uniqueResult();
            }

            @Override
            public int executeUpdate() {
                // Returns the delegate's count of rows affected by the update or delete.
                return delegate.executeUpdate();
            }

            @Override
            public Query setMaxResults(int maxResults) {
                // The delegate's own return value is dropped and this is returned instead, so
                // query.setMaxResults(10).setFirstResult(20).list() makes all three calls on the
                // decorator, which forwards each to the same delegate.
                delegate.setMaxResults(maxResults);
                return this;
            }

            @Override
            public Query setFirstResult(int firstResult) {
                delegate.setFirstResult(firstResult);
                return this;
            }

            @Override
            public Query setReadOnly(boolean readOnly) {
                delegate.setReadOnly(readOnly);
                return this;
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
            public Query setTimeout(int timeout) {
                // The timeout is in seconds, as Hibernate's Query defines it, so a value of 5 lets
                // the JDBC statement run for up to five seconds.
                delegate.setTimeout(timeout);
                return this;
            }

            @Override
            public Query setFetchSize(int fetchSize) {
                // Passed through as a JDBC fetch size hint for the delegate's statement.
                delegate.setFetchSize(fetchSize);
                return this;
            }

            @Override
            public Query setLockMode(String alias, LockMode lockMode) {
                // The alias names an entity alias in the query text, so for from Item i the alias
                // is i.
                delegate.setLockMode(alias, lockMode);
                return this;
            }

            @Override
            public Query setComment(String comment) {
                // The comment reaches the SQL only when Hibernate's SQL comments are turned on,
                // which is a factory setting and not something this decorator controls.
                delegate.setComment(comment);
                return this;
            }

            @Override
            public Query setFlushMode(FlushMode flushMode) {
                delegate.setFlushMode(flushMode);
                return this;
            }

            @Override
            public Query setCacheMode(CacheMode cacheMode) {
                delegate.setCacheMode(cacheMode);
                return this;
            }

            @Override
            public Query setParameter(int position, Object val, Type type) {
                // Positional parameters here are zero-based JDBC-style placeholders, so position 0
                // is the first ?; the explicit Type overrides the type the delegate would guess
                // from the value.
                delegate.setParameter(position, val, type);
                return this;
            }

            @Override
            public Query setParameter(String name, Object val, Type type) {
                delegate.setParameter(name, val, type);
                return this;
            }

            @Override
            public Query setParameter(int position, Object val) {
                delegate.setParameter(position, val);
                return this;
            }

            @Override
            public Query setParameter(String name, Object val) {
                delegate.setParameter(name, val);
                return this;
            }

            @Override
            public Query setParameters(Object[] values, Type[] types) {
                // values and types are matched by index, so values[0] is bound with types[0] to
                // the first positional parameter.
                delegate.setParameters(values, types);
                return this;
            }

            @Override
            public Query setParameterList(String name, Collection vals, Type type) {
                // Expands the named parameter into one placeholder per element, as used in an IN
                // clause; with three values :ids becomes three bound parameters.
                delegate.setParameterList(name, vals, type);
                return this;
            }

            @Override
            public Query setParameterList(String name, Collection vals) {
                delegate.setParameterList(name, vals);
                return this;
            }

            @Override
            public Query setParameterList(String name, Object[] vals, Type type) {
                delegate.setParameterList(name, vals, type);
                return this;
            }

            @Override
            public Query setParameterList(String name, Object[] vals) {
                delegate.setParameterList(name, vals);
                return this;
            }

            @Override
            public Query setProperties(Object bean) {
                // Binds each named parameter from the bean property with the same name, read
                // through the bean's getters.
                delegate.setProperties(bean);
                return this;
            }

            @Override
            public Query setProperties(Map bean) {
                // Binds each named parameter from the map entry whose key matches its name.
                delegate.setProperties(bean);
                return this;
            }

            @Override
            public Query setString(int position, String val) {
                delegate.setString(position, val);
                return this;
            }

            @Override
            public Query setCharacter(int position, char val) {
                delegate.setCharacter(position, val);
                return this;
            }

            @Override
            public Query setBoolean(int position, boolean val) {
                delegate.setBoolean(position, val);
                return this;
            }

            @Override
            public Query setByte(int position, byte val) {
                delegate.setByte(position, val);
                return this;
            }

            @Override
            public Query setShort(int position, short val) {
                delegate.setShort(position, val);
                return this;
            }

            @Override
            public Query setInteger(int position, int val) {
                delegate.setInteger(position, val);
                return this;
            }

            @Override
            public Query setLong(int position, long val) {
                delegate.setLong(position, val);
                return this;
            }

            @Override
            public Query setFloat(int position, float val) {
                delegate.setFloat(position, val);
                return this;
            }

            @Override
            public Query setDouble(int position, double val) {
                delegate.setDouble(position, val);
                return this;
            }

            @Override
            public Query setBinary(int position, byte[] val) {
                delegate.setBinary(position, val);
                return this;
            }

            @Override
            public Query setText(int position, String val) {
                // Unlike setString, this binds through Hibernate's text type, meant for long
                // character data.
                delegate.setText(position, val);
                return this;
            }

            @Override
            public Query setSerializable(int position, Serializable val) {
                // The value is bound in serialized byte form through Hibernate's serializable
                // type.
                delegate.setSerializable(position, val);
                return this;
            }

            @Override
            public Query setLocale(int position, Locale val) {
                delegate.setLocale(position, val);
                return this;
            }

            @Override
            public Query setBigDecimal(int position, BigDecimal val) {
                delegate.setBigDecimal(position, val);
                return this;
            }

            @Override
            public Query setBigInteger(int position, BigInteger val) {
                delegate.setBigInteger(position, val);
                return this;
            }

            /**
             * setDate, setTime and setTimestamp take the same java.util.Date but bind only the
             * date part, only the time part, or both, as Hibernate's date, time and timestamp
             * types do.
             */
            @Override
            public Query setDate(int position, Date val) {
                delegate.setDate(position, val);
                return this;
            }

            @Override
            public Query setTime(int position, Date val) {
                delegate.setTime(position, val);
                return this;
            }

            @Override
            public Query setTimestamp(int position, Date val) {
                delegate.setTimestamp(position, val);
                return this;
            }

            @Override
            public Query setCalendar(int position, Calendar val) {
                delegate.setCalendar(position, val);
                return this;
            }

            /**
             * As with setDate, the calendar_date type keeps only the date part of the Calendar,
             * whereas setCalendar binds the full timestamp.
             */
            @Override
            public Query setCalendarDate(int position, Calendar val) {
                delegate.setCalendarDate(position, val);
                return this;
            }

            @Override
            public Query setString(String name, String val) {
                delegate.setString(name, val);
                return this;
            }

            @Override
            public Query setCharacter(String name, char val) {
                delegate.setCharacter(name, val);
                return this;
            }

            @Override
            public Query setBoolean(String name, boolean val) {
                delegate.setBoolean(name, val);
                return this;
            }

            @Override
            public Query setByte(String name, byte val) {
                delegate.setByte(name, val);
                return this;
            }

            @Override
            public Query setShort(String name, short val) {
                delegate.setShort(name, val);
                return this;
            }

            @Override
            public Query setInteger(String name, int val) {
                delegate.setInteger(name, val);
                return this;
            }

            @Override
            public Query setLong(String name, long val) {
                delegate.setLong(name, val);
                return this;
            }

            @Override
            public Query setFloat(String name, float val) {
                delegate.setFloat(name, val);
                return this;
            }

            @Override
            public Query setDouble(String name, double val) {
                delegate.setDouble(name, val);
                return this;
            }

            @Override
            public Query setBinary(String name, byte[] val) {
                delegate.setBinary(name, val);
                return this;
            }

            @Override
            public Query setText(String name, String val) {
                delegate.setText(name, val);
                return this;
            }

            @Override
            public Query setSerializable(String name, Serializable val) {
                delegate.setSerializable(name, val);
                return this;
            }

            @Override
            public Query setLocale(String name, Locale val) {
                delegate.setLocale(name, val);
                return this;
            }

            @Override
            public Query setBigDecimal(String name, BigDecimal val) {
                delegate.setBigDecimal(name, val);
                return this;
            }

            @Override
            public Query setBigInteger(String name, BigInteger val) {
                delegate.setBigInteger(name, val);
                return this;
            }

            @Override
            public Query setDate(String name, Date val) {
                delegate.setDate(name, val);
                return this;
            }

            @Override
            public Query setTime(String name, Date val) {
                delegate.setTime(name, val);
                return this;
            }

            @Override
            public Query setTimestamp(String name, Date val) {
                delegate.setTimestamp(name, val);
                return this;
            }

            @Override
            public Query setCalendar(String name, Calendar val) {
                delegate.setCalendar(name, val);
                return this;
            }

            @Override
            public Query setCalendarDate(String name, Calendar val) {
                delegate.setCalendarDate(name, val);
                return this;
            }

            @Override
            public Query setEntity(int position, Object val) {
                // Binds the entity through its identifier, as Hibernate's entity type does.
                delegate.setEntity(position, val);
                return this;
            }

            @Override
            public Query setEntity(String name, Object val) {
                delegate.setEntity(name, val);
                return this;
            }

            @Override
            public Query setResultTransformer(ResultTransformer transformer) {
                // The transformer is set on the delegate, so it shapes the rows that list and
                // uniqueResult return here; it changes nothing for queries run before the call.
                delegate.setResultTransformer(transformer);
                return this;
            }
        }
    }
}
