package io.hypersistence.optimizer.scan;

import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.IdentityGeneratorEvent;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * Adds the JPA route, for the versions whose factory is a javax EntityManagerFactory.
 */
public abstract class AbstractJpaScanTest extends AbstractScanTest {

	/**
	 * The Config of the JPA route, around this version's EntityManagerFactory. From Hibernate 5.2
	 * on, the SessionFactory is that factory; older versions override this.
	 */
	protected JpaConfig newJpaConfig() {
		return new JpaConfig( (EntityManagerFactory) getSessionFactory() );
	}

	@Test
	public void testJpaRoute() {
		List<Event> events = scan( newJpaConfig() );
		assertMappingEvent( events, IdentityGeneratorEvent.class, "Post", "[id] identifier attribute" );
		assertWarning( "is not decorated" );
	}
}
