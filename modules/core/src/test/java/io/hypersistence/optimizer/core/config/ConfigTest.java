/*
 * Tests Config built as a HibernateConfig: its event sender honours a filter set after the sender
 * was taken, the max_event_size property limits the handler's list, Config.Property.getValue
 * converts values to the type of the default, and Stringifier parses name-value text. JUnit
 * Jupiter creates a new test instance for each test method, so config and handler start fresh in
 * every test.
 */
package io.hypersistence.optimizer.core.config;

import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.core.event.EventSender;
import io.hypersistence.optimizer.core.event.ListEventHandler;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchOrderInsertsEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchSizeEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ConfigTest {

	private final Config config = new HibernateConfig( null );

	private final ListEventHandler handler = new ListEventHandler();

	@Test
	public void testSenderUsesTheFilterSetAfterItWasTaken() {
		// The handler must be set before events are sent, since it collects what the sender lets
		// through.
		config.setEventHandler( handler );
		// The sender is taken first, as the scanners take it, and the filter is set afterwards.
		EventSender sender = config.getEventSender();
		config.setEventFilter( event -> !( event instanceof JdbcBatchSizeEvent ) );
		Event accepted = new JdbcBatchOrderInsertsEvent();

		sender.send( new JdbcBatchSizeEvent() );
		sender.send( accepted );

		assertEquals( List.of( accepted ), handler.getEvents() );
	}

	@Test
	public void testMergedPropertiesLimitTheEventList() {
		config.setEventHandler( handler );
		config.getProperties().put( "hypersistence.max_event_size", "2" );
		// The merged value of 100 must not replace the 2 set just before, as the assertion below
		// shows.
		config.mergeProperties( Collections.<String, Object>singletonMap( "hypersistence.max_event_size", "100" ) );
		Event first = new JdbcBatchSizeEvent();
		Event second = new JdbcBatchSizeEvent();
		Event third = new JdbcBatchSizeEvent();

		// With a limit of 2, the third send pushes out the first event.
		for ( Event event : List.of( first, second, third ) ) {
			config.getEventSender().send( event );
		}

		// The configured value wins over the merged one, and the oldest event is dropped.
		assertEquals( List.of( second, third ), handler.getEvents() );
	}

	@Test
	public void testGetValueConvertsToTheDefaultValueType() {
		Map<String, Object> properties = new HashMap<String, Object>();
		// The spaces are trimmed on conversion: " 7 " yields 7 both as an Integer and as a Long.
		properties.put( "string", " 7 " );
		properties.put( "long", 3000L );
		properties.put( "text", "seven" );

		// An absent key and a null map both give the default back.
		assertEquals( 25000, Config.Property.getValue( properties, "absent", 25000 ) );
		assertEquals( 25000, Config.Property.getValue( null, "absent", 25000 ) );
		assertEquals( Integer.valueOf( 7 ), Config.Property.getValue( properties, "string", 100 ) );
		assertEquals( Long.valueOf( 7 ), Config.Property.getValue( properties, "string", 1000L ) );
		// A Long of 3000 becomes an Integer because the default of 250 is an Integer.
		assertEquals( Integer.valueOf( 3000 ), Config.Property.getValue( properties, "long", 250 ) );
		// Text that is not a number throws NumberFormatException instead of falling back to the
		// default.
		assertThrows( NumberFormatException.class, () -> Config.Property.getValue( properties, "text", 100 ) );
	}

	@Test
	public void testStringifierReadsNameValuePairs() {
		// Pairs are separated by ";" or ",", spaces around "=" are trimmed, and "no pair", which
		// has no "=", is left out.
		Map<String, Object> properties = new Config.Property.Stringifier(
				"hypersistence.query.max_result_size=10; hypersistence.query.timeout_millis = 50, no pair"
		).getProperties();

		assertEquals( 2, properties.size() );
		// Values stay as strings; only getValue turns "50" into the integer 50.
		assertEquals( "10", properties.get( "hypersistence.query.max_result_size" ) );
		assertEquals( 50, Config.Property.getValue( properties, "hypersistence.query.timeout_millis", 250 ) );
	}
}
