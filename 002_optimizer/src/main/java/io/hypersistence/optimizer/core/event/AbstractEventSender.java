/*
 * Routes each sent event through a subclass-supplied filter, decorator and handler, in that order.
 */
package io.hypersistence.optimizer.core.event;

/**
 * {@code AbstractEventSender} - Abstract {@link EventSender} implementation
 *
 */
public abstract class AbstractEventSender implements EventSender {

	protected abstract EventFilter getEventFilter();

	protected abstract EventDecorator getEventDecorator();

	protected abstract EventHandler getEventHandler();

	@Override
	public void send(Event event) {
		// Rejected events skip both decoration and handling.
		if ( getEventFilter().accept( event ) ) {
			getEventHandler().handle( getEventDecorator().decorate( event ) );
		}
	}
}
