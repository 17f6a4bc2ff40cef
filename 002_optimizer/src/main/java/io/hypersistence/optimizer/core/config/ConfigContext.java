package io.hypersistence.optimizer.core.config;

/**
 * {@code ConfigContext} - the {@link Config} that the scanners and decorators of one scan share
 *
 */
public class ConfigContext {

	private final Config config;

	public ConfigContext(Config config) {
		this.config = config;
	}

	public Config getConfig() {
		return config;
	}
}
