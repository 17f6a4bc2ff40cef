package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.scan.AbstractJpaScanTest;

/**
 * The job tests, run against Hibernate 5.5.
 */
public class Hibernate55ScanTest extends AbstractJpaScanTest {
}
