/*
 * Runs the shared scan tests against Hibernate 4.2, keeping the base SessionFactory and every base
 * test, and replacing only how the JPA factory is built.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.scan.AbstractJpaScanTest;
import io.hypersistence.optimizer.scan.Post;
import io.hypersistence.optimizer.scan.PostComment;

import org.hibernate.ejb.Ejb3Configuration;

public class Hibernate42ScanTest extends AbstractJpaScanTest {

	/**
	 * A Hibernate 4.2 EntityManagerFactory comes from the Ejb3Configuration of hibernate-entitymanager.
	 */
	@Override
	protected JpaConfig newJpaConfig() {
		// A new factory each call, over the same entities, URL and create-drop setting.
		return new JpaConfig( new Ejb3Configuration()
				.setProperty( "hibernate.connection.url", URL )
				.setProperty( "hibernate.hbm2ddl.auto", "create-drop" )
				.addAnnotatedClass( Post.class )
				.addAnnotatedClass( PostComment.class )
				.buildEntityManagerFactory() );
	}
}
