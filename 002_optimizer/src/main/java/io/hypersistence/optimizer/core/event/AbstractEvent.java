package io.hypersistence.optimizer.core.event;

import java.io.Serializable;

/**
 * {@code AbstractEvent} - Base class for all {@link Event} implementations
 *
 */
public abstract class AbstractEvent implements Event, Serializable {

	private static final String URL_TEMPLATE = "https://optimizer-docs.example/hypersistence-optimizer/docs/user-guide/#%s";

	/**
	 * The anchor is the event's simple class name, so renaming an event class changes its User
	 * Guide link.
	 */
	@Override
	public String getInfoUrl() {
		return String.format( URL_TEMPLATE, getClass().getSimpleName() );
	}
}
