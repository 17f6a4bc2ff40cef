package io.hypersistence.optimizer.core.event;

/**
 * {@code EventFilter} - accepts or rejects a given {@literal event}
 *
 */
public interface EventFilter {

	/**
	 * Current {@literal event} is accepted by this {@link EventFilter} {@literal predicate}?
	 *
	 * @param event {@link Event}
	 * @return boolean
	 */
	boolean accept(Event event);
}
