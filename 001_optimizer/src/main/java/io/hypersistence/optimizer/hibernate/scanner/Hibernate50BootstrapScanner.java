/*
 * Copies the session factory's properties into the shared Config through mergeProperties when scan
 * runs. The raw Map cast lets the properties pass whatever their declared generic type.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

import java.util.Map;

/**
 * <code>Hibernate50BootstrapScanner</code> - Hibernate 5.0 bootstrap scanner
 *
 */
public final class Hibernate50BootstrapScanner extends AbstractHibernate50Scanner {

    public Hibernate50BootstrapScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public void scan() {
        context.getConfig().mergeProperties(
            (Map) getSessionFactory().getProperties()
        );
    }
    
	@Override
	public final int getSignature() {
		return -173352958;
	}
}
