package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.scan.AbstractJpaScanTest;

/**
 * The job tests, run against Hibernate 5.1.
 */
public class Hibernate51ScanTest extends AbstractJpaScanTest {
}
