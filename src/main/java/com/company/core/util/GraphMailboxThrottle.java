package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Limits the Graph requests in flight against one mailbox. Graph runs at most four requests of an
 * application against the same mailbox at a time (items of a $batch count one by one) and answers
 * the rest with 429, so callers take a permit before a request and give it back when its answer
 * has arrived. A permit is not bound to a thread: a request queued for a batch takes it on the
 * caller's thread and the batch worker gives it back.
 */
public final class GraphMailboxThrottle {

    /**
     * Concurrent requests Graph allows one application against one mailbox.
     */
    private static final int PERMITS_PER_MAILBOX = 4;

    /**
     * Entries are only ever added, so there is one semaphore for every mailbox key seen while the
     * process runs.
     */
    private static final Map<Key, Semaphore> PERMITS = new ConcurrentHashMap<>();

    private GraphMailboxThrottle() {
    }

    /**
     * The key of a mailbox of the session's tenant; mailbox ids are compared without case.
     */
    public static Key keyFor(SessionFactory<?, ?> sessionFactory, String mailboxExternalId) {
        return new Key(SessionUtil.getTenantId(sessionFactory), mailboxExternalId);
    }

    /**
     * Waits for a permit of the mailbox. A job stopped while it waits ends with the abort
     * exception instead of waiting on.
     */
    public static void acquire(SessionFactory<?, ?> sessionFactory, Key key) {
        // computeIfAbsent makes concurrent first callers of a mailbox share one semaphore of four
        // permits.
        Semaphore semaphore = PERMITS.computeIfAbsent(key, k -> new Semaphore(PERMITS_PER_MAILBOX));
        try {
            // Waits in one-second slices so the abort check runs at least once a second while no
            // permit is free.
            while (!semaphore.tryAcquire(1, TimeUnit.SECONDS)) {
                sessionFactory.isAborted();
            }
        } catch (InterruptedException ex) {
            // Puts the interrupt flag back before throwing, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw CommonException.build(ex, "Interrupted while waiting for a permit of mailbox \"%s\"", key);
        }
    }

    public static void release(Key key) {
        // get, not computeIfAbsent: a key with no semaphore never had a permit taken, so there is
        // nothing to give back.
        Semaphore semaphore = PERMITS.get(key);
        if (Objects.nonNull(semaphore)) {
            semaphore.release();
        }
    }

    /**
     * One mailbox of one tenant.
     */
    public static class Key {

        private final String tenantId;
        private final String mailboxId;

        private Key(String tenantId, String mailboxId) {
            // Null becomes an empty string. Case is folded with Locale.ROOT so the result does not
            // depend on the default locale; "Box@X" and "box@x" share permits.
            this.tenantId = Objects.toString(tenantId, "").toLowerCase(Locale.ROOT);
            this.mailboxId = Objects.toString(mailboxId, "").toLowerCase(Locale.ROOT);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Key that)) {
                return false;
            }
            return tenantId.equals(that.tenantId) && mailboxId.equals(that.mailboxId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tenantId, mailboxId);
        }

        @Override
        public String toString() {
            return tenantId + "/" + mailboxId;
        }
    }
}
