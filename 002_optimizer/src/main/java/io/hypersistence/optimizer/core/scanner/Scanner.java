package io.hypersistence.optimizer.core.scanner;

import io.hypersistence.optimizer.core.action.ActionFactory;

import org.hibernate.SessionFactory;

/**
 * {@code Scanner} - Scans a Hibernate or JPA application for performance problems
 *
 */
public interface Scanner extends ActionFactory {

	/**
	 * Perform a new scan
	 */
	void scan();

	/**
	 * Returns the current {@link SessionFactory} in use.
	 *
	 * @return current {@link SessionFactory} in use
	 */
	SessionFactory getSessionFactory();
}
