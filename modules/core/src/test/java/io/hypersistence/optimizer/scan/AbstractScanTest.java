/*
 * Holds the scan tests shared by the Hibernate version modules and the helpers they use. Each test
 * builds a HibernateConfig over a lazily built, class-wide SessionFactory. Then scan installs a
 * ListEventHandler, runs ScanRunner and returns the collected events. Around every test the global
 * LogUtils.LOGGER is swapped for a wrapper that records warning messages, and afterwards the
 * original is put back, so assertWarning can check what the scan logged. The assert helpers search
 * events or warnings by type and substring, and fail with the whole list when nothing matches.
 */
package io.hypersistence.optimizer.scan;

import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.core.event.ListEventHandler;
import io.hypersistence.optimizer.core.service.ScanRunner;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchSizeEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.schema.SchemaGenerationEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.UnidirectionalOneToManyJoinTableEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.EagerFetchingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.IdentityGeneratorEvent;
import io.hypersistence.optimizer.util.LogUtils;
import io.hypersistence.optimizer.util.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.stat.Statistics;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * One test a job, run through the start the way an application runs it: each version module
 * extends this class, whose factory maps {@link Post} and {@link PostComment} on an in-memory
 * database at {@link #URL}, with {@code hibernate.hbm2ddl.auto} set to create-drop.
 */
public abstract class AbstractScanTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named H2 in-memory database alive while no connection is open,
	 * so the schema outlives each session.
	 */
	public static final String URL = "jdbc:h2:mem:scan;DB_CLOSE_DELAY=-1";

	/**
	 * JUnit creates a new instance per test method by default, so this list starts empty in each
	 * test.
	 */
	private final List<String> warnings = new ArrayList<String>();

	/**
	 * The logger in place before recordWarnings, kept so restoreLogger can put it back.
	 */
	private Logger logger;

	/**
	 * Static, so one factory serves every test of the class; a subclass that declares its own
	 * field keeps a separate one.
	 */
	private static SessionFactory sessionFactory;

	/**
	 * A factory shared by the tests of the class, built by {@link Configuration}, whose methods used
	 * here are the same from Hibernate 3.6 on. Versions that build it otherwise override this.
	 */
	protected SessionFactory getSessionFactory() {
		if ( sessionFactory == null ) {
			Configuration configuration = new Configuration()
					.setProperty( "hibernate.connection.url", URL )
					.setProperty( "hibernate.hbm2ddl.auto", "create-drop" );
			for ( Class<?> entityClass : getEntityClasses() ) {
				configuration.addAnnotatedClass( entityClass );
			}
			sessionFactory = configuration.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * {@link Post} and {@link PostComment}, or the same entities mapped with another persistence API.
	 */
	protected Class<?>[] getEntityClasses() {
		return new Class<?>[] { Post.class, PostComment.class };
	}

	@BeforeEach
	public void recordWarnings() {
		logger = LogUtils.LOGGER;
		// Only warn calls are recorded, as the raw message without its args applied; every call is
		// then passed on to the saved logger.
		LogUtils.LOGGER = new Logger() {
			@Override
			public void info(String message, Object... args) {
				logger.info( message, args );
			}

			@Override
			public void warn(String message, Object... args) {
				warnings.add( message );
				logger.warn( message, args );
			}

			@Override
			public void error(String message, Object... args) {
				logger.error( message, args );
			}

			@Override
			public void error(String message, Throwable t) {
				logger.error( message, t );
			}
		};
	}

	@AfterEach
	public void restoreLogger() {
		// Without this, the next recordWarnings would wrap this wrapper, and earlier tests' lists
		// would keep collecting warnings.
		LogUtils.LOGGER = logger;
	}

	protected List<Event> scan(Config config) {
		ListEventHandler handler = new ListEventHandler();
		// Must come before ScanRunner.run, or the events would not reach this list.
		config.setEventHandler( handler );
		ScanRunner.run( config );
		return handler.getEvents();
	}

	@Test
	public void testBootstrapMergesFactoryProperties() {
		Config config = new HibernateConfig( getSessionFactory() );
		scan( config );
		// Passes only if the scan copied the factory's connection URL into the Config properties.
		assertEquals( URL, config.getProperties().get( "hibernate.connection.url" ) );
	}

	@Test
	public void testMappingEvents() {
		List<Event> events = scan( new HibernateConfig( getSessionFactory() ) );
		assertMappingEvent( events, IdentityGeneratorEvent.class, "Post", "[id] identifier attribute" );
		assertMappingEvent( events, EagerFetchingEvent.class, "PostComment", "[post] attribute" );
		assertMappingEvent( events, UnidirectionalOneToManyJoinTableEvent.class, "Post", "[comments] one-to-many" );
	}

	@Test
	public void testConfigurationEvents() {
		List<Event> events = scan( new HibernateConfig( getSessionFactory() ) );
		assertEvent( events, JdbcBatchSizeEvent.class, "[hibernate.jdbc.batch_size]" );
		assertEvent( events, SchemaGenerationEvent.class, "[create-drop]" );
	}

	@Test
	public void testConfigurationScanClosesItsSession() {
		Statistics statistics = getSessionFactory().getStatistics();
		// Enabled on the shared factory before the scan, so the counts cover the sessions the scan
		// opens; equal counts mean each of them was closed.
		statistics.setStatisticsEnabled( true );
		scan( new HibernateConfig( getSessionFactory() ) );
		assertEquals( statistics.getSessionOpenCount(), statistics.getSessionCloseCount() );
	}

	@Test
	public void testRuntimeWarnsWhenNotDecorated() {
		scan( new HibernateConfig( getSessionFactory() ) );
		assertWarning( "The Hibernate SessionFactory is not decorated" );
	}

	protected void assertWarning(String fragment) {
		for ( String warning : warnings ) {
			// Any recorded warning containing the fragment as a substring satisfies the check.
			if ( warning.contains( fragment ) ) {
				return;
			}
		}
		fail( "No warning holds [" + fragment + "]: " + warnings );
	}

	protected static void assertEvent(List<Event> events, Class<? extends Event> eventClass, String fragment) {
		for ( Event event : events ) {
			// isInstance also accepts subclasses of eventClass, and the fragment only has to occur
			// somewhere in the description.
			if ( eventClass.isInstance( event ) && event.getDescription().contains( fragment ) ) {
				return;
			}
		}
		fail( "No " + eventClass.getSimpleName() + " holds [" + fragment + "] in " + events );
	}

	protected static void assertMappingEvent(List<Event> events, Class<? extends EntityMappingEvent> eventClass, String entity, String fragment) {
		for ( Event event : events ) {
			// The cast holds because isInstance already passed for a subtype of
			// EntityMappingEvent, and && stops before it otherwise; the entity is compared by
			// simple class name.
			if ( eventClass.isInstance( event ) && event.getDescription().contains( fragment ) &&
					entity.equals( ( (EntityMappingEvent) event ).getEntityClass().getSimpleName() ) ) {
				return;
			}
		}
		fail( "No " + eventClass.getSimpleName() + " of " + entity + " holds [" + fragment + "] in " + events );
	}
}
