/*
 * Runs the shared scan tests against Hibernate 3.6, keeping the base class Configuration route for
 * the SessionFactory and replacing only the JPA factory and the expected configuration events.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchOrderInsertsEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.schema.SchemaGenerationEvent;
import io.hypersistence.optimizer.scan.AbstractJpaScanTest;
import io.hypersistence.optimizer.scan.Post;
import io.hypersistence.optimizer.scan.PostComment;

import java.util.List;

import org.hibernate.ejb.Ejb3Configuration;
import org.junit.jupiter.api.Test;

public class Hibernate36ScanTest extends AbstractJpaScanTest {

	@Override
	protected JpaConfig newJpaConfig() {
		// Built anew on each call through Ejb3Configuration, with the same entities, URL and
		// create-drop setting as the base factory.
		return new JpaConfig( new Ejb3Configuration()
				.setProperty( "hibernate.connection.url", URL )
				.setProperty( "hibernate.hbm2ddl.auto", "create-drop" )
				.addAnnotatedClass( Post.class )
				.addAnnotatedClass( PostComment.class )
				.buildEntityManagerFactory() );
	}

	/**
	 * The 3.x H2Dialect sets hibernate.jdbc.batch_size to 15, so batching is on and the ordering
	 * event comes instead of the JdbcBatchSizeEvent.
	 */
	@Test
	@Override
	public void testConfigurationEvents() {
		// The factory comes from the base class, since getSessionFactory is not overridden here.
		List<Event> events = scan( new HibernateConfig( getSessionFactory() ) );
		assertEvent( events, JdbcBatchOrderInsertsEvent.class, "[hibernate.order_inserts]" );
		assertEvent( events, SchemaGenerationEvent.class, "[create-drop]" );
	}
}
