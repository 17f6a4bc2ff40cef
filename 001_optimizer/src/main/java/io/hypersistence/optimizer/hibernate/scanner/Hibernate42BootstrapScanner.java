/*
 * Copies the session factory's properties into the shared Config through mergeProperties when scan
 * runs. The raw Map cast lets the properties pass whatever their declared generic type.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

import java.util.Map;

/**
 * <code>Hibernate42BootstrapScanner</code> - Hibernate 4.2 bootstrap scanner
 *
 */
public final class Hibernate42BootstrapScanner extends AbstractHibernate42Scanner {

    public Hibernate42BootstrapScanner(ConfigContext context) {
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
