/*
 * Final decorator that passes the given SessionFactory to its abstract base and adds no behavior.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.SessionFactory;

final class Hibernate43SessionFactoryDecorator
        extends AbstractHibernate43SessionFactoryDecorator {

    Hibernate43SessionFactoryDecorator(SessionFactory delegate) {
        super(delegate);
    }
}
