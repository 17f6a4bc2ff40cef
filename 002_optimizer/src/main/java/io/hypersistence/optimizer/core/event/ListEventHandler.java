/*
 * Stores every handled event in a copy-on-write list that getEvents exposes directly. Once
 * setProperties has set a cap, each add that pushes the size past the cap drops the oldest
 * entries, and a warning is logged the first time this happens.
 */
package io.hypersistence.optimizer.core.event;

import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.PropertiesSetter;
import io.hypersistence.optimizer.util.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@code ListEventHandler} - collects {@link Event}s in a {@literal list} for later inspection
 *
 */
public final class ListEventHandler implements EventHandler, PropertiesSetter {

	private List<Event> events;

	/**
	 * Null until setProperties runs, so no trimming happens before then.
	 */
	private volatile Integer maxEventSize;

	private AtomicBoolean eventsTrimmed;

	public ListEventHandler() {
		this.events = new CopyOnWriteArrayList<Event>();
		this.eventsTrimmed = new AtomicBoolean();
	}

	public List<Event> getEvents() {
		return events;
	}

	@Override
	public void handle(Event event) {
		events.add( event );
		if ( this.maxEventSize != null ) {
			if ( events.size() > this.maxEventSize ) {
				// warn only once, then keep dropping the oldest events
				if ( !eventsTrimmed.get() && eventsTrimmed.compareAndSet( false, true ) ) {
					LogUtils.LOGGER.warn( "The Event list reached the maximum size of [" + this.maxEventSize + "], so it's going to be trimmed from now on!" );
				}
				// Example with a cap of 3 holding a, b, c: adding d gives size 4, so a is removed,
				// leaving b, c, d.
				while ( events.size() > this.maxEventSize ) {
					events.remove( 0 );
				}
			}
		}
	}

	@Override
	public void setProperties(Map<String, Object> properties) {
		maxEventSize = Config.Property.getValue( properties, "hypersistence.max_event_size", 25000 );
	}
}
