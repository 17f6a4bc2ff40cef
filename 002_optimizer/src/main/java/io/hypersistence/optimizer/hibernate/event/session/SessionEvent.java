/*
 * Base for Session findings; it adds only a public no-argument constructor to AbstractEvent.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.AbstractEvent;

public abstract class SessionEvent extends AbstractEvent {
    public SessionEvent() {}
}
