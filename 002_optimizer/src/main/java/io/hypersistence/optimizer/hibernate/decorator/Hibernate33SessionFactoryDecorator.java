/*
 * Hibernate 3.3 session factory decorator, visible only in its package, whose behavior all comes
 * from its base class.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.engine.SessionFactoryImplementor;

final class Hibernate33SessionFactoryDecorator
        extends AbstractHibernate33SessionFactoryDecorator {

    Hibernate33SessionFactoryDecorator(SessionFactoryImplementor delegate) {
        super(delegate);
    }
}
