/*
 * Wraps an Iterator and forwards each call to it, counting how many elements next() has returned.
 * close reaches the wrapped iterator only when it is itself a HibernateIterator.
 */
package io.hypersistence.optimizer.util;

import java.util.Iterator;

import org.hibernate.JDBCException;
import org.hibernate.engine.HibernateIterator;

/**
 * Iterator decorator that counts the elements returned by {@link #next()}.
 */
public class IteratorCountDecorator<E> implements HibernateIterator {

    private final Iterator<E> delegate;

    private int count;

    public IteratorCountDecorator(Iterator<E> delegate) {
        this.delegate = delegate;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public E next() {
        E object = delegate.next();
        // The count is raised only after the delegate returns, so a next() that throws leaves the
        // count unchanged.
        count++;
        return object;
    }

    @Override
    public void remove() {
        delegate.remove();
    }

    @Override
    public void close() throws JDBCException {
        // For any other delegate, close does nothing.
        if( delegate instanceof HibernateIterator) {
            HibernateIterator hibernateIterator = (HibernateIterator) delegate;
            hibernateIterator.close();
        }
    }
}
