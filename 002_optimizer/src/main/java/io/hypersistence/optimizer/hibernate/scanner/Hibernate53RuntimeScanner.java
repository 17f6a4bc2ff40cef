/*
 * Hands the shared ConfigContext to the Hibernate session factory through its ContextConfigSetter
 * view; when the factory cannot supply one, scan logs a warning instead of failing.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;
import io.hypersistence.optimizer.util.LogUtils;

public final class Hibernate53RuntimeScanner extends AbstractHibernate53Scanner{
    public Hibernate53RuntimeScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        try {
            // unwrap throws when the factory cannot be viewed as a ContextConfigSetter, and
            // catching Exception keeps the scan going with runtime checks off.
            ContextConfigSetter contextConfigSetter = getSessionFactory().unwrap(ContextConfigSetter.class);

            contextConfigSetter.setContext(context);
        } catch (Exception e) {
            LogUtils.LOGGER.warn("The Hibernate SessionFactory is not decorated by Hypersistence Optimizer, and, for this reason, the runtime checks will be disabled.");
        }
    }

    @Override
    public final int getSignature() {
        return 2137312637;
    }
}
