package com.company.core.util;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.data.Version;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Credentials and switches of the job's request, its worker threads and its progress counters.
 */
public final class SessionUtil {

    /**
     * Debugging mode logs secrets such as tokens; the system property outlook.debugging turns it on.
     */
    public static final boolean DEBUGGING_MODE = Boolean.getBoolean("outlook.debugging");

    // Points from this version on keep their blobs in the blob store (repository format v3).
    private static final String V3_VERSION = "10.1.0.45708";
    private static final String CBT_STUCK_KEY = "CBT_STUCK";
    /**
     * Gives each pool thread its own number: worker-1, worker-2 and so on.
     */
    private static final AtomicLong THREAD_COUNT = new AtomicLong();
    /**
     * Threads are made on demand and reused while idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "worker-" + THREAD_COUNT.incrementAndGet());
        // Daemon threads do not keep the JVM running at exit.
        thread.setDaemon(true);
        return thread;
    });

    private SessionUtil() {
    }

    public static String getTenantId(SessionFactory<?, ?> sessionFactory) {
        return credentials(sessionFactory).getTenantId();
    }

    public static String getClientId(SessionFactory<?, ?> sessionFactory) {
        return credentials(sessionFactory).getClientId();
    }

    public static String getClientSecret(SessionFactory<?, ?> sessionFactory) {
        return credentials(sessionFactory).getClientSecret();
    }

    /**
     * The PKCS12 store of the client certificate; empty when the application signs in with a secret.
     */
    public static byte[] getClientCertificate(SessionFactory<?, ?> sessionFactory) {
        return credentials(sessionFactory).getClientCertificate().toByteArray();
    }

    public static String getClientCertificatePassword(SessionFactory<?, ?> sessionFactory) {
        return credentials(sessionFactory).getClientCertificatePassword();
    }

    public static String getUsername(SessionFactory<?, ?> sessionFactory) {
        return credentials(sessionFactory).getUsername();
    }

    public static String getPassword(SessionFactory<?, ?> sessionFactory) {
        return credentials(sessionFactory).getPassword();
    }

    private static PrimaryProtocol.Request.Credentials credentials(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getCredentials();
    }

    /**
     * Prefix of the "%s.oauth.*" settings of this plug-in.
     */
    public static String getPropertyPrefix(SessionFactory<?, ?> sessionFactory) {
        // The same value for every session.
        return "outlook";
    }

    /**
     * The token of an Authorization header value, without its "Bearer " scheme.
     */
    public static String getJwtOnly(String authorization) {
        // Null or empty comes back as given.
        if (StringUtils.isEmpty(authorization)) {
            return authorization;
        }
        // Takes the text after the first space, trimmed. For example, "Bearer  abc " gives "abc",
        // and a value without a space comes back whole.
        int space = authorization.indexOf(' ');
        return space < 0 ? authorization : authorization.substring(space + 1).trim();
    }

    /**
     * Item types that the request takes through EWS instead of Graph: "messages", "contacts",
     * "events"; empty for none.
     */
    public static List<String> applyEwsApi(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getEwsApiList();
    }

    /**
     * Test switch: change tracking answers as if it were stuck.
     */
    public static boolean shouldStuckCbt(SessionFactory<?, ?> sessionFactory) {
        return ProtobufUtil.getJavaBoolArg(sessionFactory, "SIMULATE_STUCK_CBT");
    }

    /**
     * Test switch: Graph pages fail once per item kind (see SimulatorSkippedItems).
     */
    public static boolean isSkippedItemsSimulator(SessionFactory<?, ?> sessionFactory) {
        return ProtobufUtil.getJavaBoolArg(sessionFactory, "SIMULATE_SKIPPED_ITEMS");
    }

    /**
     * Cache key set once change tracking was found stuck in this run.
     */
    public static String getCbtStuckKey() {
        return CBT_STUCK_KEY;
    }

    /**
     * Whether the point keeps its blobs in the blob store: points made from version 10.1.0.45708 on.
     */
    public static boolean isV3(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        // A null point is never V3. A point whose version equals V3_VERSION counts as V3.
        return Objects.nonNull(pointRow) && Version.parse(pointRow.getVersion()).compare(V3_VERSION) >= 0;
    }

    /**
     * Whether the repository of the object has a blob store, so older points can be moved into it.
     * A folder repository always has one.
     */
    public static boolean isV3(SessionFactory<?, ?> sessionFactory, ObjectRow objectRow) {
        // True for any object, null included; neither parameter is read.
        return true;
    }

    /**
     * Runs the work on a worker thread named after the parts; failures come out of the future.
     */
    public static Future<?> async(Runnable runnable, String... threadNameParts) {
        // The parts are joined with "-". For example, "sync", "42" gives "sync-42".
        String name = String.join("-", threadNameParts);
        // A failure stays in the future and shows only through get().
        return EXECUTOR.submit(() -> {
            Thread thread = Thread.currentThread();
            String previous = thread.getName();
            // The pooled thread takes the name only for this run. Its own name is restored
            // afterwards, so a reused thread does not carry it on.
            thread.setName(name);
            try {
                runnable.run();
            } finally {
                thread.setName(previous);
            }
        });
    }

    /**
     * One counter of the step that sums the enabled counters given; it started with the first of
     * them and finished with the last, once all have finished.
     */
    public static DetailedInfo mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP step, DetailedInfo... infos) {
        DetailedInfo merged = new DetailedInfo(step);
        // Disabled counters add nothing and have no say in started or finished.
        List<DetailedInfo> enabled = Arrays.stream(infos).filter(DetailedInfo::isEnabled).toList();
        for (DetailedInfo info : enabled) {
            // For example, enabled counters with 5 and 7 discovered give 12.
            merged.getDiscoveredCount().addAndGet(info.getDiscoveredCount().get());
            merged.getProcessedCount().addAndGet(info.getProcessedCount().get());
            merged.getSavedCount().addAndGet(info.getSavedCount().get());
        }
        // Started once any enabled counter has started.
        if (enabled.stream().anyMatch(info -> Objects.nonNull(info.getStarted()))) {
            merged.started();
        }
        // With no enabled counter the result is neither finished nor enabled.
        if (!enabled.isEmpty() && enabled.stream().allMatch(info -> Objects.nonNull(info.getFinished()))) {
            merged.finished();
        }
        merged.setEnabled(!enabled.isEmpty());
        return merged;
    }

    /**
     * Makes the saved count the count of items the run went through, for a point that reports every
     * item it holds rather than only those it wrote.
     */
    public static void acquireItemsCount(DetailedInfo detailedInfo) {
        // Overwrites the saved count; what was saved before is lost.
        detailedInfo.getSavedCount().set(detailedInfo.getProcessedCount().get());
    }

    /**
     * Counters of an item type the job does not take are left out of the report.
     */
    public static void disableInfos(Boolean enabled, DetailedInfo... infos) {
        for (DetailedInfo info : infos) {
            // A null flag disables the counters.
            info.setEnabled(Boolean.TRUE.equals(enabled));
        }
    }
}
