package io.hypersistence.optimizer.core.config;

import org.hibernate.SessionFactory;

/**
 * {@code HibernateConfig} - {@link Config} of an application that bootstraps a Hibernate {@link SessionFactory}
 *
 */
public class HibernateConfig extends Config {

	private final SessionFactory sessionFactory;

	public HibernateConfig(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
}
