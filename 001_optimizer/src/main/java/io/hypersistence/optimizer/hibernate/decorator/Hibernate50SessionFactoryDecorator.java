/*
 * Passes the wrapped SessionFactory to its abstract base decorator; declares no behavior of its
 * own.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.SessionFactory;

final class Hibernate50SessionFactoryDecorator
        extends AbstractHibernate50SessionFactoryDecorator {

    Hibernate50SessionFactoryDecorator(SessionFactory delegate) {
        super(delegate);
    }
}
