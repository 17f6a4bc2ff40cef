package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

import java.util.Map;

/**
 * <code>Hibernate35BootstrapScanner</code> prepares the {@link ConfigContext} by merging
 * the configuration properties used by Hibernate 3.5.
 *
 */
public final class Hibernate35BootstrapScanner 
        extends AbstractHibernate35Scanner {

    public Hibernate35BootstrapScanner(ConfigContext context) {
        super(context);
    }

	@Override
	public final void scan() {
		// Calling getSessionFactory first also adds the factory properties to the config's
		// hibernateProperties map.
		context.getConfig().mergeProperties(
    		(Map) getSessionFactory().getProperties()
        );
	}

    @Override
    public final int getSignature() {
        // Same value as every other scanner shown.
        return -173352958;
    }
}
