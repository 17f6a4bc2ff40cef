/*
 * Exercises the event path in three ways. A sender built from AbstractEventSender passes every
 * event through its filter, and only accepted events go on to the decorator and then the handler.
 * A ChainEventHandler calls its handlers in list order, and the first exception ends the pass. A
 * HibernateConfig with no factory and no handler set sends events to java.util.logging. Each test
 * records calls into local lists, so the assertions read order and membership straight from them.
 */
package io.hypersistence.optimizer.core.event;

import io.hypersistence.optimizer.core.config.HibernateConfig;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchOrderInsertsEvent;
import io.hypersistence.optimizer.hibernate.event.configuration.batching.JdbcBatchSizeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class EventPathTest {

	@Test
	public void testRejectedEventsAreNeitherDecoratedNorHandled() {
		// Every event that reaches the filter, accepted or not, in arrival order.
		final List<Event> filtered = new ArrayList<Event>();
		final List<Event> decorated = new ArrayList<Event>();
		final ListEventHandler handler = new ListEventHandler();
		EventSender sender = new AbstractEventSender() {
			@Override
			protected EventFilter getEventFilter() {
				// ArrayList.add returns true, so the left side only records the event and the
				// instanceof test alone decides: the JdbcBatchSizeEvent is rejected and the
				// JdbcBatchOrderInsertsEvent accepted.
				return event -> filtered.add( event ) && !( event instanceof JdbcBatchSizeEvent );
			}

			@Override
			protected EventDecorator getEventDecorator() {
				return new EventDecorator() {
					@Override
					public <E extends Event> E decorate(E event) {
						decorated.add( event );
						return event;
					}
				};
			}

			@Override
			protected EventHandler getEventHandler() {
				return handler;
			}
		};
		Event rejected = new JdbcBatchSizeEvent();
		Event accepted = new JdbcBatchOrderInsertsEvent();

		sender.send( rejected );
		sender.send( accepted );

		assertEquals( List.of( rejected, accepted ), filtered );
		// A rejected event stops before the decorator, so only the accepted one shows up here and
		// in the handler.
		assertEquals( List.of( accepted ), decorated );
		assertEquals( List.of( accepted ), handler.getEvents() );
	}

	@Test
	public void testChainRunsHandlersInOrderAndStopsAtAFailure() {
		final List<String> calls = new ArrayList<String>();
		List<EventHandler> handlers = new ArrayList<EventHandler>();
		// The chain is built over the list before any handler is added, so the test relies on it
		// seeing later additions to that same list.
		ChainEventHandler chain = new ChainEventHandler( handlers );
		handlers.add( event -> calls.add( "first" ) );
		handlers.add( event -> calls.add( "second" ) );

		chain.handle( new JdbcBatchSizeEvent() );
		assertEquals( List.of( "first", "second" ), calls );

		// Inserted at index 1, the throwing handler sits between first and second, so on the next
		// pass second is never reached.
		handlers.add( 1, event -> {
			throw new IllegalStateException( "failed" );
		} );
		calls.clear();
		assertThrows( IllegalStateException.class, () -> chain.handle( new JdbcBatchSizeEvent() ) );
		assertEquals( List.of( "first" ), calls );
	}

	@Test
	public void testConfigLogsEventsByDefault() {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler recorder = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add( record );
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger( "io.hypersistence.optimizer" );
		// Records from this logger reach the list, as do records from loggers named below it by
		// default; the finally block detaches the handler because Logger.getLogger returns a
		// JVM-wide instance.
		logger.addHandler( recorder );
		try {
			new HibernateConfig( null ).getEventSender().send( new JdbcBatchSizeEvent() );
		}
		finally {
			logger.removeHandler( recorder );
		}

		// Exactly one record, at SEVERE for this CRITICAL event, with priority, simple class name,
		// description and info URL joined in that order.
		assertEquals( 1, records.size() );
		assertEquals( Level.SEVERE, records.get( 0 ).getLevel() );
		assertEquals(
				"CRITICAL - JdbcBatchSizeEvent - " + new JdbcBatchSizeEvent().getDescription() +
						" For more info about this event, check out this User Guide link - " +
						new JdbcBatchSizeEvent().getInfoUrl(),
				records.get( 0 ).getMessage()
		);
	}
}
