/*
 * Shared base for findings about a version attribute mapped to a wide numeric column. Subclasses
 * give only the byte width, and this class turns it into a MINOR finding whose text includes that
 * width.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>AbstractVersionColumnSizeEvent</code> occurs when
 * an attribute holding the entity version is mapped to a large column.
 *
 */
public abstract class AbstractVersionColumnSizeEvent extends EntityAttributeMappingEvent {

	/**
	 * Package-private, so only subclasses in this package can be created.
	 */
	AbstractVersionColumnSizeEvent(Class entityClass, String entityAttribute) {
		super(entityClass, entityAttribute);
	}

	/**
	 * Each subclass returns the column width in bytes; getDescription reads it every time it
	 * builds the text.
	 */
	protected abstract int getVersionColumnByteCount();

	@Override
	public Priority getPriority() {
		return Priority.MINOR;
	}

	@Override
	public String getDescription() {
		// The width fills the third placeholder; for example, a return value of 8 produces "mapped
		// to a 8-byte numeric column".
		return String.format(
			"The [%s] attribute in the [%s] entity " +
			"is mapped to a %s-byte numeric column. If the entity is rarely changed, " +
			"consider using a more compact integer column type (e.g., smallint).",
			getEntityAttribute(),
			getEntityName(),
			getVersionColumnByteCount()
		);
	}
}
