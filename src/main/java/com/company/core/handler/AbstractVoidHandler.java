package com.company.core.handler;

import com.company.core.data.SessionFactory;

/**
 * A handler with no result whose work every subclass must give.
 */
public abstract class AbstractVoidHandler<S extends SessionFactory> extends AbstractHandler<Void, S> {

    protected abstract void voidHandle();

    @Override
    protected Void doHandle() {
        // The result is always null; subclasses give only voidHandle.
        voidHandle();
        return null;
    }
}
