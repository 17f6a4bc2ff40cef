/*
 * Returns the 3.6-API SessionFactoryImplementor and its Dialect to scanners. For JPA configs, a
 * Hibernate36EntityManagerFactoryDecorator is peeled off and the result unwrapped to
 * HibernateEntityManagerFactory; the base class caches the session factory it yields. Each public
 * getSessionFactory() call then replaces a SessionFactoryDelegateGetter with its delegate when
 * unwrapSessionFactory() returns true.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.hibernate.decorator.Hibernate36EntityManagerFactoryDecorator;
import io.hypersistence.optimizer.util.ReflectionUtils;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.hibernate.engine.SessionFactoryImplementor;

/**
 * AbstractHibernate36Scanner - Abstract Hibernate 3.6 Scanner
 *
 */
public abstract class AbstractHibernate36Scanner extends AbstractHibernateScanner {

    /**
     * Fixed after construction; taken from the delegate-resolved factory when unwrapping is
     * enabled.
     */
    final Dialect dialect;

    AbstractHibernate36Scanner(ConfigContext context) {
        super(context);

        // Running here means the session factory is resolved eagerly while the object is being
        // built, and an override of unwrapSessionFactory() sees uninitialized subclass fields.
        dialect = getSessionFactory().getDialect();
    }

    @Override
    protected final SessionFactoryImplementor getSessionFactory(
            EntityManagerFactory entityManagerFactory) {

        Hibernate36EntityManagerFactoryDecorator entityManagerFactoryDecorator = ReflectionUtils.unwrap(
                entityManagerFactory, EntityManagerFactory.class,
                Hibernate36EntityManagerFactoryDecorator.class
        );

        // Without a decorator the original factory goes straight to the next unwrap step.
        if (entityManagerFactoryDecorator != null) {
            entityManagerFactory = entityManagerFactoryDecorator.getDelegate();
        }

        HibernateEntityManagerFactory hibernateEntityManagerFactory = ReflectionUtils.unwrap(
                entityManagerFactory, EntityManagerFactory.class, HibernateEntityManagerFactory.class
        );

        // Any factory that does not unwrap to HibernateEntityManagerFactory falls through to the
        // exception below.
        if (hibernateEntityManagerFactory != null) {
            return (SessionFactoryImplementor)
                    hibernateEntityManagerFactory.getSessionFactory();
        } else {
            throw new IllegalArgumentException(
                    "The provided EntityManagerFactory [" + entityManagerFactory +
                            "] does not implement the " + HibernateEntityManagerFactory.class.getName() +
                            " class!"
            );
        }
    }

    @Override
    public final SessionFactoryImplementor getSessionFactory() {
        SessionFactory sessionFactory = super.getSessionFactory();
        // The delegate is not cached by the base class, so this check and swap happen on every
        // call.
        if (unwrapSessionFactory() && sessionFactory instanceof SessionFactoryDelegateGetter) {
            SessionFactoryDelegateGetter sessionFactoryDelegateGetter = (SessionFactoryDelegateGetter)
                    sessionFactory;
            sessionFactory = sessionFactoryDelegateGetter.getDelegate();
        }
        return (SessionFactoryImplementor) sessionFactory;
    }

    protected boolean unwrapSessionFactory() {
        return true;
    }

}
