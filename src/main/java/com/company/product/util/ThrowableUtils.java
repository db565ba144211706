package com.company.product.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Inspection of exception chains.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * The innermost cause, i.e. the failure that started the chain; the throwable itself when it
     * has no cause. A cyclic chain stops at the first repeat.
     */
    public static Throwable getReason(Throwable th) {
        // An identity set finds a cycle by reference, whatever equals a throwable defines.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable reason = th;
        // For A -> B -> A this stops at A, the first throwable met twice. Null gives null.
        while (reason != null && reason.getCause() != null && seen.add(reason)) {
            reason = reason.getCause();
        }
        return reason;
    }
}
