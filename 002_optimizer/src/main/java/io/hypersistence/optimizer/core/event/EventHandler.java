package io.hypersistence.optimizer.core.event;

/**
 * {@code EventHandler} - handles a given {@literal event}
 *
 */
public interface EventHandler {

	/**
	 * AbstractEventSender calls this with events that passed filtering and were decorated.
	 */
	void handle(Event event);
}
