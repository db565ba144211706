package com.company.core.handler;

import com.company.core.data.SessionFactory;

/**
 * One piece of a job's work on a session, giving back a result of type R.
 */
public interface Handler<R, S extends SessionFactory> {

    /**
     * Binds the handler to the session and runs it.
     */
    R handle(S sessionFactory);

    /**
     * Runs a handler on a session outside of a parent handler.
     */
    static <R, S extends SessionFactory> R handle(Handler<R, ? super S> handler, S sessionFactory) {
        // Same as handler.handle; the wider bound lets a handler written for a session supertype
        // run here.
        return handler.handle(sessionFactory);
    }
}
