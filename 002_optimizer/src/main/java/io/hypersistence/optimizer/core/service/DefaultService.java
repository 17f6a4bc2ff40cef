/*
 * Builds the list of scanners for a run by detecting the Hibernate version on the classpath and
 * instantiating version-specific scanner classes whose names are formed from that version number.
 * The bootstrap scanner always comes first. Mapping, configuration and runtime scanners follow in
 * that order, each only when its Config flag is on. A new list is built on every call.
 */
package io.hypersistence.optimizer.core.service;

import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.scanner.Scanner;
import io.hypersistence.optimizer.hibernate.HibernateVersion;
import io.hypersistence.optimizer.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code DefaultService} - loads all the default {@link Scanner} implementation
 *
 */
public final class DefaultService implements Service {

	public static final Service INSTANCE = new DefaultService();

	/**
	 * Each %d takes the two-digit version, so version 52 yields Hibernate52BootstrapScanner in the
	 * scanner package.
	 */
	private static final String HIBERNATE_BOOTSTRAP_SCANNER_TEMPLATE = "io.hypersistence.optimizer.hibernate.scanner.Hibernate%dBootstrapScanner";

	private static final String HIBERNATE_MAPPING_SCANNER_TEMPLATE = "io.hypersistence.optimizer.hibernate.scanner.Hibernate%dMappingScanner";

	private static final String HIBERNATE_CONFIGURATION_SCANNER_TEMPLATE = "io.hypersistence.optimizer.hibernate.scanner.Hibernate%dConfigurationScanner";

	private static final String HIBERNATE_RUNTIME_SCANNER_TEMPLATE = "io.hypersistence.optimizer.hibernate.scanner.Hibernate%dRuntimeScanner";

	@Override
	public List<? extends Scanner> getScanners(ConfigContext context) {
		// Throws IllegalStateException when no Hibernate version is detected, so no scanner is
		// created in that case.
		int hibernateMajorMinorVersion = HibernateVersion.getCurrentVersion().getMajorMinorVersion();
		Config config = context.getConfig();
		List<Scanner> scanners = new ArrayList<Scanner>(  );
		scanners.add(
			ReflectionUtils.<Scanner>newInstance(
				String.format(
					HIBERNATE_BOOTSTRAP_SCANNER_TEMPLATE,
					hibernateMajorMinorVersion
				),
				context
			)
		);
		if ( config.isMappingScannerEnabled() ) {
			scanners.add(
				ReflectionUtils.<Scanner>newInstance(
					String.format(
							HIBERNATE_MAPPING_SCANNER_TEMPLATE,
							hibernateMajorMinorVersion
					),
					context
				)
			);
		}
		if ( config.isConfigurationScannerEnabled() ) {
			scanners.add(
				ReflectionUtils.<Scanner>newInstance(
					String.format(
							HIBERNATE_CONFIGURATION_SCANNER_TEMPLATE,
							hibernateMajorMinorVersion
					),
					context
				)
			);
		}
		if ( config.isRuntimeScannerEnabled() ) {
			scanners.add(
				ReflectionUtils.<Scanner>newInstance(
					String.format(
							HIBERNATE_RUNTIME_SCANNER_TEMPLATE,
							hibernateMajorMinorVersion
					),
					context
				)
			);
		}
		// The caller receives a plain ArrayList that it may modify.
		return scanners;
	}
}
