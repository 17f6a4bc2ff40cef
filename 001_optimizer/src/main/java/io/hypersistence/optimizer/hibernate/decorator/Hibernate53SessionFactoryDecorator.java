/*
 * Final decorator that passes the given SessionFactory to its abstract base and adds no behavior.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.SessionFactory;

final class Hibernate53SessionFactoryDecorator
        extends AbstractHibernate53SessionFactoryDecorator {

    Hibernate53SessionFactoryDecorator(SessionFactory delegate) {
        super(delegate);
    }
}
