/*
 * Wraps a SessionFactory by passing it to its abstract base; nothing else is defined here.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.SessionFactory;

final class Hibernate52SessionFactoryDecorator
        extends AbstractHibernate52SessionFactoryDecorator {

    Hibernate52SessionFactoryDecorator(SessionFactory delegate) {
        super(delegate);
    }
}
