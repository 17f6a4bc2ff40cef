package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;

/**
 * Scan Hibernate configuration properties before Hibernate is fully bootstrapped.
 * <p>
 * This way, Hypersistence Optimizer can use the same Hibernate configuration properties.
 */
public final class Hibernate71BootstrapScanner extends AbstractHibernateScanner {
    public Hibernate71BootstrapScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        // Copies the SessionFactory properties into the shared configuration, so later checks use
        // the same settings Hibernate runs with.
        context.getConfig().mergeProperties(getSessionFactory().getProperties());
    }
}
