/*
 * Final decorator whose only work is handing the SessionFactory to its abstract base class.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.SessionFactory;

final class Hibernate51SessionFactoryDecorator
        extends AbstractHibernate51SessionFactoryDecorator {

    Hibernate51SessionFactoryDecorator(SessionFactory delegate) {
        super(delegate);
    }
}
