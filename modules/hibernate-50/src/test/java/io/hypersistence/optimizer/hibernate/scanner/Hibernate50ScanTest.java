package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.scan.AbstractJpaScanTest;

/**
 * The job tests, run against Hibernate 5.0.
 */
public class Hibernate50ScanTest extends AbstractJpaScanTest {
}
