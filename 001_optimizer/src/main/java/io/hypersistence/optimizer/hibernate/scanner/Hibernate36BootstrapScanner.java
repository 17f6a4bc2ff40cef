/*
 * Merges the properties of the resolved SessionFactory into the scanner's Config, as the bootstrap
 * step for Hibernate 3.6.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

import java.util.Map;

/**
 * <code>Hibernate36BootstrapScanner</code> prepares the {@link ConfigContext} by merging
 * the configuration properties used by Hibernate 3.6.
 *
 */
public final class Hibernate36BootstrapScanner 
        extends AbstractHibernate36Scanner {

    public Hibernate36BootstrapScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        // The properties go in as a raw Map, so their entries reach mergeProperties without a
        // generic type check.
        context.getConfig().mergeProperties(
    		(Map) getSessionFactory().getProperties()
        );
    }

    @Override
    public final int getSignature() {
        return -173352958;
    }
}
