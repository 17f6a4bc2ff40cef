package io.hypersistence.optimizer.core.event;

/**
 * {@code Event} - Base type for all events which could be used to advertise a potential performance issue.
 *
 */
public interface Event {

	/**
	 * Event priority
	 */
	enum Priority {
		/**
		 * LogEventHandler logs BLOCKER and CRITICAL as errors, MAJOR as warnings and MINOR as
		 * info.
		 */
		BLOCKER,
		CRITICAL,
		MAJOR,
		MINOR;
	}

	/**
	 * Explains the event priority
	 *
	 * @return {@link Priority}
	 */
	Priority getPriority();

	/**
	 * Describes the actual event message
	 *
	 * @return event message
	 */
	String getDescription();

	/**
	 * To better understand the current event, more information can be available in the User Guide
	 *
	 * @return the User Guide URL
	 */
	String getInfoUrl();
}
