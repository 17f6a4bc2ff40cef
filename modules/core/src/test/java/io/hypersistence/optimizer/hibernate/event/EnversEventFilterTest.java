/*
 * Checks that the Envers filter, once registered on a Config, drops events about audit entities
 * and keeps the rest, reading the audit table suffix from the Config's Hibernate properties when
 * events are sent.
 */
package io.hypersistence.optimizer.hibernate.event;

import io.hypersistence.optimizer.core.config.Config;
import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.core.event.ListEventHandler;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.EagerFetchingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.IdentityGeneratorEvent;
import io.hypersistence.optimizer.scan.Post;
import io.hypersistence.optimizer.util.ReflectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.envers.DefaultRevisionEntity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class EnversEventFilterTest {

	@Test
	public void testRegisteredFilterDropsAuditEntityEvents() {
		Config config = new HibernateConfig( null );
		ListEventHandler handler = new ListEventHandler();
		config.setEventHandler( handler );
		new EnversEventFilter().register( config );
		// The scanners fill the Config's hibernateProperties map after the filter captured it.
		Map<String, Object> hibernateProperties = ReflectionUtils.getFieldValue( config, "hibernateProperties" );
		// With the suffix set to _LOG, an entity name ending in _LOG counts as audited, while one
		// ending in _AUD no longer does.
		hibernateProperties.put( "org.hibernate.envers.audit_table_suffix", "_LOG" );
		Event postEvent = new IdentityGeneratorEvent( Post.class, "id", "identity", true );
		// The revision entity class itself is expected to be filtered out.
		Event revisionEvent = new IdentityGeneratorEvent( DefaultRevisionEntity.class, "id", "identity", true );
		Event auditEvent = new EagerFetchingEvent( HashMap.class, "post" );
		// The two EagerFetchingEvents are built alike; only the entity name set by reflection
		// tells them apart for the filter.
		ReflectionUtils.setFieldValue( auditEvent, "entityName", "PostComment_LOG" );
		Event mapEvent = new EagerFetchingEvent( HashMap.class, "post" );
		ReflectionUtils.setFieldValue( mapEvent, "entityName", "PostComment_AUD" );

		for ( Event event : List.of( postEvent, revisionEvent, auditEvent, mapEvent ) ) {
			config.getEventSender().send( event );
		}

		// Post passes, the revision entity and PostComment_LOG are dropped, and PostComment_AUD
		// passes, so two events remain in send order.
		assertEquals( List.of( postEvent, mapEvent ), handler.getEvents() );
	}
}
