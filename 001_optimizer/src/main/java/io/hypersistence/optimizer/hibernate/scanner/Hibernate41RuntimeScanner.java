/*
 * Connects the scanner's ConfigContext to a decorated Hibernate 4.1 factory so that runtime checks
 * can use it. scan chooses a route by the type of the Config. For a JpaConfig, unwrapDecorator
 * searches the EntityManagerFactory recursively for the Hibernate41 decorator. Any other config is
 * treated as a HibernateConfig whose session factory must itself implement ContextConfigSetter.
 * Both routes end in setContext(context), and an exception inside either try block is caught and
 * logged as a warning.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;
import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.hibernate.decorator.Hibernate41EntityManagerFactoryDecorator;
import io.hypersistence.optimizer.util.LogUtils;
import io.hypersistence.optimizer.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.persistence.EntityManagerFactory;

/**
 * <code>Hibernate41RuntimeScanner</code> - Hibernate 4.1 runtime scanner
 *
 */
public final class Hibernate41RuntimeScanner extends AbstractHibernate41Scanner {

    public Hibernate41RuntimeScanner(ConfigContext context) {
        super(context);
    }

    /**
     * Constant false override of the base-class hook; this scan takes its factory from the Config
     * rather than from getSessionFactory.
     */
    @Override
    protected boolean unwrapSessionFactory() {
        return false;
    }

    @Override
    public void scan() {
        Config config = context.getConfig();
        // Under JPA the factory may sit behind wrapper layers, so it is unwrapped recursively
        // instead of being cast directly.
        if(config instanceof JpaConfig) {
            try {
                JpaConfig jpaConfig = (JpaConfig) config;
                ContextConfigSetter contextConfigSetter = unwrapDecorator(
                    jpaConfig.getEntityManagerFactory()
                );
                contextConfigSetter.setContext(context);
            } catch (Exception e) {
                LogUtils.LOGGER.warn(
                    "The JPA EntityManagerFactory is not decorated by Hypersistence Optimizer, " +
                    "and, for this reason, the runtime checks will be disabled."
                );
            }
        } else {
            // The cast to HibernateConfig happens inside the try, so a config of any other type
            // ends in the same warning instead of an escaping ClassCastException.
            try {
                HibernateConfig hibernateConfig = (HibernateConfig) config;
                ContextConfigSetter contextConfigSetter = ContextConfigSetter.class.cast(
                    hibernateConfig.getSessionFactory()
                );
                contextConfigSetter.setContext(context);
            } catch (Exception e) {
                LogUtils.LOGGER.warn(
                    "The Hibernate SessionFactory is not decorated by Hypersistence Optimizer, " +
                    "and, for this reason, the runtime checks will be disabled."
                );
            }
        }
    }

    /**
     * Depth-first search for the decorator. It returns the factory if it already is one; otherwise
     * it recurses into each EntityManagerFactory value returned by a method, then each one held by
     * a field, and returns the first branch that succeeds. Example: a wrapper W with no such
     * methods and a field delegate holding decorator D resolves W, then delegate, then D.
     */
    private Hibernate41EntityManagerFactoryDecorator unwrapDecorator(EntityManagerFactory entityManagerFactory) {
        if(entityManagerFactory instanceof Hibernate41EntityManagerFactoryDecorator) {
            return (Hibernate41EntityManagerFactoryDecorator) entityManagerFactory;
        }

        for (Method method : ReflectionUtils.getMethodsWithReturnType(entityManagerFactory.getClass(), EntityManagerFactory.class)) {
            // A failing branch is skipped and the next candidate is tried. Failures include an
            // invocation error, a null value whose getClass throws, or no decorator below it.
            try {
                return unwrapDecorator((EntityManagerFactory) ReflectionUtils.invokeMethod(entityManagerFactory, method));
            } catch (Exception ignored) {}
        }

        for (Field field : ReflectionUtils.getFieldsOfType(entityManagerFactory.getClass(), EntityManagerFactory.class)) {
            try {
                return unwrapDecorator((EntityManagerFactory) ReflectionUtils.getFieldValue(entityManagerFactory, field));
            } catch (Exception ignored) {}
        }

        // Reached only when no method or field led to a decorator; scan catches this and logs the
        // warning.
        throw new IllegalArgumentException(
            "Could't unwrap the [" + entityManagerFactory + "] to the " + Hibernate41EntityManagerFactoryDecorator.class
        );
    }

	@Override
	public final int getSignature() {
		return -173352958;
	}
}
