/*
 * Supplies the 4.3-API SessionFactoryImplementor and Dialect using the standard JPA
 * EntityManagerFactory.unwrap, with no decorator handling. The base class caches the factory,
 * getSessionFactory() swaps a SessionFactoryDelegateGetter for its delegate while
 * unwrapSessionFactory() returns true, and the constructor reads the dialect from JdbcServices.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * AbstractHibernate43Scanner - Abstract Hibernate 4.3 Scanner
 *
 */
public abstract class AbstractHibernate43Scanner extends AbstractHibernateScanner {

    final Dialect dialect;

    /**
     * The lookup runs during construction, so an overriding unwrapSessionFactory() sees unset
     * subclass fields.
     */
    AbstractHibernate43Scanner(ConfigContext context) {
        super(context);

        dialect = (
                (JdbcServices) getSessionFactory()
                                   .getServiceRegistry().getService(JdbcServices.class)
        ).getDialect();
    }

    @Override
    protected final SessionFactoryImplementor getSessionFactory(
            EntityManagerFactory entityManagerFactory) {
        // Under the JPA contract, unwrap throws PersistenceException when the provider cannot
        // supply the type.
        return (SessionFactoryImplementor)
                entityManagerFactory.unwrap(SessionFactoryImplementor.class);
    }

    @Override
    public final SessionFactoryImplementor getSessionFactory() {
        SessionFactory sessionFactory = super.getSessionFactory();
        // The delegate is fetched on each call because the base class caches only the wrapper.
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
