/*
 * Wraps a SessionFactory by passing it to its abstract base; nothing else is defined here.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.SessionFactory;

final class Hibernate56SessionFactoryDecorator
        extends AbstractHibernate56SessionFactoryDecorator {

    Hibernate56SessionFactoryDecorator(SessionFactory delegate) {
        super(delegate);
    }
}
