package io.hypersistence.optimizer.core.config;

import javax.persistence.EntityManagerFactory;

/**
 * {@code JpaConfig} - {@link Config} of an application that bootstraps a JPA {@link EntityManagerFactory}
 *
 */
public class JpaConfig extends Config {

	private final EntityManagerFactory entityManagerFactory;

	public JpaConfig(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactory;
	}
}
