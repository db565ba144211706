package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessData;
import com.company.core.process.ProcessResult;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.BatchGate;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.Response;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;

/**
 * Drains ProcessData from the shared queue in groups of up to packSize and sends each group as one
 * $batch request, keyed by request id so each response can be matched back to its item.
 */
public abstract class AbstractBatchLoader<T, R, S extends OutlookSessionFactory<?, ?>> extends AbstractLoader<T, R, S> {

    private final int packSize;
    private final GateCriteria criteria;

    public AbstractBatchLoader(GateCriteria criteria, S sessionFactory, BlockingQueue<ProcessData<T, R>> attachments,
                               AtomicBoolean finished, int packSize) {
        super(sessionFactory, attachments, finished);
        // A $batch request takes at most 20 items, so larger packs are rejected when the loader is
        // built.
        if (packSize > 20) {
            throw CommonException.build("Max pack size for $batch request is %s", 20);
        }
        this.packSize = packSize;
        this.criteria = criteria;
    }

    @Override
    public void work() {
        Map<String, ProcessData<T, R>> batch;
        // An empty poll only ends the loop once the finished flag is set; until then the loader
        // keeps polling for items producers may still add.
        do {
            batch = getBatchCriteria();
            if (batch.isEmpty()) {
                if (isFinished()) {
                    return;
                }
            } else {
                process(batch);
            }
        } while (true);
    }

    private Map<String, ProcessData<T, R>> getBatchCriteria() {
        Map<String, ProcessData<T, R>> batch = new HashMap<>();
        do {
            ProcessData<T, R> processData = QueueUtils.shortPoll(getAttachments());
            if (Objects.isNull(processData)) {
                return batch;
            }
            // Items that share a request id overwrite each other, so only the last one with a
            // given id is kept in the batch.
            batch.put(processData.getCriteria().getRequestId(), processData);
        } while (batch.size() < packSize);
        return batch;
    }

    private void process(Map<String, ProcessData<T, R>> batch) {
        int attempts = 0;
        do {
            List<Response<T>> responses = execRequest(batch, false);
            int retryAfterSec = 0;
            for (Response<T> response : responses) {
                String responseId = response.getId();
                // A response without an id can only be matched when the batch holds a single item;
                // in that case it is paired with the sole key.
                if (StringUtils.isEmpty(responseId) && batch.size() == 1) {
                    responseId = batch.entrySet().stream().findFirst()
                            .orElseThrow(IllegalArgumentException::new).getKey();
                }
                ProcessData<T, R> processData = batch.get(responseId);
                ProcessResult<T, R> processResult = processData.getResult();
                HttpStatus httpStatus = HttpStatus.valueOf(response.getStatus());
                // Interaction time is recorded as 0 because the whole batch shares one round trip,
                // so only the status count is measured per response.
                getSessionFactory().measure(httpStatus).addInteractionTime(0L);
                if (ignoreResponse(httpStatus, processData)) {
                    batch.remove(responseId);
                } else try {
                    if (!validateResponse(httpStatus)) {
                        retryAfterSec = RestUtil.getRetryAfter(response.getHeaders().get("Retry-After"));
                        // Throttled or timed-out items stay in the batch and are resent on the
                        // next pass after the Retry-After delay.
                        continue;
                    }
                    processResult.successful(response.getBody());
                    complete(processData);
                    batch.remove(responseId);
                } catch (Throwable th) {
                    CommonException.ignore(th);
                    if (skipItem(th, processData.getCriteria())) {
                        batch.remove(responseId);
                        getSessionFactory().warn("skip item \"{}\"", processResult.getInherited());
                        continue;
                    }
                    retryAfterSec = RestUtil.getRetryAfter(response.getHeaders().get("Retry-After"));
                    // attempts counts failures across the whole batch, not per item; after more
                    // than 20, an item is dropped if the retry limit is reached, otherwise the
                    // result fails and the remaining items are abandoned.
                    if (attempts++ > 20) {
                        if (!OutlookUtil.isRetryReached(th, getSessionFactory(), batch.get(responseId).getCriteria().getUri())) {
                            processResult.failed(th);
                            getSessionFactory().registerError(th);
                            return;
                        }
                        batch.remove(responseId);
                    }
                }
            }
            // Only the last Retry-After value read in this pass is used; for example, 5 then 0
            // gives no sleep.
            if (retryAfterSec > 0) {
                ThreadUtils.sleep(retryAfterSec, TimeUnit.SECONDS);
            }
        } while (!batch.isEmpty());
    }

    protected boolean ignoreResponse(HttpStatus response, ProcessData<T, R> processData) {
        return false;
    }

    protected abstract ParameterizedTypeReference<BatchResponse<T>> getBatchResponseType();

    private List<Response<T>> execRequest(Map<String, ProcessData<T, R>> batch, boolean nullIfParsingError) {
        // A fresh gate is built for every call, including the per-item calls made after a parse
        // error.
        BatchGate<T> batchGate = ((OutlookGateFactory) getSessionFactory().getGateFactory()).getAttachmentGate().batch(criteria);
        int attempts = 0;
        do {
            try {
                return batchGate.process(batch.values().stream().map(ProcessData::getCriteria)
                        .collect(Collectors.toList()), getBatchResponseType());
            } catch (Throwable th) {
                if (th instanceof ClassCastException) {
                    // ClassCastException is retried up to 21 times before it falls through and is
                    // wrapped as a CommonException.
                    if (attempts++ <= 20) {
                        continue;
                    }
                }
                if (th instanceof CommonException) {
                    CommonException ex = (CommonException) th;
                    if (Objects.equals(ex.getCode(), ExceptionCode.PARSE)) {
                        // Per-item calls pass true so that a parse failure returns null and
                        // recursion stops after one level.
                        if (nullIfParsingError) {
                            return null;
                        }
                        // Retry each item on its own and skip the ones that still cannot be parsed
                        List<Response<T>> responses = new ArrayList<>();
                        for (Iterator<Map.Entry<String, ProcessData<T, R>>> iterator = batch.entrySet().iterator(); iterator.hasNext(); ) {
                            Map.Entry<String, ProcessData<T, R>> e = iterator.next();
                            ProcessData<T, R> value = e.getValue();
                            List<Response<T>> results = execRequest(Collections.singletonMap(e.getKey(), value), true);
                            if (Objects.isNull(results)) {
                                R row = value.getResult().getInherited();
                                // The return value is ignored because a PARSE error always maps to
                                // a skip; it is called only to record the warning.
                                skipItem(th, value.getCriteria());
                                getSessionFactory().warn("skip by parse exception \"{}\"", row);
                                // Removing through the iterator also drops the item from the
                                // caller's batch, so process never waits on it.
                                iterator.remove();
                            } else {
                                responses.addAll(results);
                            }
                        }
                        return responses;
                    }
                    throw ex;
                } else {
                    throw CommonException.build(th);
                }
            }
        } while (true);
    }
}
