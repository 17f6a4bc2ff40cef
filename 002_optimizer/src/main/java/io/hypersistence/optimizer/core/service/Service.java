package io.hypersistence.optimizer.core.service;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.scanner.Scanner;

import java.util.List;

/**
 * {@code Service} - retrieves {@link Scanner} list
 *
 */
public interface Service {

	/**
	 * Returns a {@literal list} of all processed {@link Scanner}s
	 *
	 * @param context {@link ConfigContext}
	 * @return {@literal list} of {@link Scanner}
	 */
	List<? extends Scanner> getScanners(ConfigContext context);
}
