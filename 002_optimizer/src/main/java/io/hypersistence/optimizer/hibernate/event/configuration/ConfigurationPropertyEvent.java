package io.hypersistence.optimizer.hibernate.event.configuration;

import io.hypersistence.optimizer.core.event.AbstractEvent;

/**
 * {@code ConfigurationPropertyEvent} signifies that the value of a given Hibernate 
 * configuration property might require to be reviewed.
 */
public abstract class ConfigurationPropertyEvent extends AbstractEvent {

    /**
     * Subclasses pass the property name here, and their descriptions insert it into the message
     * through getConfigurationProperty.
     */
    private final String configurationProperty;

    public ConfigurationPropertyEvent(String configurationProperty) {
        this.configurationProperty = configurationProperty;
    }

    /**
     * Get the Hibernate configuration property name.
     *
     * @return the configuration property name that's relevant for this event
     */
    public String getConfigurationProperty() {
        return configurationProperty;
    }
}
