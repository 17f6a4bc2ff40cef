/*
 * Decorates a SessionFactory through its abstract base and also exposes the delegate to Spring as
 * an InfrastructureProxy.
 */
package io.hypersistence.optimizer.hibernate.decorator;

import org.hibernate.SessionFactory;
import org.springframework.core.InfrastructureProxy;

final class SpringHibernate56SessionFactoryDecorator
        extends AbstractHibernate56SessionFactoryDecorator
        implements InfrastructureProxy {

    SpringHibernate56SessionFactoryDecorator(SessionFactory delegate) {
        super(delegate);
    }

    /**
     * Returns the base class's delegate, so Spring can unwrap this decorator.
     */
    @Override
    public Object getWrappedObject() {
        return getDelegate();
    }
}
