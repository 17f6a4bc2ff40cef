/*
 * Reports, at CRITICAL priority, a one-to-one association attribute mapped as the parent side.
 * Whether that side is fetched lazily depends on bytecode enhancement lazy loading and, before
 * Hibernate ORM 5.5, also on @LazyToOne(LazyToOneOption.NO_PROXY). The constructor records both
 * flags and rejects the combination that needs no alert. getDescription checks the running
 * Hibernate version again to choose which explanation to append.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.association;

import io.hypersistence.optimizer.hibernate.HibernateVersion;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityAttributeMappingEvent;

/**
 * {@code OneToOneParentSideEvent} represents an alert related to the one-to-one parent-side fetching strategy.
 *
 */
public class OneToOneParentSideEvent extends EntityAttributeMappingEvent {

    private boolean enhancedForLazyLoading;
    private boolean lazyToOneNoProxy;

    public OneToOneParentSideEvent(Class entityClass, String entityAttribute, boolean enhancedForLazyLoading, boolean lazyToOneNoProxy) {
        super(entityClass, entityAttribute);

        this.enhancedForLazyLoading = enhancedForLazyLoading;
        this.lazyToOneNoProxy = lazyToOneNoProxy;

        // Before ORM 5.5, enhancement combined with NO_PROXY means the parent side can already
        // load lazily, so creating this event throws IllegalStateException. From 5.5 on, no flag
        // combination is rejected.
        if(!HibernateVersion.isCurrentVersionAtLeast(HibernateVersion.ORM_55) && enhancedForLazyLoading && lazyToOneNoProxy) {
            throw new IllegalStateException("This event should not be triggered if the parent-side can be fetched lazily!");
        }
    }

    public boolean isEnhancedForLazyLoading() {
        return enhancedForLazyLoading;
    }

    public boolean isLazyToOneNoProxy() {
        return lazyToOneNoProxy;
    }

    @Override
    public Priority getPriority() {
        return Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        StringBuilder descriptionBuilder = new StringBuilder(
            String.format(
                "The [%s] one-to-one association in the [%s] entity is mapped as the parent-side of this relationship. ",
                getEntityAttribute(),
                getEntityClass().getName()
            )
        );

        // From ORM 5.5 only enhancement matters. When enhancement is enabled, no sentence is
        // appended, and the description is just the opening sentence.
        if ( HibernateVersion.isCurrentVersionAtLeast( HibernateVersion.ORM_55 ) ) {
            if(!enhancedForLazyLoading) {
                descriptionBuilder.append(
                    "The parent-side of a one-to-one association is fetched eagerly unless bytecode enhancement lazy loading is enabled."
                );
            }
        } else {
            if(!enhancedForLazyLoading) {
                descriptionBuilder.append(
                    "The parent-side of a one-to-one association is fetched eagerly unless bytecode enhancement lazy loading is enabled and the association is annotated with @LazyToOne(LazyToOneOption.NO_PROXY)."
                );
            } else if(!lazyToOneNoProxy) {
                // Reached before 5.5 when enhancement is on but NO_PROXY is absent. The case with
                // both flags set cannot reach here because the constructor rejects it.
                descriptionBuilder.append(
                    "The parent-side of a one-to-one association is fetched eagerly even if bytecode enhancement lazy loading was enabled. In order to enable lazy loading, you need to annotate this association with @LazyToOne(LazyToOneOption.NO_PROXY)."
                );
            }
        }

        return descriptionBuilder.toString();
    }
}
