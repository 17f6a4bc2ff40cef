/*
 * Logs any exception at error level, choosing the message by exception type and by whether a
 * throwing stack frame can be found.
 */
package io.hypersistence.optimizer.core.exception;

import io.hypersistence.optimizer.util.ExceptionUtils;
import io.hypersistence.optimizer.util.LogUtils;

/**
 * {@code DefaultExceptionHandler} - Logs exception messages with {@code ERROR} level.
 *
 */
public final class DefaultExceptionHandler implements ExceptionHandler {

	/**
	 * {@code ExceptionHandler} singleton instance
	 */
	public static final ExceptionHandler INSTANCE = new DefaultExceptionHandler();

	@Override
	public void handle(Exception e) {
		// License exceptions log only their message, without the exception itself.
		if ( e instanceof HypersistenceOptimizerLicenseException ) {
			LogUtils.LOGGER.error( e.getMessage() );
		}
		else {
			// A null frame falls back to naming this handler's class; both branches pass the
			// exception itself to the logger.
			StackTraceElement thrownBy = ExceptionUtils.getThrownBy( e );
			if ( thrownBy != null ) {
				LogUtils.LOGGER.error(
						String.format(
								"The [%s] encountered a problem when calling the [%s] method.",
								thrownBy.getClassName(),
								thrownBy.getMethodName() ),
						e
				);
			}
			else {
				LogUtils.LOGGER.error(
						String.format(
								"Exception caught by [%s]",
								getClass().getName() ),
						e
				);
			}
		}
	}
}
