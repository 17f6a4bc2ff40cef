package io.hypersistence.optimizer.core.service;

import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.scanner.Scanner;
import io.hypersistence.optimizer.hibernate.event.EnversEventFilter;

/**
 * {@code ScanRunner} - scans the application that the given {@link Config} holds and sends what it
 * finds as events through that {@link Config}
 *
 */
public final class ScanRunner {

	private ScanRunner() {
	}

	/**
	 * The Envers filter is registered before the scanners are built, so it sees every mapping event.
	 * Exceptions from building a scanner or from the bootstrap scan reach the caller.
	 */
	public static void run(Config config) {
		EnversEventFilter.INSTANCE.register( config );
		ConfigContext context = new ConfigContext( config );
		for ( Scanner scanner : DefaultService.INSTANCE.getScanners( context ) ) {
			scanner.scan();
		}
	}
}
