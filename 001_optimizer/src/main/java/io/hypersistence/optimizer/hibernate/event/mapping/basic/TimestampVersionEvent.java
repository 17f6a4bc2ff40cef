/*
 * Reports a version attribute mapped to a timestamp column as a CRITICAL finding. Its description
 * gives clock reliability as the reason and suggests an integer column.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>TimestampVersionEvent</code> occurs when an attribute holding the entity version is mapped to a timestamp column.
 *
 */
public class TimestampVersionEvent extends EntityAttributeMappingEvent {

	public TimestampVersionEvent(Class entityClass, String entityAttribute) {
		super(entityClass, entityAttribute);
	}

	@Override
	public Priority getPriority() {
		// CRITICAL, while the wide integer version column in AbstractVersionColumnSizeEvent is
		// rated only MINOR.
		return Priority.CRITICAL;
	}

	@Override
	public String getDescription() {
		// The placeholders take the attribute name, then the entity name.
		return String.format(
			"The [%s] attribute in the [%s] entity " +
			"is mapped to a timestamp column. Physical clocks " +
			"are not reliable for concurrency control (e.g., NTP, leap seconds, timestamp granularity). " +
			"Consider using an integer-based column instead.",
			getEntityAttribute(),
			getEntityName()
		);
	}
}
