/*
 * License-related subtype built from a message only; DefaultExceptionHandler logs just that
 * message for it.
 */
package io.hypersistence.optimizer.core.exception;

/**
 * {@code HypersistenceOptimizerLicenseException} - license related {@link HypersistenceOptimizerException}
 *
 */
public final class HypersistenceOptimizerLicenseException extends HypersistenceOptimizerException {

	public HypersistenceOptimizerLicenseException(String message) {
		super( message );
	}
}
