/*
 * Reports an identifier attribute declared with a primitive type as a MINOR finding. The message
 * names the primitive type and its wrapper, as returned by ReflectionUtils.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.identifier;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;
import io.hypersistence.optimizer.util.ReflectionUtils;

/**
 * <code>PrimitiveIdentifierEvent</code> occurs when an identifier attribute uses
 * a primitive type for the identifier attribute type
 * instead of using its Wrapper equivalent.
 *
 */
public class PrimitiveIdentifierEvent extends EntityAttributeMappingEvent {

	/**
	 * Type of the identifier attribute, used to build both type names in the message.
	 */
	private final Class identifierClass;

	public PrimitiveIdentifierEvent(Class entityClass, String entityAttribute, Class identifierClass) {
		super(entityClass, entityAttribute);
		this.identifierClass = identifierClass;
	}

	public Class getIdentifierClass() {
		return identifierClass;
	}

	@Override
	public Priority getPriority() {
		// MINOR.
		return Priority.MINOR;
	}

	@Override
	public String getDescription() {
		// The third placeholder uses the simple name and the fourth the wrapper's full name; for
		// example, int.class prints as int. A null identifierClass makes getSimpleName throw
		// NullPointerException.
		return String.format(
			"The [%s] identifier attribute in the [%s] entity uses a primitive type [%s]. " +
			"Consider using a Wrapper instead [%s].",
			getEntityAttribute(),
			getEntityName(),
			identifierClass.getSimpleName(),
			ReflectionUtils.getWrapperClass(identifierClass).getName()
		);
	}
}
