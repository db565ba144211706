package com.company.core.jdbc;

import com.company.core.data.SessionFactory;

import java.util.function.Supplier;

/**
 * Runs work in one transaction of the session's repository: everything the body writes, on any
 * thread of the session, is committed when it returns and rolled back when it throws. A wrap
 * inside a wrap joins the outer transaction.
 */
public final class TransactionalProvider {

    private TransactionalProvider() {
    }

    public static void wrap(Runnable body, SessionFactory<?, ?> sessionFactory) {
        // An unchecked exception from the body rolls back and reaches the caller.
        repository(sessionFactory).getTransactionTemplate().executeWithoutResult(status -> body.run());
    }

    public static <T> T wrap(Supplier<T> body, SessionFactory<?, ?> sessionFactory) {
        // The body's result is handed back only after the commit.
        return repository(sessionFactory).getTransactionTemplate().execute(status -> body.get());
    }

    private static RepositorySession repository(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getDaoFactory().getRepository();
    }
}
