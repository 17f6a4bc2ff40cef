package io.hypersistence.optimizer.scan;

import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.IdentityGeneratorEvent;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.Test;

/**
 * Adds the JPA route, for the versions whose factory is a javax EntityManagerFactory.
 */
public abstract class AbstractJpaScanTest extends AbstractScanTest {

	private static EntityManagerFactory entityManagerFactory;

	/**
	 * The Config of the JPA route, around an EntityManagerFactory that JPA builds from the "scan"
	 * unit of META-INF/persistence.xml, whose provider comes with Hibernate 4.3 and later. Older
	 * versions override this.
	 */
	protected JpaConfig newJpaConfig() {
		if ( entityManagerFactory == null ) {
			entityManagerFactory = Persistence.createEntityManagerFactory(
					"scan",
					Collections.singletonMap( "hibernate.connection.url", URL )
			);
		}
		return new JpaConfig( entityManagerFactory );
	}

	@Test
	public void testJpaRoute() {
		List<Event> events = scan( newJpaConfig() );
		assertMappingEvent( events, IdentityGeneratorEvent.class, "Post", "[id] identifier attribute" );
		assertWarning( "is not decorated" );
	}
}
