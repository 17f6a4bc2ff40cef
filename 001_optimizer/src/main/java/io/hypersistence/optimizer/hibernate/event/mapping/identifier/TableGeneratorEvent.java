/*
 * Reports an identifier using the TABLE strategy as a CRITICAL finding. Its advice depends on a
 * flag recording whether the database supports sequences.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>TableGeneratorEvent</code> occurs when the identifier uses the
 * TABLE strategy.
 *
 */
public class TableGeneratorEvent extends EntityAttributeMappingEvent {

	/**
	 * Chooses only the closing advice sentence; unlike IdentityGeneratorEvent, it does not affect
	 * the priority.
	 */
	private final boolean sequenceSupport;

	public TableGeneratorEvent(Class entityClass, String entityAttribute, boolean sequenceSupport) {
		super(entityClass, entityAttribute);
		this.sequenceSupport = sequenceSupport;
	}

	public boolean isSequenceSupport() {
		return sequenceSupport;
	}

	@Override
	public Priority getPriority() {
		// Always CRITICAL, whatever the value of sequenceSupport.
		return Priority.CRITICAL;
	}

	@Override
	public String getDescription() {
		// The base sentence is formatted first, so the advice appended below is plain text and is
		// never treated as a template.
		StringBuilder descriptionBuilder = new StringBuilder(String.format(
			"The [%s] identifier attribute in the [%s] entity uses the TABLE strategy, which does not scale very well.",
			getEntityAttribute(),
			getEntityName()
		));

		// sequenceSupport=true suggests SEQUENCE, and false falls back to IDENTITY with its batch
		// insert trade-off.
		if ( sequenceSupport ) {
			descriptionBuilder.append(" Consider using the SEQUENCE identifier strategy instead.");
		} else {
			descriptionBuilder.append(" Consider using the IDENTITY identifier strategy instead, even if it does not allow JDBC batch inserts.");
		}

		return descriptionBuilder.toString();
	}
}
