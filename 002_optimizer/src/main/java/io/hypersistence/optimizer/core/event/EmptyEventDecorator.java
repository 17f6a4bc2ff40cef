package io.hypersistence.optimizer.core.event;

/**
 * {@code EmptyEventDecorator} - {@link EventDecorator} used as a NoOp method default
 *
 */
public class EmptyEventDecorator implements EventDecorator {

	public static final EventDecorator INSTANCE = new EmptyEventDecorator();

	@Override
	public <E extends Event> E decorate(E event) {
		// Returns the same instance unchanged.
		return event;
	}
}
