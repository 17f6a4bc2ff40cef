/*
 * Unchecked abstract base for this library's own failures; its protected constructors let only
 * subclasses create instances, mirroring the four RuntimeException constructors.
 */
package io.hypersistence.optimizer.core.exception;

/**
 * {@code HypersistenceOptimizerException} - {@link Exception} thrown for specific Hypersistence Optimizer reasons
 *
 */
public abstract class HypersistenceOptimizerException extends RuntimeException {

	protected HypersistenceOptimizerException() {
	}

	protected HypersistenceOptimizerException(String message) {
		super( message );
	}

	protected HypersistenceOptimizerException(String message, Throwable cause) {
		super( message, cause );
	}

	protected HypersistenceOptimizerException(Throwable cause) {
		super( cause );
	}
}
