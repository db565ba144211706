package com.company.core.entry;

import com.company.controller.remote.protocol.JavaProtocolExtender;
import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;
import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.core.process.RowSaverProcess;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.company.util.resources.SharedResourcesProducer;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * The entry of a plug-in: it makes the session of a request and runs the handler of the request's
 * command on it. The framework finds the entry of an entry type through its @EntryService.
 */
public abstract class AbstractEntry<S extends SessionFactory> {

    private static final String ENTRY_PACKAGE = "com.company";
    /**
     * One entry instance per entry type, shared by every request of that type. When the scan
     * throws, computeIfAbsent stores nothing, so the next request scans again.
     */
    private static final Map<JavaProtocolExtender.EntryType, AbstractEntry<?>> ENTRIES = new ConcurrentHashMap<>();

    public abstract S createSessionFactory(PrimaryProtocol.Request request,
                                           SharedResourcesProducer<PrimaryProtocol.Status> resources);

    // A command whose getter an entry leaves as it is answers as not supported.
    protected Handler<?, S> getDeleteBackupHandler() {
        return null;
    }

    protected Handler<?, S> getBackupHandler() {
        return null;
    }

    protected Handler<?, S> getCopyHandler() {
        return null;
    }

    protected Handler<?, S> getOpenHandler() {
        return null;
    }

    protected Handler<?, S> getListHandler() {
        return null;
    }

    protected Handler<?, S> getDetailedInfoHandler() {
        return null;
    }

    protected Handler<?, S> getDownloadHandler() {
        return null;
    }

    protected Handler<?, S> getRecoveryHandler() {
        return null;
    }

    protected Handler<?, S> getSearchHandler() {
        return null;
    }

    public static <T> T getBean(Class<T> type) {
        return ApplicationContextProvider.getBean(type);
    }

    /**
     * Runs a request on the entry that serves its entry type and answers the final status. Every
     * failure, a request that no entry serves included, is answered as a failed status.
     */
    public static PrimaryProtocol.Status run(PrimaryProtocol.Request request,
                                             SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        AbstractEntry<?> entry;
        try {
            // An unknown type name makes valueOf throw IllegalArgumentException, and a type no
            // class serves makes find throw CommonException. Both are answered as NOT_SUPPORTED.
            entry = find(JavaProtocolExtender.EntryType.valueOf(request.getEntryType()));
        } catch (IllegalArgumentException | CommonException ex) {
            return PrimaryProtocol.Status.newBuilder()
                    .setState("FAILED")
                    .setErrorId(PrimaryProtocolExtender.ErrorCode.NOT_SUPPORTED.getCode())
                    .setErrorMessage(String.format("No entry serves the entry type \"%s\"", request.getEntryType()))
                    .build();
        }
        return entry.handle(request, resources);
    }

    /**
     * The entry that serves the entry type, made once from the class that names the type in its
     * @EntryService.
     */
    public static AbstractEntry<?> find(JavaProtocolExtender.EntryType entryType) {
        return ENTRIES.computeIfAbsent(entryType, type -> {
            // False turns off the default @Component filters, so only classes with @EntryService
            // under ENTRY_PACKAGE are candidates.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(EntryService.class));
            for (BeanDefinition definition : scanner.findCandidateComponents(ENTRY_PACKAGE)) {
                try {
                    Class<?> entryClass = Class.forName(definition.getBeanClassName());
                    // When two classes list the same type, the first one the scan yields is used.
                    if (Arrays.asList(entryClass.getAnnotation(EntryService.class).value()).contains(type)) {
                        // An entry class needs a no-argument constructor; without one the
                        // ReflectiveOperationException becomes a CommonException.
                        return (AbstractEntry<?>) entryClass.getDeclaredConstructor().newInstance();
                    }
                } catch (ReflectiveOperationException ex) {
                    throw CommonException.build(ex);
                }
            }
            throw CommonException.unsupported(type);
        });
    }

    /**
     * Makes the session of the request, runs the handler of its command and answers the final
     * status. Rows still waiting to be written are written before the status is final.
     */
    public PrimaryProtocol.Status handle(PrimaryProtocol.Request request,
                                         SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        S sessionFactory;
        try {
            // Without a session there is nothing to flush or close, so this failure is answered at
            // once and carries no error id.
            sessionFactory = createSessionFactory(request, resources);
        } catch (RuntimeException ex) {
            return PrimaryProtocol.Status.newBuilder()
                    .setState("FAILED")
                    .setErrorMessage(String.format("The session of the request could not be made: %s", ex))
                    .build();
        }
        // Only the first failure is kept. A flush failure is reported only when the handler itself
        // succeeded.
        Throwable error = null;
        try {
            Handler<?, S> handler = getHandler(sessionFactory.getCommand());
            if (Objects.isNull(handler)) {
                throw CommonException.newBuilder()
                        .setCode(ExceptionCode.NOT_SUPPORTED)
                        .setId(PrimaryProtocolExtender.ErrorCode.NOT_SUPPORTED.getCode())
                        .setMessage("The command \"%s\" is not supported", request.getCommand())
                        .build();
            }
            // Runs after the handler lookup, so an unsupported command is reported before any
            // point lookup.
            checkSourceSavepoint(sessionFactory);
            Handler.handle(handler, sessionFactory);
        } catch (Throwable th) {
            error = th;
        } finally {
            try {
                // Runs even when the handler failed, and before the DAO factory is closed.
                getBean(RowSaverProcess.class).flush(sessionFactory);
            } catch (Throwable th) {
                error = Objects.isNull(error) ? th : error;
            }
            // The DAO factory may be null; close is skipped then.
            if (Objects.nonNull(sessionFactory.getDaoFactory())) {
                sessionFactory.getDaoFactory().close();
            }
        }
        if (Objects.nonNull(error)) {
            sessionFactory.error("Job failed", error);
        }
        // A null error completes the job as successful.
        return sessionFactory.complete(error);
    }

    /**
     * A job on a recovery point (browse, restore, copy, delete) can't run when the repository lacks
     * the point the request names.
     */
    private static void checkSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        String pointId = sessionFactory.getRequest().getSourceSavepoint().getId();
        // An empty id means the request names no point; no lookup is made then.
        if (StringUtils.notEmpty(pointId) && Objects.isNull(sessionFactory.getDaoFactory().getPointDao().get(pointId))) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .setId(PrimaryProtocolExtender.ErrorCode.RESOURCE_NOT_FOUND.getCode())
                    .setMessage("The recovery point \"%s\" is not in the repository", pointId)
                    .build();
        }
    }

    private Handler<?, S> getHandler(PrimaryProtocolExtender.Command command) {
        // A null command gives a null handler and so answers NOT_SUPPORTED.
        if (Objects.isNull(command)) {
            return null;
        }
        // A switch expression over an enum with no default must cover every constant, so a new
        // command does not compile until it is mapped here.
        return switch (command) {
            case BACKUP -> getBackupHandler();
            case DELETE_BACKUP -> getDeleteBackupHandler();
            case COPY -> getCopyHandler();
            case OPEN -> getOpenHandler();
            case LIST -> getListHandler();
            case DETAILED_INFO -> getDetailedInfoHandler();
            case DOWNLOAD -> getDownloadHandler();
            case RECOVER -> getRecoveryHandler();
            case SEARCH -> getSearchHandler();
        };
    }
}
