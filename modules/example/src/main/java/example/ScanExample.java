/*
 * Shows the whole scan route in one program: build a SessionFactory, wrap it in a HibernateConfig,
 * and collect events with a ListEventHandler set before ScanRunner.run. It then prints the events,
 * closing the factory in a finally block so the factory closes even if the scan throws.
 */
package example;

import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.core.event.ListEventHandler;
import io.hypersistence.optimizer.core.service.ScanRunner;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Builds a Hibernate 5.6 SessionFactory over three entities on an in-memory H2 database, scans it
 * and prints each event.
 */
public class ScanExample {

	public static void main(String[] args) {
		// create-drop makes Hibernate create the schema when the factory is built and drop it when
		// the factory closes.
		SessionFactory sessionFactory = new Configuration()
				.setProperty( "hibernate.connection.url", "jdbc:h2:mem:example" )
				.setProperty( "hibernate.hbm2ddl.auto", "create-drop" )
				.addAnnotatedClass( Post.class )
				.addAnnotatedClass( PostComment.class )
				.addAnnotatedClass( Tag.class )
				.buildSessionFactory();
		try {
			HibernateConfig config = new HibernateConfig( sessionFactory );
			ListEventHandler handler = new ListEventHandler();
			config.setEventHandler( handler );

			ScanRunner.run( config );

			List<Event> events = handler.getEvents();
			System.out.println( events.size() + " events:" );
			for ( Event event : events ) {
				System.out.println( event.getPriority() + " " + event.getClass().getSimpleName() + ": " + event.getDescription() );
			}
		}
		finally {
			sessionFactory.close();
		}
	}

	@Entity(name = "Post")
	public static class Post {

		@Id
		@GeneratedValue(strategy = GenerationType.IDENTITY)
		private Long id;

		private String title;

		@OneToMany
		private List<Tag> tags;
	}

	@Entity(name = "PostComment")
	public static class PostComment {

		/**
		 * SEQUENCE instead of IDENTITY, so this id is mapped differently from the Post one.
		 */
		@Id
		@GeneratedValue(strategy = GenerationType.SEQUENCE)
		private Long id;

		@ManyToOne
		private Post post;

		private String review;
	}

	@Entity(name = "Tag")
	public static class Tag {

		@Id
		private Long id;

		private String name;
	}
}
