package com.company.core.handler;

import com.company.core.data.SessionFactory;

/**
 * Base of every handler: it keeps the session it runs on and runs children on the same session.
 */
public abstract class AbstractHandler<R, S extends SessionFactory> implements Handler<R, S> {

    /**
     * Null until handle or init binds a session.
     */
    private S sessionFactory;

    public AbstractHandler() {
    }

    /**
     * Binds the handler to its session before it runs; a handler that needs more state before its
     * work reads it here.
     */
    public void init(S sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public S getSessionFactory() {
        return sessionFactory;
    }

    /**
     * The work of the handler.
     */
    protected abstract R doHandle();

    @Override
    public R handle(S sessionFactory) {
        // init runs before doHandle, so getSessionFactory is set for the whole of the work.
        init(sessionFactory);
        sessionFactory.isAborted();
        return doHandle();
    }

    /**
     * Runs a child handler on this handler's session and gives back its result.
     */
    protected <X> X handleChild(Handler<X, ? super S> child) {
        // The child binds itself to the same session, so its writes share this handler's
        // connection.
        return child.handle(getSessionFactory());
    }
}
