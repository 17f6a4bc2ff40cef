package io.hypersistence.optimizer.hibernate.event.mapping.basic;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * <code>EnumTypeStringEvent</code> occurs when an
 * enum is mapped by using the EnumType.STRING strategy,
 * which is more memory intensive than EnumType.ORDINAL
 *
 */
public class EnumTypeStringEvent extends EntityAttributeMappingEvent {

    public EnumTypeStringEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    @Override
    public Priority getPriority() {
        // Ranked MAJOR, the same as the other per-attribute mapping warnings in this package.
        return Priority.MAJOR;
    }

    @Override
    public String getDescription() {
        // Two placeholders: the attribute name first, then the entity name. No enum type or
        // constant names are included in the message.
        return String.format(
            "The [%s] enum attribute in the [%s] entity uses the EnumType.STRING strategy, " +
            "which has a bigger memory footprint than EnumType.ORDINAL.",
            getEntityAttribute(),
            getEntityName()
        );
    }
}
