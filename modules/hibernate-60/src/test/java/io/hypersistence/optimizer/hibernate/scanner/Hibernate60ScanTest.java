package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.scan.AbstractScanTest;

/**
 * A Hibernate 6 factory is a jakarta EntityManagerFactory, so the JpaConfig route (javax) does
 * not apply: the tests go through HibernateConfig, over jakarta entities.
 */
public class Hibernate60ScanTest extends AbstractScanTest {

	@Override
	protected Class<?>[] getEntityClasses() {
		return new Class<?>[] { Post.class, PostComment.class };
	}
}
