/*
 * Performs the Hibernate 4.1 bootstrap step by merging the resolved SessionFactory's properties
 * into the scanner's Config.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

import java.util.Map;

/**
 * <code>Hibernate41BootstrapScanner</code> prepares the {@link ConfigContext} by merging
 * the configuration properties used by Hibernate 4.1.
 *
 */
public final class Hibernate41BootstrapScanner 
        extends AbstractHibernate41Scanner {

    public Hibernate41BootstrapScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        // The properties are cast to a raw Map, so mergeProperties receives their entries without
        // a generic type check.
        context.getConfig().mergeProperties(
    		(Map) getSessionFactory().getProperties()
        );
    }

    @Override
    public final int getSignature() {
        return -173352958;
    }
}
