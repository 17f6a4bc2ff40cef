/*
 * Reports hibernate.id.new_generator_mappings as a BLOCKER finding with no state of its own. The
 * constructor hands the fixed property name to the parent. getDescription reads the name back to
 * build advice about enabling the pooled optimizers and raising the sequence past identifiers the
 * hilo optimizer already gave out.
 */
package io.hypersistence.optimizer.hibernate.event.configuration.identifier;

import io.hypersistence.optimizer.hibernate.event.configuration.ConfigurationPropertyEvent;

public class PooledSequenceOptimizerEvent extends ConfigurationPropertyEvent {

    public PooledSequenceOptimizerEvent() {
        super("hibernate.id.new_generator_mappings");
    }

    @Override
    public Priority getPriority() {
        return Priority.BLOCKER;
    }

    @Override
    public String getDescription() {
        // The single %s takes the property name; all other text is constant.
        return String.format(
            "You should set the [%s] configuration property to the value of [true], " +
            "as Hibernate can then use the pooled or pooled-lo identifier optimizers " +
            "for sequence-based entity identifiers. Note that the pooled and pooled-lo optimizers " +
            "are not backward compatible with the legacy hilo optimizer " +
            "that you might have used with Hibernate ORM 3 or 4. So, " +
            "if you were using the hilo optimizer, then you would need to increase " +
            "the current sequence number so that is greater than any previously allocated entity identifiers.",
            getConfigurationProperty()
        );
    }
}
