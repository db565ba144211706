package com.company.core.data;

import com.company.controller.data.ExtendedInfo;
import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;
import com.company.core.ApplicationContextProvider;
import com.company.core.dao.DaoFactory;
import com.company.core.dao.model.PointRow;
import com.company.core.gate.GateFactory;
import com.company.core.log.Log;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.util.resources.SharedResourcesProducer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ResolvableType;

/**
 * Everything one job works with: the request it runs, its DAO and gate factories, its log, the
 * values it caches, its counters and warnings, and the status the host reads back.
 */
public class SessionFactory<D extends DaoFactory, G extends GateFactory> extends SessionCache {

    private static final Map<Class<?>, Log<Object>> LOGS = new ConcurrentHashMap<>();

    private final PrimaryProtocol.Request request;
    private final SharedResourcesProducer<PrimaryProtocol.Status> resources;
    private final String id = UUID.randomUUID().toString();
    private final PrimaryProtocol.Status.Builder status = PrimaryProtocol.Status.newBuilder().setState("RUNNING");
    private final Map<String, Object> activityDetails = new LinkedHashMap<>();
    private final Map<Object, Statistic> statistics = new ConcurrentHashMap<>();
    private final AtomicReference<Throwable> registeredError = new AtomicReference<>();
    private final AtomicBoolean waitForRetry = new AtomicBoolean();
    private final AtomicInteger retryingCount = new AtomicInteger();
    private final AtomicLong processedSize = new AtomicLong();
    private final AtomicLong skippedItems = new AtomicLong();
    private final DetailedInfo calculatingDetailedInfo = new DetailedInfo(null);

    private D daoFactory;
    private G gateFactory;
    private Logger logger = LoggerFactory.getLogger(SessionFactory.class);
    private PipeProvider pipeProvider;

    /**
     * @param resources where statuses sent while the job runs go; null for a session that sends none
     */
    public SessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        this.request = request;
        this.resources = resources;
    }

    public PrimaryProtocol.Request getRequest() {
        return request;
    }

    /**
     * Null when the request names no command.
     */
    public PrimaryProtocolExtender.Command getCommand() {
        return StringUtils.isEmpty(request.getCommand()) ? null : PrimaryProtocolExtender.Command.valueOf(request.getCommand());
    }

    public String getId() {
        return id;
    }

    /**
     * Short name of the job for thread names and logs: the mailbox it works on.
     */
    public String getName() {
        return request.getMailboxesCount() > 0 ? request.getMailboxes(0) : id;
    }

    public D getDaoFactory() {
        return daoFactory;
    }

    /**
     * Binds the factory to this session, so the DAOs it makes work on this session's repository.
     */
    @SuppressWarnings("unchecked")
    public void setDaoFactory(D daoFactory) {
        this.daoFactory = daoFactory;
        if (Objects.nonNull(daoFactory)) {
            daoFactory.setSessionFactory(this);
        }
    }

    public G getGateFactory() {
        return gateFactory;
    }

    public void setGateFactory(G gateFactory) {
        this.gateFactory = gateFactory;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebug() {
        return logger.isDebugEnabled();
    }

    /**
     * Profiling adds timings and request dumps to the log; the job argument PROFILING turns it on.
     */
    public boolean isProfiling() {
        return request.getJavaArgsOrDefault("PROFILING", false);
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    public void debug(String message, Object... args) {
        logger.debug(message, args);
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    public void error(Throwable throwable) {
        logger.error(throwable.getMessage(), throwable);
    }

    /**
     * Logs the item as the Log bean of its type renders it, or as its toString when there is none.
     */
    public void log(String message, Object item) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        Log<Object> renderer = Objects.isNull(item) ? null : findLog(item.getClass());
        logger.info(message, Objects.isNull(renderer) ? item : renderer.toString(item));
    }

    @SuppressWarnings("unchecked")
    private static Log<Object> findLog(Class<?> type) {
        return LOGS.computeIfAbsent(type, t -> ApplicationContextProvider.getApplicationContext()
                .getBeansOfType(Log.class).values().stream()
                .filter(log -> {
                    Class<?> rendered = ResolvableType.forClass(Log.class, log.getClass()).getGeneric(0).resolve();
                    return Objects.nonNull(rendered) && rendered.isAssignableFrom(t);
                })
                .findFirst()
                .orElse(null));
    }

    /**
     * Logs a String.format message followed by the time passed since the start.
     */
    public void elapsed(long startMillis, String format, Object... args) {
        logger.info("{} in {}", String.format(format, args), ConverterUtils.formatTime(DatetimeUtils.nowMillis() - startMillis));
    }

    public void dElapsed(long startMillis, String format, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug("{} in {}", String.format(format, args), ConverterUtils.formatTime(DatetimeUtils.nowMillis() - startMillis));
        }
    }

    /**
     * Throws when one of the job's worker threads failed, so that every thread of the job ends at
     * its next check.
     */
    public void isAborted() {
        Throwable error = registeredError.get();
        if (Objects.nonNull(error)) {
            throw CommonException.build(error);
        }
    }

    /**
     * Keeps the first failure of a worker thread; the job fails with it.
     */
    public void registerError(Throwable throwable) {
        if (registeredError.compareAndSet(null, throwable)) {
            logger.error("Job failed: {}", throwable.getMessage(), throwable);
        }
    }

    /**
     * Set while one thread waits out a throttling answer, so the others pause too.
     */
    public AtomicBoolean isWaitForRetry() {
        return waitForRetry;
    }

    public void checkWaitForRetry() {
        while (waitForRetry.get()) {
            isAborted();
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw CommonException.build(ex);
            }
        }
    }

    /**
     * How many times the host has run this job again after a failure; 0 on the first run.
     */
    public AtomicInteger getRetryingCount() {
        return retryingCount;
    }

    public AtomicLong getProcessedSize() {
        return processedSize;
    }

    public AtomicLong getSkippedItems() {
        return skippedItems;
    }

    public DetailedInfo getCalculatingDetailedInfo() {
        return calculatingDetailedInfo;
    }

    /**
     * A full point built from earlier points without reading everything again is synthetic; a
     * folder repository makes every full point by reading everything.
     */
    public boolean isNotFullSynthetic() {
        return true;
    }

    public Statistic measure(Object key) {
        return statistics.computeIfAbsent(key, k -> new Statistic(String.valueOf(k), StatisticGroup.REST));
    }

    public PipeProvider getPipeProvider() {
        if (Objects.isNull(pipeProvider)) {
            pipeProvider = new PipeProvider(logger);
        }
        return pipeProvider;
    }

    /**
     * Records a warning and returns its details, which the caller may complete. An ExtendedInfo
     * among the arguments is taken as those details; the other arguments make up the message.
     */
    public ExtendedInfo addWarning(NotificationService.ID id, Object... args) {
        ExtendedInfo info = Arrays.stream(args)
                .filter(ExtendedInfo.class::isInstance)
                .map(ExtendedInfo.class::cast)
                .findFirst()
                .orElseGet(() -> new ExtendedInfo().setSystemErrorCode(id.name()).setDateTime(DateTime.now()));
        String message = Arrays.stream(args)
                .filter(arg -> !(arg instanceof ExtendedInfo))
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
        if (StringUtils.isEmpty(message)) {
            message = StringUtils.isEmpty(info.getErrorDescription()) ? String.valueOf(info.getSourceObject()) : info.getErrorDescription();
        }
        logger.warn("Warning {}: {}", id, message);
        synchronized (status) {
            status.addWarnings(PrimaryProtocol.Status.Warning.newBuilder().setId(id.name()).setMessage(message));
        }
        return info;
    }

    public void addActivityDetails(String key, Object value) {
        synchronized (activityDetails) {
            activityDetails.put(key, value);
        }
    }

    /**
     * The status the job answers with; handlers put their results into it.
     */
    public PrimaryProtocol.Status.Builder getStatus() {
        return status;
    }

    /**
     * A snapshot of the status while the job runs.
     */
    public PrimaryProtocol.Status progress() {
        synchronized (status) {
            return status.build();
        }
    }

    /**
     * Sends a status to the host while the job runs (download blocks); a session without resources
     * drops it.
     */
    public Consumer<PrimaryProtocol.Status> getResponseListener() {
        return value -> {
            if (Objects.nonNull(resources)) {
                resources.produce(value);
            }
        };
    }

    /**
     * The last point of an incremental chain, as the next backup continues from it.
     */
    public PointRow getCorrectedLastPointRow(PointRow lastPointRow) {
        return lastPointRow;
    }

    /**
     * Fills the backup details of the report: the size read and the items skipped.
     */
    protected void fillBackupDetails(Map<String, Object> backupDetails) {
        backupDetails.put("size", processedSize.get());
        backupDetails.put("skipped", skippedItems.get());
        synchronized (activityDetails) {
            backupDetails.putAll(activityDetails);
        }
    }

    /**
     * Puts the count of items a counter processed under the key, unless the counter was disabled.
     */
    protected void fillBackupDetails(Map<String, Object> backupDetails, String key, DetailedInfo detailedInfo) {
        if (detailedInfo.isEnabled()) {
            backupDetails.put(key, detailedInfo.getProcessedCount().get());
        }
    }

    /**
     * The steps the report shows; a backup session lists its own.
     */
    protected List<DetailedInfo> getStepInfos() {
        return List.of();
    }

    /**
     * Ends the status of the job: its state, the error it failed with, and for a backup the details
     * and steps of the report.
     */
    public PrimaryProtocol.Status complete(Throwable error) {
        Throwable failure = Objects.nonNull(error) ? error : registeredError.get();
        synchronized (status) {
            if (Objects.equals(getCommand(), PrimaryProtocolExtender.Command.BACKUP)) {
                Map<String, Object> details = new LinkedHashMap<>();
                fillBackupDetails(details);
                details.forEach((key, value) -> status.putDetails(key, String.valueOf(value)));
                for (DetailedInfo info : getStepInfos()) {
                    status.addSteps(PrimaryProtocol.Status.Step.newBuilder()
                            .setName(String.valueOf(info.getStep()))
                            .setDiscovered(info.getDiscoveredCount().get())
                            .setProcessed(info.getProcessedCount().get())
                            .setSaved(info.getSavedCount().get()));
                }
            }
            if (Objects.isNull(failure)) {
                status.setState("SUCCESS");
            } else {
                CommonException exception = CommonException.cast(failure);
                status.setState("FAILED")
                        .setErrorId(exception.getId() > 0 ? exception.getId() : PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                        .setErrorMessage(String.valueOf(exception.getMessage()));
            }
            return status.build();
        }
    }
}
