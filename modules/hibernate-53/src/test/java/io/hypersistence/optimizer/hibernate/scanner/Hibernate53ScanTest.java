package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.scan.AbstractJpaScanTest;

/**
 * The job tests, run against Hibernate 5.3.
 */
public class Hibernate53ScanTest extends AbstractJpaScanTest {
}
