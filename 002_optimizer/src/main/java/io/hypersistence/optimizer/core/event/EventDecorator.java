package io.hypersistence.optimizer.core.event;

/**
 * {@code EventDecorator} - applies some transformation over {@literal event}
 *
 */
public interface EventDecorator {

	<E extends Event> E decorate(E event);
}
