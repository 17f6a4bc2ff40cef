package io.hypersistence.optimizer.core.action;

/**
 * {@code Action} - one check, run by an {@link ActionExecutor}
 *
 */
public interface Action {

	void execute();
}
