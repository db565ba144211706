package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessData;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.http.HttpStatus;

/**
 * Base worker that runs on a thread, reading ProcessData from a shared queue until the shared
 * finished flag is set.
 */
public abstract class AbstractLoader<T, R, S extends OutlookSessionFactory<?, ?>> implements Runnable {

    private S sessionFactory;
    private BlockingQueue<ProcessData<T, R>> attachments;
    private AtomicBoolean finished;

    public AbstractLoader(
            S sessionFactory,
            BlockingQueue<ProcessData<T, R>> attachments,
            AtomicBoolean finished) {
        this.sessionFactory = sessionFactory;
        this.attachments = attachments;
        this.finished = finished;
    }

    @Override
    public final void run() {
        try {
            work();
        } catch (Throwable ex) {
            getSessionFactory().registerError(ex);
        }
    }

    protected abstract void work();

    /**
     * Returns true for errors that mean the item is lost or cannot be read; it adds a warning
     * naming the item's URI so the item can be dropped instead of retried.
     */
    protected boolean skipItem(Throwable th, GateCriteria criteria) {
        if (th instanceof CommonException) {
            CommonException ex = (CommonException) th;
            String details = criteria.getUri();
            switch (ex.getCode()) {
                case RESOURCE_NOT_FOUND:
                case RESOURCE_GONE:
                    getSessionFactory().addWarning(NotificationService.ID.error275, details);
                    return true;
                case PARSE:
                case MS_GRAPH_INTERNAL_ERROR:
                    getSessionFactory().addWarning(NotificationService.ID.error276, details);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * True means the body can be used and false means retry later; every other status throws, and
     * an unknown status throws RETRY_REACHED so the caller stops retrying.
     */
    protected final boolean validateResponse(HttpStatus status) {
        switch (status) {
            case OK:
                return true;
            case TOO_MANY_REQUESTS:
                // Throttling is also shown to the user as an online warning.
                sessionFactory.addWarning(NotificationService.ID.error291).setOnline(true);
                return false;
            case REQUEST_TIMEOUT:
            case GATEWAY_TIMEOUT:
            case FAILED_DEPENDENCY:
            case SERVICE_UNAVAILABLE:
                return false;
            case GONE:
                throw CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_GONE).build();
            case NOT_FOUND:
                throw CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_NOT_FOUND).build();
            case INTERNAL_SERVER_ERROR:
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
                        .setCode(ExceptionCode.MS_GRAPH_INTERNAL_ERROR).build();
            default:
                throw CommonException.newBuilder().setMessage("Fail to read \"%s\"!", status)
                        .setCode(ExceptionCode.RETRY_REACHED).build();

        }
    }

    protected abstract void complete(ProcessData<T, R> processData);

    public BlockingQueue<ProcessData<T, R>> getAttachments() {
        return attachments;
    }

    public S getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Checked only after a poll comes back empty, so items queued before the flag is set are still
     * processed.
     */
    public boolean isFinished() {
        return finished.get();
    }
}
