/*
 * Copies the session factory's properties into the shared Config by passing them straight to
 * mergeProperties when scan runs; nothing is caught, so errors reach the caller.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

/**
 * <code>Hibernate53BootstrapScanner</code> - Hibernate 5.3 bootstrap scanner
 *
 */
public final class Hibernate53BootstrapScanner extends AbstractHibernate53Scanner {

    public Hibernate53BootstrapScanner(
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
