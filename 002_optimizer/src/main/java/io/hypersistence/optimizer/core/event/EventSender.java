package io.hypersistence.optimizer.core.event;

/**
 * {@code EventSender} - sends out a given {@literal event}
 *
 */
public interface EventSender {

	/**
	 * AbstractEventSender drops the event when its filter rejects it.
	 */
	void send(Event event);
}
