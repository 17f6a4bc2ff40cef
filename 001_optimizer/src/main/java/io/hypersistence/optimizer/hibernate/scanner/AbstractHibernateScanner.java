/*
 * Supplies shared state and the SessionFactory lookup for Hibernate scanners. The constructor
 * captures the ConfigContext, the Config's EventSender and an ActionExecutor bound to this
 * scanner. getSessionFactory resolves the factory lazily from a HibernateConfig, or from a
 * JpaConfig through the abstract getSessionFactory(EntityManagerFactory) that subclasses
 * implement. Each call also copies the factory's properties into the Config's hibernateProperties
 * map.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.ActionExecutor;
import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.core.event.EventSender;
import io.hypersistence.optimizer.core.scanner.Scanner;
import io.hypersistence.optimizer.hibernate.HibernateVersion;
import io.hypersistence.optimizer.util.ReflectionUtils;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;

/**
 * <code>AbstractHibernateScanner</code> provides methods common to all other Hibernate-specific {@link Scanner}s.
 *
 */
public abstract class AbstractHibernateScanner implements Scanner {

	protected final ConfigContext context;
	protected final EventSender sender;
	protected final ActionExecutor executor;

	private SessionFactory sessionFactory;

	protected AbstractHibernateScanner(ConfigContext context) {
		this.context = context;
		this.sender = context.getConfig().getEventSender();
		this.executor = new ActionExecutor(this);
	}

	@Override
	public ConfigContext getContext() {
		return context;
	}

	@Override
	public SessionFactory getSessionFactory() {
		// The factory is resolved on the first call and cached; later calls reuse it, but the
		// property copy below still runs each time.
		if (sessionFactory == null) {
			Config config = getContext().getConfig();
			if (config instanceof HibernateConfig) {
				sessionFactory = ((HibernateConfig) config).getSessionFactory();
			} else if (config instanceof JpaConfig) {
				JpaConfig jpaConfig = (JpaConfig) config;
				sessionFactory = getSessionFactory(jpaConfig.getEntityManagerFactory());
			} else {
				// Any other Config subtype is rejected here, before any properties are read.
				throw new IllegalStateException("Unknown Config type: " + config.getClass());
			}
		}

        /*
        Collect the available Hibernate ORM properties
        */
		Map<String, Object> hibernateProperties = (Map<String, Object>) ReflectionUtils.getFieldValue(
			context.getConfig(),
			"hibernateProperties"
		);
		// From ORM 3.5 on, properties come from the factory's properties getter. Older versions
		// read the delegate's properties field, and only when the factory implements
		// SessionFactoryDelegateGetter; otherwise nothing is added.
		if(HibernateVersion.isCurrentVersionAtLeast(HibernateVersion.ORM_35)) {
			hibernateProperties.putAll((Map<String, Object>) ReflectionUtils.invokeGetter(
				sessionFactory,
				"properties"
			));
		} else if(sessionFactory instanceof SessionFactoryDelegateGetter) {
			SessionFactoryDelegateGetter sessionFactoryDelegateGetter = (SessionFactoryDelegateGetter) sessionFactory;
			hibernateProperties.putAll((Map<String, Object>) ReflectionUtils.getFieldValue(
				sessionFactoryDelegateGetter.getDelegate(),
				"properties"
			));
		}
		return sessionFactory;
	}

	protected abstract SessionFactory getSessionFactory(
        EntityManagerFactory entityManagerFactory
    );
}
