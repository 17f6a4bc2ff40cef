/*
 * Hands the shared ConfigContext to the Hibernate session factory by treating the factory itself
 * as a ContextConfigSetter; when the factory is not one, scan logs a warning instead of failing.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;
import io.hypersistence.optimizer.util.LogUtils;

public final class Hibernate51RuntimeScanner extends AbstractHibernate51Scanner{
    public Hibernate51RuntimeScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        try {
            // Class.cast throws ClassCastException for a factory that does not implement
            // ContextConfigSetter, and the catch turns that into the warning.
            ContextConfigSetter contextConfigSetter = ContextConfigSetter.class.cast(getSessionFactory());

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
