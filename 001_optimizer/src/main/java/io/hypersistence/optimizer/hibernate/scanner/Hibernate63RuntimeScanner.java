package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;
import io.hypersistence.optimizer.util.LogUtils;

/**
 * Set Hypersistence Optimizer on the Hibernate runtime.
 * <p>
 * Once set on the Hibernate runtime, Hypersistence Optimizer will check all Hibernate operations at runtime.
 */
public final class Hibernate63RuntimeScanner extends AbstractHibernateScanner {
    public Hibernate63RuntimeScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        // Any exception from unwrap or setContext is logged as a warning and swallowed, so the
        // scan never fails; the only effect is that runtime checks stay off.
        try {
            ContextConfigSetter contextConfigSetter = getSessionFactory().unwrap(ContextConfigSetter.class);
            contextConfigSetter.setContext(context);
        } catch (Exception e) {
            LogUtils.LOGGER.warn("The Hibernate SessionFactory is not decorated by Hypersistence Optimizer, and, for this reason, the runtime checks will be disabled.");
        }
    }
}
