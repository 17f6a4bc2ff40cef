/*
 * Copies the scanned factory's settings into the scan's Config, where values the Config already
 * holds win, and the merged map then goes to an event handler that takes properties.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

/**
 * <code>Hibernate60BootstrapScanner</code> - Hibernate 6.0 bootstrap scanner
 *
 */
public final class Hibernate60BootstrapScanner extends AbstractHibernate60Scanner {

    public Hibernate60BootstrapScanner(
            ConfigContext context) {
        super(context);
    }

    @Override
    public void scan() {
        context.getConfig().mergeProperties(
            getSessionFactory().getProperties()
        );
    }

	/**
	 * Returns the same signature value as the runtime scanner.
	 */
	@Override
	public final int getSignature() {
		return 2137312637;
	}
}
