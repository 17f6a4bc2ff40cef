package io.hypersistence.optimizer.core.config;

/**
 * {@code ContextConfigSetter} - a decorated factory whose runtime checks start once it gets the {@link ConfigContext}
 *
 */
public interface ContextConfigSetter {

	void setContext(ConfigContext context);
}
