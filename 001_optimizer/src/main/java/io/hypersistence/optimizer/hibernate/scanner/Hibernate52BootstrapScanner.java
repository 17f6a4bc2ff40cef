/*
 * Copies the session factory's properties into the shared Config by passing them straight to
 * mergeProperties when scan runs; nothing is caught, so errors reach the caller.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

/**
 * <code>Hibernate52BootstrapScanner</code> - Hibernate 5.2 bootstrap scanner
 *
 */
public final class Hibernate52BootstrapScanner extends AbstractHibernate52Scanner {

    public Hibernate52BootstrapScanner(
            ConfigContext context) {
        super(context);
    }

    @Override
    public void scan() {
        context.getConfig().mergeProperties(
            getSessionFactory().getProperties()
        );
    }
    
	@Override
	public final int getSignature() {
		return -173352958;
	}
}
