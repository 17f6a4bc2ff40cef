/*
 * Hands the scan's ConfigContext to a decorated session factory so that its runtime checks can
 * start. When the factory cannot give a ContextConfigSetter, the scanner logs a warning and the
 * scan goes on without runtime checks.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;
import io.hypersistence.optimizer.util.LogUtils;

/**
 * <code>Hibernate60RuntimeScanner</code> - Hibernate 6.0 runtime scanner
 *
 */
public final class Hibernate60RuntimeScanner extends AbstractHibernate60Scanner {

    public Hibernate60RuntimeScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public void scan() {
        try {
            ContextConfigSetter contextConfigSetter =
                getSessionFactory().unwrap(ContextConfigSetter.class);
            // A decorator's context stays null until this call.
            contextConfigSetter.setContext(context);
        } catch (Exception e) {
            // Any exception is caught here, including the unwrap failure of a plain factory, so it
            // never reaches ScanRunner and the remaining scanners still run.
            LogUtils.LOGGER.warn(
                "The Hibernate SessionFactory is not decorated, " +
                "and, for this reason, the runtime checks will be disabled."
            );
        }
    }

	@Override
	public final int getSignature() {
		return 2137312637;
	}
}
