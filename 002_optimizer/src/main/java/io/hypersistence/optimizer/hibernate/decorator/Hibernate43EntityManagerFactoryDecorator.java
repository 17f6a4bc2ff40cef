/*
 * Wraps another EntityManagerFactory and forwards each interface call to it unchanged, including
 * the SynchronizationType overloads of createEntityManager, named query and named entity graph
 * registration, and unwrap. Each result is the wrapped factory's own, and a ConfigContext given
 * through ContextConfigSetter is kept beside it. Because all state lives in the wrapped factory,
 * anything registered through this wrapper is held there.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;

import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

/**
 * Hibernate43EntityManagerFactoryDecorator - Hibernate v4.3 EntityManagerFactoryDecorator.
 *
 */
public final class Hibernate43EntityManagerFactoryDecorator
        implements EntityManagerFactory, ContextConfigSetter {

    /**
     * Set once by the constructor; each forwarding method reads it, so a null delegate makes every
     * call throw NullPointerException.
     */
    private final EntityManagerFactory delegate;
    private transient ConfigContext context;

    @Override
    public void setContext(ConfigContext context) {
        this.context = context;
    }

    /**
     * Package-private, so only classes of this package can build the wrapper.
     */
    Hibernate43EntityManagerFactoryDecorator(EntityManagerFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public EntityManager createEntityManager() {
        return delegate.createEntityManager();
    }

    @Override
    public EntityManager createEntityManager(Map map) {
        return delegate.createEntityManager(map);
    }

    @Override
    public EntityManager createEntityManager(SynchronizationType synchronizationType) {
        // Both SynchronizationType overloads hand the type, and the map where given, to the
        // wrapped factory untouched.
        return delegate.createEntityManager(synchronizationType);
    }

    @Override
    public EntityManager createEntityManager(SynchronizationType synchronizationType, Map map) {
        return delegate.createEntityManager(synchronizationType, map);
    }

    @Override
    public CriteriaBuilder getCriteriaBuilder() {
        return delegate.getCriteriaBuilder();
    }

    @Override
    public Metamodel getMetamodel() {
        return delegate.getMetamodel();
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public void close() {
        // Closes the wrapped factory itself, not only this wrapper.
        delegate.close();
    }

    @Override
    public Map<String, Object> getProperties() {
        return delegate.getProperties();
    }

    @Override
    public Cache getCache() {
        return delegate.getCache();
    }

    @Override
    public PersistenceUnitUtil getPersistenceUnitUtil() {
        return delegate.getPersistenceUnitUtil();
    }

    @Override
    public void addNamedQuery(String name, Query query) {
        // The query is registered with the wrapped factory, the same one that every
        // createEntityManager call here uses.
        delegate.addNamedQuery(name, query);
    }

    @Override
    public <T> T unwrap(Class<T> cls) {
        // The wrapped factory answers alone: this method never checks cls against the decorator,
        // so the result is whatever the delegate yields for that class.
        return delegate.unwrap(cls);
    }

    @Override
    public <T> void addNamedEntityGraph(String graphName, EntityGraph<T> entityGraph) {
        // The graph is stored by the wrapped factory, alongside any named queries added through
        // this wrapper.
        delegate.addNamedEntityGraph(graphName, entityGraph);
    }
}
