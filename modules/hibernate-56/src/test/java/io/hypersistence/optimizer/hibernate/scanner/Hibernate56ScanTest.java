package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.scan.AbstractJpaScanTest;

/**
 * The job tests, run against Hibernate 5.6.
 */
public class Hibernate56ScanTest extends AbstractJpaScanTest {
}
