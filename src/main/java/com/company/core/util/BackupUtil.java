package com.company.core.util;

import com.company.core.data.SessionFactory;

/**
 * Kinds of backup a session makes.
 */
public final class BackupUtil {

    private BackupUtil() {
    }

    /**
     * A synthetic backup builds a full point from earlier points without reading every item again.
     * A folder repository always reads every item, so no backup here is synthetic.
     */
    public static boolean isSyntheticType(SessionFactory<?, ?> sessionFactory) {
        // Only the session's flag decides: isNotFullSynthetic true means not synthetic.
        return !sessionFactory.isNotFullSynthetic();
    }

    public static boolean notSyntheticType(SessionFactory<?, ?> sessionFactory) {
        return !isSyntheticType(sessionFactory);
    }
}
