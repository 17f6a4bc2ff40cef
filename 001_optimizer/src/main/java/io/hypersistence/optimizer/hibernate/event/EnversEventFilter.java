/*
 * Drops entity mapping events raised for Envers revision and audit entities so they are not
 * reported. register installs the filter on the Config and captures the Config's Hibernate
 * properties. accept then resolves the audit suffix from those properties once, rejects matching
 * events and lets every other event through.
 */
package io.hypersistence.optimizer.hibernate.event;

import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.core.event.EventFilter;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;
import io.hypersistence.optimizer.util.ReflectionUtils;

import java.util.Map;

public class EnversEventFilter implements EventFilter {

    public static final EnversEventFilter INSTANCE = new EnversEventFilter();

    /**
     * Null when the Envers class cannot be loaded, and in that case register does not install this
     * filter.
     */
    private final Class<?> DEFAULT_REVISION_ENTITY_CLASS = ReflectionUtils.getClassOrNull("org.hibernate.envers.DefaultRevisionEntity");
    private Map<String, Object> hibernateProperties;
    private String auditTablePrefix;

    public void register(Config config) {
        if(DEFAULT_REVISION_ENTITY_CLASS != null) {
            config.setEventFilter(this);
        }
        hibernateProperties = (Map<String, Object>) ReflectionUtils.getFieldValue(config, "hibernateProperties");
    }

    @Override
    public boolean accept(Event event) {
        if (event instanceof EntityMappingEvent) {
            // Resolved lazily and cached, so the property map is read only on the first entity
            // mapping event; without the property it becomes _AUD.
            if(auditTablePrefix == null) {
                if(hibernateProperties != null) {
                    auditTablePrefix = (String) hibernateProperties.get(
                            "org.hibernate.envers.audit_table_suffix"
                    );
                }
                if(auditTablePrefix == null) {
                    auditTablePrefix = "_AUD";
                }
            }
            EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;
            Class<?> entityClass = entityMappingEvent.getEntityClass();
            // Rejects events whose entity class extends the revision entity, or is a Map type
            // whose entity name ends with the suffix.
            if ( entityClass != null &&
                    ( DEFAULT_REVISION_ENTITY_CLASS.isAssignableFrom(entityClass) ||
                      Map.class.isAssignableFrom(entityClass) && entityMappingEvent.getEntityName().endsWith(auditTablePrefix)
                    )
            ) {
                return false;
            }
        }
        return true;
    }
}
