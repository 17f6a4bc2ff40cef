package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

import java.util.Collections;

/**
 * <code>Hibernate33BootstrapScanner</code> prepares the {@link ConfigContext} by merging
 * the configuration properties used by Hibernate 3.3.
 *
 */
public final class Hibernate33BootstrapScanner
        extends AbstractHibernate33Scanner {

    public Hibernate33BootstrapScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        // Merges an empty map, so this version adds no factory properties at bootstrap.
        context.getConfig().mergeProperties(Collections.emptyMap());
    }

    @Override
    public final int getSignature() {
        // Same value as every other scanner shown.
        return -173352958;
    }
}
