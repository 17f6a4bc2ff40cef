/*
 * Reports an attribute mapped to a large column as a MAJOR finding. The two flags given at
 * construction decide whether the description also suggests @DynamicUpdate.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>LargeColumnEvent</code> occurs when an entity attribute is mapped to a large column like
 * JSON or a byte array.
 *
 */
public class LargeColumnEvent extends EntityAttributeMappingEvent {

	/**
	 * Whether the column may be written in UPDATE statements; combined with dynamicUpdate to pick
	 * the extra advice.
	 */
	private final boolean updatable;
	private final boolean dynamicUpdate;

	public LargeColumnEvent(Class entityClass, String entityAttribute, boolean updatable, boolean dynamicUpdate) {
		super(entityClass, entityAttribute);
		this.updatable = updatable;
		this.dynamicUpdate = dynamicUpdate;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public boolean isDynamicUpdate() {
		return dynamicUpdate;
	}

	@Override
	public Priority getPriority() {
		return Priority.MAJOR;
	}

	@Override
	public String getDescription() {
		// The builder holds a format template with two placeholders, not the finished text; the
		// real values are only filled in at the end.
		StringBuilder descriptionBuilder = new StringBuilder(
			"The [%s] attribute in the [%s] entity is mapped to a large column type. " +
				"Consider using either compact types or moving the large columns to separate tables " +
				"or using multiple entities mapped to the same database table so that you can choose " +
				"which properties are to be fetched from the database based on the entity type. " +
				"You should use the @Basic(fetch=LAZY) annotation and activate the bytecode enhancement " +
				"lazy loading mechanism as, otherwise, the column is fetched eagerly when loading the entity."
		);

		// The hint is added only for updatable=true and dynamicUpdate=false; for example,
		// updatable=false or dynamicUpdate=true leaves the base text alone.
		if (updatable && !dynamicUpdate) {
			descriptionBuilder
				.append(" You should use the @DynamicUpdate annotation so that the UPDATE statement " +
					"contains only the columns that have been modified by the currently running Persistence Context.");
		}

		// Formatting runs after the append, so any appended sentence becomes part of the template
		// and must not contain a stray percent sign.
		return String.format(
			descriptionBuilder.toString(),
			getEntityAttribute(),
			getEntityName()
		);
	}
}
