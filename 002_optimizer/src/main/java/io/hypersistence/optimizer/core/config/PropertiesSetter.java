package io.hypersistence.optimizer.core.config;

import java.util.Map;

/**
 * {@code PropertiesSetter} - takes the {@link Config} properties once they are merged
 *
 */
public interface PropertiesSetter {

	void setProperties(Map<String, Object> properties);
}
