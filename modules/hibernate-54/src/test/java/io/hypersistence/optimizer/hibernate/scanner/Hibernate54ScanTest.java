package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.scan.AbstractJpaScanTest;

/**
 * The job tests, run against Hibernate 5.4.
 */
public class Hibernate54ScanTest extends AbstractJpaScanTest {
}
