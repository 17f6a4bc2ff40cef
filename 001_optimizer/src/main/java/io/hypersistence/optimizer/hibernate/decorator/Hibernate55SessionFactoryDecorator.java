/*
 * Final decorator whose only work is handing the SessionFactory to its abstract base class.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.SessionFactory;

final class Hibernate55SessionFactoryDecorator
        extends AbstractHibernate55SessionFactoryDecorator {

    Hibernate55SessionFactoryDecorator(SessionFactory delegate) {
        super(delegate);
    }
}
