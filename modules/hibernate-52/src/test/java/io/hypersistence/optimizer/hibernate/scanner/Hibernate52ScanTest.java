package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.scan.AbstractJpaScanTest;

/**
 * The job tests, run against Hibernate 5.2.
 */
public class Hibernate52ScanTest extends AbstractJpaScanTest {
}
