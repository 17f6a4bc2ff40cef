package io.hypersistence.optimizer.core.action;

import io.hypersistence.optimizer.core.config.ConfigContext;

/**
 * {@code ActionFactory} - creates the {@link Action}s that its {@link ActionExecutor} runs
 *
 */
public interface ActionFactory {

	/**
	 * Null for a decorator until it gets its context.
	 */
	ConfigContext getContext();

	int getSignature();
}
