/*
 * Logs each event as one line with its priority, class simple name, description and info URL,
 * choosing the log level from the priority.
 */
package io.hypersistence.optimizer.core.event;

import io.hypersistence.optimizer.util.LogUtils;

/**
 * {@code LogEventHandler} - logs a given {@literal event}
 *
 */
public final class LogEventHandler implements EventHandler {

	public static final EventHandler INSTANCE = new LogEventHandler();

	private static final String LOG_MESSAGE = "{} - {} - {} For more info about this event, check out this User Guide link - {}";

	@Override
	public void handle(Event event) {
		// BLOCKER and CRITICAL share the error level, MAJOR maps to warn and MINOR to info, so
		// every Priority constant has a case.
		switch ( event.getPriority() ) {
			case CRITICAL:
			case BLOCKER:
				LogUtils.LOGGER.error( LOG_MESSAGE, event.getPriority(), event.getClass().getSimpleName(), event.getDescription(), event.getInfoUrl() );
				break;
			case MAJOR:
				LogUtils.LOGGER.warn( LOG_MESSAGE, event.getPriority(), event.getClass().getSimpleName(), event.getDescription(), event.getInfoUrl() );
				break;
			case MINOR:
				LogUtils.LOGGER.info( LOG_MESSAGE, event.getPriority(), event.getClass().getSimpleName(), event.getDescription(), event.getInfoUrl() );
				break;
		}
	}
}
