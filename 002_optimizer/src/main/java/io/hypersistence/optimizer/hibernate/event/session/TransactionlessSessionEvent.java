/*
 * Reports a Session that ran without a transaction and acquired several database connections, at
 * CRITICAL priority. The acquisition count is stored as given and printed in the message.
 */
package io.hypersistence.optimizer.hibernate.event.session;

import io.hypersistence.optimizer.core.event.Event;

public class TransactionlessSessionEvent extends SessionEvent {

    private final int connectionAcquisitionCount;

    public TransactionlessSessionEvent(int connectionAcquisitionCount) {
        this.connectionAcquisitionCount = connectionAcquisitionCount;
    }

    public int getConnectionAcquisitionCount() {
        return connectionAcquisitionCount;
    }

    @Override
    public Event.Priority getPriority() {
        return Event.Priority.CRITICAL;
    }

    @Override
    public String getDescription() {
        // %d prints the stored count as it is; a count of 4 reads "has acquired [4] database
        // connections".
        return String.format(
            "The JPA EntityManager or Hibernate Session has acquired [%d] database connections because the Persistence Context is not transactional. " +
            "You should switch to using a transactional Persistence Context, which allows you to execute all SQL statements using a single database connection.",
            connectionAcquisitionCount
        );
    }
}
