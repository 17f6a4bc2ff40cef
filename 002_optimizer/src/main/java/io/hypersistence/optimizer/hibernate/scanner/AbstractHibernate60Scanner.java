package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

import javax.persistence.EntityManagerFactory;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * AbstractHibernate60Scanner - Abstract Hibernate 6.0 Scanner
 *
 */
public abstract class AbstractHibernate60Scanner extends AbstractHibernateScanner {

    final Dialect dialect;

    AbstractHibernate60Scanner(ConfigContext context) {
        super(context);

        // Read from the JdbcServices service; must follow super(context), which sets the context
        // getSessionFactory() reads.
        dialect = (
                (JdbcServices) getSessionFactory()
                        .getServiceRegistry().getService(JdbcServices.class)
        ).getDialect();
    }

    @Override
    protected final SessionFactoryImplementor getSessionFactory(
            EntityManagerFactory entityManagerFactory) {
        // Standard JPA unwrap; unsupported types throw PersistenceException. A Hibernate 6 factory
        // is a jakarta EntityManagerFactory, so on 6.0 the caller passes a HibernateConfig instead.
        return (SessionFactoryImplementor)
                entityManagerFactory.unwrap(SessionFactoryImplementor.class);
    }

    @Override
    public final SessionFactoryImplementor getSessionFactory() {
        // No SessionFactoryDelegateGetter unwrapping here: the cached factory is only cast.
        return (SessionFactoryImplementor) super.getSessionFactory();
    }

}
