package io.hypersistence.optimizer.hibernate.scanner;

import org.hibernate.SessionFactory;

/**
 * {@code SessionFactoryDelegateGetter} - Define the method for getting the actual SessionFactory delegate
 */
public interface SessionFactoryDelegateGetter {

	/**
	 * returns the actual SessionFactory delegate
	 */
	SessionFactory getDelegate();
	
}
