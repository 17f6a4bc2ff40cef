package io.hypersistence.optimizer.core.event;

/**
 * {@code EmptyEventFilter} - {@link EventFilter} used as a NoOp method default
 *
 */
public final class EmptyEventFilter implements EventFilter {

	public static final EventFilter INSTANCE = new EmptyEventFilter();

	@Override
	public boolean accept(Event event) {
		// Accepts every event, so nothing is filtered out.
		return true;
	}
}
