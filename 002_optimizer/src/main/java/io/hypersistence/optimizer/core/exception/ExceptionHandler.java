package io.hypersistence.optimizer.core.exception;

/**
 * {@code ExceptionHandler} - handles exceptions on specific application needs
 *
 */
public interface ExceptionHandler {

	/**
	 * Handles / Propagates a {@literal throwable}
	 *
	 * @param e {@link Exception}
	 */
	void handle(Exception e);
}
