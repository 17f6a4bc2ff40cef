/*
 * Hands the shared ConfigContext to the session factory when that factory implements
 * ContextConfigSetter, which enables runtime checks. A plain cast is used, so an undecorated
 * factory raises ClassCastException, which is caught and logged as a warning rather than thrown.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;
import io.hypersistence.optimizer.util.LogUtils;

/**
 * <code>Hibernate50RuntimeScanner</code> - Hibernate 5.0 runtime scanner
 *
 */
public final class Hibernate50RuntimeScanner extends AbstractHibernate50Scanner {

    public Hibernate50RuntimeScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public void scan() {
        // A null factory passes Class.cast as null and then fails at setContext; that also ends in
        // the warning.
        try {
            ContextConfigSetter contextConfigSetter =
                ContextConfigSetter.class.cast(getSessionFactory());
            contextConfigSetter.setContext(context);
        } catch (Exception e) {
            LogUtils.LOGGER.warn(
                "The Hibernate SessionFactory is not decorated by Hypersistence Optimizer, " +
                "and, for this reason, the runtime checks will be disabled."
            );
        }
    }

	@Override
	public final int getSignature() {
		return -173352958;
	}
}
