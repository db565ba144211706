package com.company.core.handler;

import com.company.core.data.SessionFactory;

/**
 * A handler with no result. Its work is empty unless a subclass gives one, as for handlers that
 * only get ready in handle and do their work later on a worker.
 */
public abstract class VoidHandler<S extends SessionFactory> extends AbstractHandler<Void, S> {

    /**
     * Empty by default, so a handler that does its work elsewhere need not override it.
     */
    protected void voidHandle() {
    }

    @Override
    protected Void doHandle() {
        voidHandle();
        return null;
    }
}
