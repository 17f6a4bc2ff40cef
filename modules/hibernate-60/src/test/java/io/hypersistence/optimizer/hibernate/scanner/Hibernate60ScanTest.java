package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.LargeColumnEvent;
import io.hypersistence.optimizer.scan.AbstractScanTest;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.envers.Audited;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A Hibernate 6 factory is a jakarta EntityManagerFactory, so the JpaConfig route (javax) does
 * not apply: the tests go through HibernateConfig, over jakarta entities.
 */
public class Hibernate60ScanTest extends AbstractScanTest {

	@Override
	protected Class<?>[] getEntityClasses() {
		return new Class<?>[] { Post.class, PostComment.class };
	}

	/**
	 * Envers maps the audit entity of {@link Book} as a dynamic Map entity, whose events carry the
	 * entity name that the Envers filter matches.
	 */
	@Test
	public void testMappingEventsSkipAuditEntities() {
		SessionFactory sessionFactory = new Configuration()
				.setProperty( "hibernate.connection.url", "jdbc:h2:mem:audit" )
				.setProperty( "hibernate.hbm2ddl.auto", "create-drop" )
				.addAnnotatedClass( Book.class )
				.buildSessionFactory();
		try {
			List<Class> largeColumnEntities = new ArrayList<Class>();
			for ( Event event : scan( new HibernateConfig( sessionFactory ) ) ) {
				if ( event instanceof LargeColumnEvent ) {
					largeColumnEntities.add( ( (LargeColumnEvent) event ).getEntityClass() );
				}
			}
			assertEquals( List.of( Book.class ), largeColumnEntities );
		}
		finally {
			sessionFactory.close();
		}
	}

	@Entity(name = "Book")
	@Audited
	public static class Book {

		@Id
		private Long id;

		@Lob
		private byte[] cover;
	}
}
