package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.scan.AbstractJpaScanTest;
import io.hypersistence.optimizer.scan.Post;
import io.hypersistence.optimizer.scan.PostComment;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class Hibernate56ScanTest extends AbstractJpaScanTest {

	private static SessionFactory sessionFactory;

	@Override
	protected SessionFactory getSessionFactory() {
		if ( sessionFactory == null ) {
			sessionFactory = new Configuration()
					.setProperty( "hibernate.connection.url", URL )
					.setProperty( "hibernate.hbm2ddl.auto", "create-drop" )
					.addAnnotatedClass( Post.class )
					.addAnnotatedClass( PostComment.class )
					.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * A Hibernate 5.6 SessionFactory is the JPA EntityManagerFactory too.
	 */
	@Override
	protected JpaConfig newJpaConfig() {
		return new JpaConfig( getSessionFactory() );
	}
}
