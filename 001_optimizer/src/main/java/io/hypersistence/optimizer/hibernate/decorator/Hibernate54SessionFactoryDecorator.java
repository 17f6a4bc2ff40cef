/*
 * Passes the wrapped SessionFactory to its abstract base decorator; declares no behavior of its
 * own.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.SessionFactory;

final class Hibernate54SessionFactoryDecorator
        extends AbstractHibernate54SessionFactoryDecorator {

    Hibernate54SessionFactoryDecorator(SessionFactory delegate) {
        super(delegate);
    }
}
