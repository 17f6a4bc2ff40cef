/*
 * Merges the session factory's properties into the configuration held by the shared ConfigContext.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

import java.util.Map;

public final class Hibernate51BootstrapScanner extends AbstractHibernate51Scanner{
    public Hibernate51BootstrapScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        // The raw Map cast skips generic type checking of the properties passed to
        // mergeProperties.
        context.getConfig().mergeProperties((Map) getSessionFactory().getProperties());
    }

    @Override
    public final int getSignature() {
        return 2137312637;
    }
}
