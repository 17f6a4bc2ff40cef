/*
 * Checks that an ActionExecutor keeps going after a failing action, through both execute and
 * executeThrough, and reports each failure to the global log. The test swaps LogUtils.LOGGER for a
 * logger that records error messages, runs two throwing actions and then one that succeeds, and
 * restores the old logger in finally so later tests log normally.
 */
package io.hypersistence.optimizer.core.action;

import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.util.LogUtils;
import io.hypersistence.optimizer.util.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ActionExecutorTest {

	@Test
	public void testFailingActionGoesToTheExceptionHandlerAndTheNextOneRuns() {
		final List<String> errors = new ArrayList<String>();
		final List<String> runs = new ArrayList<String>();
		Logger logger = LogUtils.LOGGER;
		// The logger is a shared static, so it must be replaced before the executor runs and put
		// back afterwards.
		LogUtils.LOGGER = new Logger() {
			@Override
			public void info(String message, Object... args) {
			}

			@Override
			public void warn(String message, Object... args) {
			}

			@Override
			public void error(String message, Object... args) {
				errors.add( message );
			}

			@Override
			public void error(String message, Throwable t) {
				errors.add( message + " " + t.getMessage() );
			}
		};
		// The factory gives a null context and a zero signature; the failing actions must be
		// handled even without a context.
		ActionExecutor executor = new ActionExecutor( new ActionFactory() {
			@Override
			public ConfigContext getContext() {
				return null;
			}

			@Override
			public int getSignature() {
				return 0;
			}
		} );
		try {
			executor.execute( () -> {
				throw new IllegalStateException( "check failed" );
			} );
			executor.executeThrough( () -> {
				throw new IllegalStateException( "runtime check failed" );
			} );
			// Runs only after both failures, so finding "next" in runs proves neither failure
			// stopped the executor.
			executor.execute( () -> runs.add( "next" ) );
		}
		finally {
			LogUtils.LOGGER = logger;
		}

		assertEquals( List.of( "next" ), runs );
		// Two errors: one for each failing action, none for the one that succeeded.
		assertEquals( 2, errors.size() );
		// The handler names where the exception was thrown: the failing action in this class.
		assertTrue( errors.get( 0 ).startsWith( "The [" + ActionExecutorTest.class.getName() + "] encountered a problem" ) );
		assertTrue( errors.get( 0 ).endsWith( "check failed" ) );
		// Each recorded message ends with the exception's text, in the order the actions ran.
		assertTrue( errors.get( 1 ).endsWith( "runtime check failed" ) );
	}
}
