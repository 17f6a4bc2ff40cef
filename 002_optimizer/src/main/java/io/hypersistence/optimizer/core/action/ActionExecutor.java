package io.hypersistence.optimizer.core.action;

import io.hypersistence.optimizer.core.exception.DefaultExceptionHandler;

/**
 * {@code ActionExecutor} - runs the {@link Action}s of an {@link ActionFactory} in the caller's thread
 *
 */
public class ActionExecutor {

	/**
	 * Runs the actions of the given factory; it needs nothing else from it.
	 */
	public ActionExecutor(ActionFactory actionFactory) {
	}

	/**
	 * A failing action is handed to {@link DefaultExceptionHandler}, so it never stops the caller
	 * nor the actions that follow.
	 */
	public void execute(Action action) {
		try {
			action.execute();
		}
		catch ( Exception e ) {
			DefaultExceptionHandler.INSTANCE.handle( e );
		}
	}

	/**
	 * Runs a check from inside the application's own Hibernate call; failures are contained in the
	 * same way.
	 */
	public void executeThrough(Action action) {
		execute( action );
	}
}
