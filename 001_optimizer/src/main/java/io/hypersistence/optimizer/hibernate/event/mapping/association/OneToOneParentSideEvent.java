/*
 * Reports, at CRITICAL priority, a one-to-one association mapped as the parent side. The
 * constructor records whether bytecode-enhanced lazy loading and the NO_PROXY option are present.
 * getDescription picks its second sentence from these flags and from whether the running Hibernate
 * version is at least ORM_55.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.HibernateVersion;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * An {@code OneToOneParentSideEvent } is emitted when a one-to-one association is mapped as the parent side of this relationship.
 *
 */
public class OneToOneParentSideEvent extends EntityAttributeMappingEvent {

    private final boolean enhancedForLazyLoading;

    private final boolean lazyToOneNoProxy;

    public OneToOneParentSideEvent(
        Class entityClass,
        String entityAttribute,
        boolean enhancedForLazyLoading,
        boolean lazyToOneNoProxy
    ) {
        super(entityClass, entityAttribute);
        this.enhancedForLazyLoading = enhancedForLazyLoading;
        this.lazyToOneNoProxy = lazyToOneNoProxy;

        // Before ORM_55, both flags together mean the side can be loaded lazily, so constructing
        // the event in that case throws IllegalStateException; from ORM_55 on no check is made.
        if(!HibernateVersion.isCurrentVersionAtLeast(HibernateVersion.ORM_55)) {
            if(enhancedForLazyLoading && lazyToOneNoProxy) {
                throw new IllegalStateException("This event should not be triggered if the parent-side can be fetched lazily!");
            }
        }
    }

    public boolean isEnhancedForLazyLoading() {
        return enhancedForLazyLoading;
    }

    public boolean isLazyToOneNoProxy() {
        return lazyToOneNoProxy;
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        StringBuilder descriptionBuilder = new StringBuilder(
            String.format(
            "The [%s] one-to-one association in the [%s] entity is mapped as the parent-side of this relationship. ",
            getEntityAttribute(),
            getEntityName()
        ));

        // From ORM_55 on only the enhancement flag matters: false adds the eager-fetch note, and
        // true adds nothing.
        if(HibernateVersion.isCurrentVersionAtLeast(HibernateVersion.ORM_55)) {
            if (!enhancedForLazyLoading) {
                descriptionBuilder.append(
                    "The parent-side of a one-to-one association is fetched eagerly unless bytecode enhancement lazy loading is enabled."
                );
            }
        } else if (!enhancedForLazyLoading) {
            // On older versions without enhancement, the note says that both enhancement and
            // NO_PROXY are required.
            descriptionBuilder.append(
                    "The parent-side of a one-to-one association is fetched eagerly unless bytecode enhancement lazy loading is enabled and the association is annotated with @LazyToOne(LazyToOneOption.NO_PROXY)."
            );
        } else if(!lazyToOneNoProxy) {
            // Reached on older versions when enhancedForLazyLoading is true and lazyToOneNoProxy
            // is false.
            descriptionBuilder.append(
                    "The parent-side of a one-to-one association is fetched eagerly even if bytecode enhancement lazy loading was enabled. In order to enable lazy loading, you need to annotate this association with @LazyToOne(LazyToOneOption.NO_PROXY)."
            );
        }

        // With ORM_55 or later and enhancement enabled, only the first sentence is returned.
        return descriptionBuilder.toString();
    }
}
