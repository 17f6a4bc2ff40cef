/*
 * Wraps another EntityManagerFactory and passes each call of the interface straight through to it,
 * returning its results untouched. Entity managers, the criteria builder, the metamodel, the cache
 * and the properties all come from the wrapped factory. Through ContextConfigSetter it also keeps
 * a ConfigContext given by setContext, and getDelegate returns the wrapped factory.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;

import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

/**
 * Hibernate42EntityManagerFactoryDecorator - Hibernate v4.2 EntityManagerFactoryDecorator.
 *
 */
public final class Hibernate42EntityManagerFactoryDecorator
        implements EntityManagerFactory, ContextConfigSetter {

    /**
     * Assigned once in the constructor and used by every forwarding method; a null delegate turns
     * each call into a NullPointerException.
     */
    private final EntityManagerFactory delegate;
    private transient ConfigContext context;

    @Override
    public void setContext(ConfigContext context) {
        this.context = context;
    }

    /**
     * Hands out the wrapped factory, so calls made on it go around this decorator.
     */
    public EntityManagerFactory getDelegate() {
        return delegate;
    }

    /**
     * Package-private: only classes of this package can create the wrapper.
     */
    Hibernate42EntityManagerFactoryDecorator(EntityManagerFactory delegate) {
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
        // Closing goes to the wrapped factory, so its other holders see it closed as well.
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
}
