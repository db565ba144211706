package com.company.product.util;

/**
 * Time constants and build facts shared across the framework.
 */
public final class Constants {

    public static final long MILLIS_IN_SECOND = 1000L;
    public static final long MILLIS_IN_TEN_SECONDS = 10 * MILLIS_IN_SECOND;
    public static final long MILLIS_IN_MINUTE = 60 * MILLIS_IN_SECOND;
    /**
     * Each constant builds on the previous one as a long, e.g. an hour is 60 * 60 * 1000 =
     * 3,600,000 ms.
     */
    public static final long MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;

    /**
     * Upper bound of the back-off between EWS retries.
     */
    public static final long EWS_MAXIMUM_DELAY_IN_MILLISECOND = 5 * MILLIS_IN_MINUTE;

    /**
     * Version of the build, from the jar manifest; "dev" when run from classes (tests, IDE).
     */
    public static final String IMPLEMENTATION_VERSION = implementationVersion();

    private Constants() {
    }

    private static String implementationVersion() {
        // Null when no jar manifest supplies an Implementation-Version entry.
        String version = Constants.class.getPackage().getImplementationVersion();
        return version == null ? "dev" : version;
    }
}
