/*
 * Shared base for Hibernate scanners that holds the config context, event sender and action
 * executor, and lazily resolves one SessionFactory. A HibernateConfig supplies the factory
 * directly, while a JpaConfig hands its EntityManagerFactory to the abstract
 * getSessionFactory(EntityManagerFactory) implemented per Hibernate API level.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.ActionExecutor;
import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.core.event.EventSender;
import io.hypersistence.optimizer.core.scanner.Scanner;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;

/**
 * AbstractHibernateScanner - Abstract Hibernate Scanner
 *
 */
public abstract class AbstractHibernateScanner implements Scanner {

    protected final ConfigContext context;

    protected final EventSender sender;

    protected final ActionExecutor executor;

    /**
     * Cached after the first successful lookup; remains null until then.
     */
    private SessionFactory sessionFactory;

    protected AbstractHibernateScanner(ConfigContext context) {
        this.context = context;
        this.sender = context.getConfig().getEventSender();
        // The executor receives this scanner before any subclass constructor body has run.
        this.executor = new ActionExecutor(this);
    }

    @Override
    public ConfigContext getContext() {
        return context;
    }

    @Override
    public SessionFactory getSessionFactory() {
        // A null lookup result is not cached, so the next call tries again.
        if (sessionFactory == null) {
            Config config = getContext().getConfig();
            if (config instanceof HibernateConfig) {
                sessionFactory = ((HibernateConfig) config).getSessionFactory();
            } else if (config instanceof JpaConfig) {
                JpaConfig jpaConfig = (JpaConfig) config;
                sessionFactory = (
                        getSessionFactory(
                                jpaConfig.getEntityManagerFactory()
                        )
                );
            } else {
                // Any other Config type stops resolution here.
                throw new IllegalStateException("Unknown Config type: " + config.getClass());
            }
        }
        return sessionFactory;
    }

    protected abstract org.hibernate.SessionFactory getSessionFactory(
            EntityManagerFactory entityManagerFactory);
}
