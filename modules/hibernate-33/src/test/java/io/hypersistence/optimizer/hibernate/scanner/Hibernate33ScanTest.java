package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchOrderInsertsEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.schema.SchemaGenerationEvent;
import io.hypersistence.optimizer.scan.AbstractJpaScanTest;
import io.hypersistence.optimizer.scan.Post;
import io.hypersistence.optimizer.scan.PostComment;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.ejb.Ejb3Configuration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

public class Hibernate33ScanTest extends AbstractJpaScanTest {

	private static SessionFactory sessionFactory;

	@Override
	protected SessionFactory getSessionFactory() {
		if ( sessionFactory == null ) {
			sessionFactory = new AnnotationConfiguration()
					.setProperty( "hibernate.connection.url", URL )
					.setProperty( "hibernate.hbm2ddl.auto", "create-drop" )
					.addAnnotatedClass( Post.class )
					.addAnnotatedClass( PostComment.class )
					.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * Hibernate 3.3 builds the JPA EntityManagerFactory apart from its SessionFactory.
	 */
	@Override
	protected JpaConfig newJpaConfig() {
		return new JpaConfig( new Ejb3Configuration()
				.setProperty( "hibernate.connection.url", URL )
				.setProperty( "hibernate.hbm2ddl.auto", "create-drop" )
				.addAnnotatedClass( Post.class )
				.addAnnotatedClass( PostComment.class )
				.buildEntityManagerFactory() );
	}

	/**
	 * The 3.3 bootstrap merges an empty map: no factory property reaches the Config, whose own
	 * properties still go to the event handler (here, a list size limit of one event).
	 */
	@Override
	@Test
	public void testBootstrapMergesFactoryProperties() {
		Config config = new HibernateConfig( getSessionFactory() );
		config.getProperties().put( "hypersistence.max_event_size", 1 );
		scan( config );
		assertFalse( config.getProperties().containsKey( "hibernate.connection.url" ) );
		assertWarning( "reached the maximum size of [1]" );
	}

	/**
	 * The H2Dialect of Hibernate 3.3 sets hibernate.jdbc.batch_size to 15, so the batching scan
	 * asks for the statement ordering instead of a batch size.
	 */
	@Override
	@Test
	public void testConfigurationEvents() {
		List<Event> events = scan( new HibernateConfig( getSessionFactory() ) );
		assertEvent( events, JdbcBatchOrderInsertsEvent.class, "[hibernate.order_inserts]" );
		assertEvent( events, SchemaGenerationEvent.class, "[create-drop]" );
	}
}
