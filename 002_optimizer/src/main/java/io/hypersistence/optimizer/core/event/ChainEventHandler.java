/*
 * Fans each event out to a list of handlers, calling them one after another in list order.
 */
package io.hypersistence.optimizer.core.event;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code ChainEventHandler} - chains multiple {@link EventHandler}s in a single execution unit
 *
 */
public final class ChainEventHandler implements EventHandler {

	private final List<EventHandler> handlers;

	public ChainEventHandler() {
		this( new ArrayList<EventHandler>() );
	}

	/**
	 * The given list is kept as it is, so later changes to it change which handlers run;
	 * getHandlers returns a copy instead.
	 */
	public ChainEventHandler(List<EventHandler> handlers) {
		this.handlers = handlers;
	}

	public List<EventHandler> getHandlers() {
		return new ArrayList<EventHandler>( handlers );
	}

	@Override
	public void handle(Event event) {
		for ( EventHandler handler : handlers ) {
			handler.handle( event );
		}
	}
}
