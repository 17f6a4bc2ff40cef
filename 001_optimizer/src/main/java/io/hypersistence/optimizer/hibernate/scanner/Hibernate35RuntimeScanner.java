/*
 * Passes the ConfigContext to the Hibernate 3.5 decorator so that runtime checks are enabled. A
 * JpaConfig is handled by searching its EntityManagerFactory, and the factories reachable from it,
 * for a Hibernate35EntityManagerFactoryDecorator. Any other Config is used as a HibernateConfig
 * whose SessionFactory must itself implement ContextConfigSetter. Each failure, from a bad cast to
 * no decorator being found, becomes a logged warning, and scan returns normally.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.config.ContextConfigSetter;
import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.hibernate.decorator.Hibernate35EntityManagerFactoryDecorator;
import io.hypersistence.optimizer.util.LogUtils;
import io.hypersistence.optimizer.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.persistence.EntityManagerFactory;

/**
 * <code>Hibernate35RuntimeScanner</code> passes the {@link ConfigContext} to the decorated
 * EntityManagerFactory or SessionFactory so that the runtime checks can be enabled.
 *
 */
public final class Hibernate35RuntimeScanner 
        extends AbstractHibernate35Scanner {

    public Hibernate35RuntimeScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        Config config = context.getConfig();
        if (config instanceof JpaConfig) {
            try {
                JpaConfig jpaConfig = (JpaConfig) config;
                // A null factory or a failed search throws here, skipping setContext and landing
                // in the warning.
                ContextConfigSetter contextConfigSetter = unwrapDecorator(jpaConfig.getEntityManagerFactory());
                contextConfigSetter.setContext(context);
            } catch (Exception e) {
                LogUtils.LOGGER.warn("The JPA EntityManagerFactory is not decorated by Hypersistence Optimizer, and, for this reason, the runtime checks will be disabled.");
            }
        } else {
            try {
                // Configs that are not JpaConfig are assumed to be HibernateConfig; another
                // subtype throws ClassCastException, which the catch below handles.
                HibernateConfig hibernateConfig = (HibernateConfig) config;
                // The SessionFactory must itself be a ContextConfigSetter; if it is not, the cast
                // fails and runtime checks stay disabled.
                ContextConfigSetter contextConfigSetter = ContextConfigSetter.class.cast(hibernateConfig.getSessionFactory());
                contextConfigSetter.setContext(context);
            } catch (Exception e) {
                LogUtils.LOGGER.warn("The Hibernate SessionFactory is not decorated by Hypersistence Optimizer, and, for this reason, the runtime checks will be disabled.");
            }
        }
    }

	/**
	 * Walks the wrapper chain depth first. A decorator instance is returned at once; otherwise
	 * each method returning EntityManagerFactory is invoked and its result searched, then each
	 * field of that type. The first successful branch wins. Exceptions from a branch, including
	 * the IllegalArgumentException of a nested dead end or a null result, only move on to the next
	 * candidate. When all fail, IllegalArgumentException is thrown.
	 */
	private Hibernate35EntityManagerFactoryDecorator unwrapDecorator(EntityManagerFactory entityManagerFactory) {
        if(entityManagerFactory instanceof Hibernate35EntityManagerFactoryDecorator) {
            return (Hibernate35EntityManagerFactoryDecorator) entityManagerFactory;
        }
        for(Method method : ReflectionUtils.getMethodsWithReturnType(entityManagerFactory.getClass(), EntityManagerFactory.class)) {
            try {
                return unwrapDecorator((EntityManagerFactory) ReflectionUtils.invokeMethod(entityManagerFactory, method));
            } catch (Exception e) {
                //not decorator yet
            }
        }
        for(Field field : ReflectionUtils.getFieldsOfType(entityManagerFactory.getClass(), EntityManagerFactory.class)) {
            try {
                return unwrapDecorator((EntityManagerFactory) ReflectionUtils.getFieldValue(entityManagerFactory, field));
            } catch (Exception e) {
                //not decorator yet
            }
        }
        throw new IllegalArgumentException(
            "Could't unwrap the ["+entityManagerFactory+"] to the " + Hibernate35EntityManagerFactoryDecorator.class
        );
    }

    @Override
    protected boolean unwrapSessionFactory() {
        // Reports false to the inherited unwrapSessionFactory hook.
        return false;
    }

    @Override
    public final int getSignature() {
        return -173352958;
    }
}
