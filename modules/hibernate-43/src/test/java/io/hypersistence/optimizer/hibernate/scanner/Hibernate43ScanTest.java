package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.scan.AbstractJpaScanTest;

/**
 * The job tests, run against Hibernate 4.3.
 */
public class Hibernate43ScanTest extends AbstractJpaScanTest {
}
