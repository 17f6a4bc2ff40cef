/*
 * Merges the session factory's properties into the configuration held by the shared ConfigContext.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

public final class Hibernate56BootstrapScanner extends AbstractHibernate56Scanner{
    public Hibernate56BootstrapScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        context.getConfig().mergeProperties(getSessionFactory().getProperties());
    }

    @Override
    public final int getSignature() {
        // Returns a fixed constant, the same value that every scanner shown here returns.
        return 2137312637;
    }
}
