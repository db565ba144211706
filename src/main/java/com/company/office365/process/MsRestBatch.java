/*
 * Groups queued item fetches into one JSON batch POST and routes each sub-response back to the
 * queued holder that issued it. Each holder pairs a GateCriteria with its SessionFactory.
 * createBatchRequest assigns request ids, copies headers and builds relative URLs. execute sends
 * the batch with a fresh OAuth2 token and records timing, and worker maps each sub-response by id
 * to success, re-offer or failure. Re-offered holders get a priority header so the next batch puts
 * them first, while a token refresh flag and the largest Retry-After value carry state across
 * these steps.
 */
package com.company.office365.process;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.FetchOutcome;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.process.AbstractProcess;
import com.company.core.process.ProcessHolder;
import com.company.core.process.ProcessProps;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.gate.impl.MSGraphOAuth2GateImpl;
import com.company.office365.outlook.gate.model.BatchRequest;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.Request;
import com.company.office365.outlook.gate.model.Response;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Error;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * T is the body type of each sub-response; each holder's input pairs per-item criteria with the
 * session that owns the item.
 */
public class MsRestBatch<T extends BaseResponse> extends AbstractProcess<Pair<GateCriteria, SessionFactory>, T> {

    /**
     * BatchResponse parameterized with the caller's type reference, so the whole batch reply
     * deserializes into typed sub-response bodies.
     */
    private final ResolvableType resolvableType;
    private final Class<T> clazz;
    private final GateCriteria batchCriteria;
    /**
     * Set when a sub-response reports 401 without the expired-secret marker; the next execute asks
     * for a refreshed token and then clears it.
     */
    private boolean forceRefreshToken = false;
    /**
     * Its OAuth2 gate is replaced before every batch through resetOAuth2Gate.
     */
    private final GateFactory<?, TokenInfo> gateFactory;
    private final String name;

    public MsRestBatch(Class<T> clazz,
                       ParameterizedTypeReference<?> parameterizedTypeReference,
                       OAuth2Gate<TokenInfo> oAuth2Gate,
                       Logger logger,
                       GateCriteria batchCriteria,
                       ProcessProps processProps,
                       String name) {
        // Process name and batch description share one label, e.g. name "mail" with Message gives
        // "mail-batch/Message".
        super(logger, String.join("/", name + "-batch", clazz.getSimpleName()), processProps);
        this.clazz = clazz;
        // This mutates the caller's criteria object, which is then kept as the template cloned for
        // every batch.
        batchCriteria.setDescription(String.join("/", name + "-batch", clazz.getSimpleName()));
        this.batchCriteria = batchCriteria;
        this.resolvableType = ResolvableType.forClassWithGenerics(BatchResponse.class, ResolvableType.forType(parameterizedTypeReference));
        this.gateFactory = new GateFactory<>();
        gateFactory.setOAuth2Gate(oAuth2Gate);
        this.name = name;
    }

    /**
     * Synchronized so concurrent callers swap the gate one at a time; execute calls it before each
     * batch with a session built from one of the batch's holders.
     */
    public synchronized void resetOAuth2Gate(SessionFactory<?, ?> sessionFactory) {
        gateFactory.setOAuth2Gate(new MSGraphOAuth2GateImpl(sessionFactory));
    }

    @Override
    protected void worker(List<ProcessHolder<Pair<GateCriteria, SessionFactory>, T>> processHolders) throws JsonProcessingException {
        // Sorting and request id assignment happen here, so every criteria has an id before
        // responses are matched against it.
        BatchRequest batchRequest = createBatchRequest(processHolders);
        ResponseEntity<BatchResponse<T>> executed;
        try {
            executed = execute(batchRequest, processHolders);
        } catch (RuntimeException e) {
            // If sending fails outright, every held mailbox permit is released before the
            // exception leaves; the holders are neither re-offered nor marked failed here.
            processHolders.forEach(this::releaseMailboxPermit);
            throw e;
        }
        // Largest Retry-After in seconds across throttled sub-responses; the thread sleeps that
        // long once all responses are handled.
        int retryAfter = 0;
        if (Objects.equals(executed.getStatusCode(), HttpStatus.OK)) {
            // Full request and response are serialized to the debug log only when at least one
            // involved session is profiling and some sub-response was not OK.
            boolean isProfiling = processHolders.stream().anyMatch(n -> n.getHolder().getRight().isProfiling());
            List<String> badRequests = new ArrayList<>();
            BatchResponse<T> body = executed.getBody();
            for (Response<T> response : body.getResponses()) {
                // Each response is matched to its holder by request id; the matched holder is
                // removed so it is handled once and later scans are shorter. A response whose id
                // matches no remaining holder is ignored.
                Iterator<ProcessHolder<Pair<GateCriteria, SessionFactory>, T>> iterator = processHolders.iterator();
                while (iterator.hasNext()) {
                    ProcessHolder<Pair<GateCriteria, SessionFactory>, T> processHolder = iterator.next();
                    Pair<GateCriteria, SessionFactory> objects = processHolder.getHolder();
                    GateCriteria criteria = objects.getLeft();
                    SessionFactory<?, ?> sessionFactory = objects.getRight();
                    if (!Objects.equals(criteria.getRequestId(), response.getId())) {
                        continue;
                    }
                    iterator.remove();
                    try {
                        // HttpStatus.valueOf throws for an unknown code; the outer catch then
                        // marks this holder failed.
                        HttpStatus status = HttpStatus.valueOf(response.getStatus());
                        sessionFactory.measure(status).addInteractionTime(0, processHolders.size());
                        T anyBody = response.getBody();
                        if (!Objects.equals(status, HttpStatus.OK)) {
                            badRequests.add(response.getId() + StringUtils.wrapSquareBrackets(sessionFactory.getId()));
                        }
                        Error error;
                        try {
                            // A ClassCastException while reading the error means the body is not
                            // of the expected type; the holder is re-queued without raising its
                            // Prefer limit.
                            error = Objects.nonNull(anyBody) ? anyBody.getError() : null;
                        } catch (ClassCastException e) {
                            reOffer(processHolder, false);
                            CommonException.ignore(e);
                            continue;
                        }
                        // An empty Error lets the log and exception messages below read code and
                        // message without a null check on the error itself.
                        if (Objects.isNull(error)) {
                            error = new Error();
                        }
                        switch (status) {
                            // Final outcomes call successful, sometimes with null, and release the
                            // mailbox permit; re-offered holders keep their permit.
                            case OK:
                                criteria.setFetchOutcome(FetchOutcome.FOUND);
                                processHolder.successful(anyBody);
                                releaseMailboxPermit(processHolder);
                                continue;
                            case TOO_MANY_REQUESTS:
                            // Throttling re-queues with a raised Prefer limit and records
                            // Retry-After, e.g. values of 3 and 10 seconds across two items give
                            // one 10 second sleep.
                            case SERVICE_UNAVAILABLE:
                                sessionFactory.addWarning(NotificationService.ID.error291)
                                        .setOnline(true);
                                reOffer(processHolder, true);
                                retryAfter = Math.max(retryAfter, RestUtil.getRetryAfter(response.getHeaders().get("Retry-After")));
                                continue;
                            // Dependency failure re-queues without touching Prefer, still
                            // honouring Retry-After.
                            case FAILED_DEPENDENCY:
                                reOffer(processHolder, false);
                                retryAfter = Math.max(retryAfter, RestUtil.getRetryAfter(response.getHeaders().get("Retry-After")));
                                continue;
                            case INTERNAL_SERVER_ERROR:
                                sessionFactory.warn("500 UNABLE TO RECEIVE ITEM BY URL: \"{}\" ERROR: \"{} - {}\"",
                                        criteria.getUri(),
                                        error.getCode(),
                                        error.getMessage());
                                // A 500 is not retried: the holder completes with a null body and
                                // the outcome records that retries are exhausted.
                                criteria.setFetchOutcome(FetchOutcome.TRANSIENT_FAILURE_RETRY_EXHAUSTED);
                                if (clazz == Message.class) {
                                    sessionFactory.addWarning(NotificationService.ID.error276, criteria.getUri());
                                }
                                processHolder.successful(null);
                                releaseMailboxPermit(processHolder);
                                continue;
                            case NOT_FOUND:
                                // For messages the warning can be silenced per criteria, in which
                                // case only an info line is written.
                                criteria.setFetchOutcome(FetchOutcome.AUTHORITATIVE_NOT_FOUND);
                                if (clazz == Message.class) {
                                    if (criteria.isSuppressNotFoundWarning()) {
                                        sessionFactory.info("Item not retrievable (404), skipped silently: {}", criteria.getUri());
                                    } else {
                                        sessionFactory.addWarning(NotificationService.ID.error285, criteria.getUri());
                                    }
                                }
                                // A 404 carrying the expired client secret marker is escalated;
                                // the throw is caught below and marks this holder failed instead
                                // of completing it.
                                if (indicatesExpiredAzureClientSecret(error)) {
                                    throw CommonException.newBuilder()
                                            .setId(PrimaryProtocolExtender.ErrorCode.EXPIRED_CLIENT_SECRET.getCode())
                                            .setCode(ExceptionCode.OAUTH2)
                                            .setMessage("[%s] %s - %s", status, error.getCode(), error.getMessage())
                                            .build();
                                }
                                processHolder.successful(null);
                                releaseMailboxPermit(processHolder);
                                continue;
                            case UNAUTHORIZED:
                                if (indicatesExpiredAzureClientSecret(error)) {
                                    throw CommonException.newBuilder()
                                            .setId(PrimaryProtocolExtender.ErrorCode.EXPIRED_CLIENT_SECRET.getCode())
                                            .setCode(ExceptionCode.OAUTH2)
                                            .setMessage("[%s] %s - %s", status, error.getCode(), error.getMessage())
                                            .build();
                                }
                                // Break leads to the shared retry path after the switch; the flag
                                // makes the next execute ask for a refreshed token.
                                forceRefreshToken = true;
                                break;
                            case BAD_GATEWAY:
                            case REQUEST_TIMEOUT:
                            case GATEWAY_TIMEOUT:
                                // Gateway and timeout statuses also take the retry path with
                                // longer timeouts.
                                break;
                            case FORBIDDEN:
                                // Each exception thrown in this switch is caught by the enclosing
                                // catch, so it fails only this holder and the loop goes on with
                                // the remaining responses.
                                throw CommonException.newBuilder()
                                        .setId(PrimaryProtocolExtender.ErrorCode.FORBIDDEN.getCode())
                                        .setCode(ExceptionCode.FORBIDDEN)
                                        .setMessage("[%s] %s - %s", status, error.getCode(), error.getMessage())
                                        .build();
                            case LOCKED:
                                throw CommonException.newBuilder()
                                        .setMessage("[%s] %s - %s", status, error.getCode(), error.getMessage())
                                        .setId(PrimaryProtocolExtender.ErrorCode.RESOURCE_LOCKED.getCode())
                                        .setCode(ExceptionCode.LOCKED)
                                        .build();
                            case GONE:
                                throw CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_GONE).build();
                            case BAD_REQUEST:
                                // Two known bad request messages become final outcomes; any other
                                // bad request falls to default and fails the holder.
                                if (error.getMessage().startsWith("Resource not found for the segment")) {
                                    criteria.setFetchOutcome(FetchOutcome.AUTHORITATIVE_NOT_FOUND);
                                    processHolder.successful(null);
                                    releaseMailboxPermit(processHolder);
                                    continue;
                                }
                                // Graph reports the item data as corrupted; treat it as a permanent failure
                                if (error.getMessage().contains("The object data is corrupted.")) {
                                    criteria.setFetchOutcome(FetchOutcome.PERMANENT_FAILURE);
                                    processHolder.successful(null);
                                    releaseMailboxPermit(processHolder);
                                    continue;
                                }
                                // any other bad request falls through to the generic failure
                            default:
                                throw CommonException.newBuilder()
                                        .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                                        .setMessage("[%s] %s - %s", status, error.getCode(), error.getMessage())
                                        .build();
                        }
                        // Retry path for 401, 502, 408 and 504: both timeouts are raised to the
                        // attempt-5 value before re-queueing with a raised Prefer limit.
                        criteria.setConnectTimeout(RestUtil.getTimeoutByAttempt(5));
                        criteria.setReadTimeout(RestUtil.getTimeoutByAttempt(5));
                        reOffer(processHolder, true);
                    } catch (Exception e) {
                        // Any failure while handling one sub-response is logged and ends only that
                        // holder, releasing its permit.
                        ApplicationContextProvider.getErrorLogger().error(e.getMessage(), e);
                        processHolder.failed(e);
                        releaseMailboxPermit(processHolder);
                    }
                }
            }
            if (!badRequests.isEmpty()) {
                if (isProfiling) {
                    logger.debug("Batch request \"{}\", batch response \"{}\", see details for \"{}\"",
                            ApplicationContextProvider.getObjectMapper().writeValueAsString(batchRequest),
                            ApplicationContextProvider.getObjectMapper().writeValueAsString(body),
                            badRequests);
                }
            }
        } else {
            // When the batch call itself is not OK, nothing has been matched yet, so every holder
            // is re-queued without raising Prefer and the thread pauses one second.
            processHolders.forEach(n -> reOffer(n, false));
            retryAfter = 1;
        }
        if (retryAfter > 0) {
            // Retry-After is in seconds, e.g. 10 becomes 10000 ms.
            long timeout = TimeUnit.SECONDS.toMillis(retryAfter);
            logger.warn("Sleep on: {}", ConverterUtils.formatTime(timeout));
            ThreadUtils.sleep(timeout);
        }
    }

    private ResponseEntity<BatchResponse<T>> execute(BatchRequest batchRequest, List<ProcessHolder<Pair<GateCriteria, SessionFactory>, T>> processHolders) {
        // The batch session is built from the request of any holder's session, so the holder list
        // must not be empty.
        SessionFactory<?, GateFactory<?, ?>> sessionFactory = new SessionFactory<>(processHolders.stream().findAny().get().getHolder().getRight().getRequest(), null);
        resetOAuth2Gate(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        sessionFactory.setLogger(logger);
        // The tenant throttle is bypassed only when every item carries a mailbox key
        boolean everyHolderAlreadyThrottled = processHolders.stream().allMatch(n -> Objects.nonNull(n.getHolder().getLeft().getMailboxKey()));
        // Cloning keeps the template untouched; each timeout is the largest among the holders but
        // never below the attempt-3 value, with 3000 ms used only for an empty stream.
        GateCriteria gateCriteria = batchCriteria.clone()
                .setHeader("Authorization", sessionFactory.getGateFactory().getOAuth2Gate().authorizationToken(
                        forceRefreshToken,
                        batchCriteria.getResource(),
                        batchCriteria.getGrantType()))
                .setHeader("Content-Type", "application/json")
                .setConnectTimeout(Math.max(processHolders.stream().mapToInt(n -> n.getHolder().getLeft().getConnectTimeout()).max().orElse(3_000), RestUtil.getTimeoutByAttempt(3)))
                .setReadTimeout(Math.max(processHolders.stream().mapToInt(n -> n.getHolder().getLeft().getReadTimeout()).max().orElse(3_000), RestUtil.getTimeoutByAttempt(3)))
                .setBody(batchRequest, BodyFormat.OBJECT)
                .setSessionFactory(sessionFactory)
                .setHttpMethod(HttpMethod.POST)
                .setBypassTenantThrottle(everyHolderAlreadyThrottled)
                .setBypassSessionOwnedClient(true);
        long start = DatetimeUtils.nowMillis();
        // Passing resolvableType's type gives RestUtil the full generic BatchResponse type to
        // deserialize into.
        ResponseEntity<BatchResponse<T>> response = RestUtil.execute(gateCriteria, ParameterizedTypeReference.forType(resolvableType.getType()), true);
        long elapsedTime = DatetimeUtils.nowMillis() - start;
        // Elapsed time is recorded once per distinct session id, e.g. five holders from two
        // sessions produce two measurements, each given the batch size.
        Set<String> uniques = new HashSet<>();
        processHolders.forEach(n -> {
            SessionFactory<?, ?> sf = n.getHolder().getRight();
            if (!uniques.contains(sf.getId())) {
                uniques.add(sf.getId());
                sf.measure(String.join("-", clazz.getSimpleName(), name, "batch")).addInteractionTime(elapsedTime, processHolders.size());
            }
        });
        // Cleared only after the call returns; if RestUtil throws, the flag stays set for the next
        // batch.
        forceRefreshToken = false;
        return response;
    }

    static <T extends BaseResponse> BatchRequest createBatchRequest(List<ProcessHolder<Pair<GateCriteria, SessionFactory>, T>> values) {
        // Holders carrying the priority header, such as re-offered ones, sort first since false
        // orders before true; List.sort is stable and sorts the caller's list in place.
        values.sort(Comparator.comparing(n -> !n.getHolder().getLeft().getHeaders().containsKey("x-ms-throttle-priority")));
        // If any holder is not independent, every request depends on the one before it, e.g. A, B,
        // C gives B on A and C on B.
        boolean allIndependent = values.stream().allMatch(n -> n.getHolder().getLeft().isIndependent());
        String dependsOn = null;
        BatchRequest batchRequest = new BatchRequest();
        for (ProcessHolder<Pair<GateCriteria, SessionFactory>, T> processHolder : values) {
            GateCriteria criteria = processHolder.getHolder().getLeft();
            // Ids are assigned once and kept across re-offers, which is how worker finds the
            // holder for each sub-response.
            if (StringUtils.isEmpty(criteria.getRequestId())) {
                criteria.setRequestId(StringUtils.uuid());
            }
            Request request = new Request();
            for (Map.Entry<String, List<String>> headEntry : criteria.getHeaders().entrySet()) {
                // Authorization is left out of each sub-request; the outer batch POST carries the
                // token.
                if (Objects.equals("Authorization", headEntry.getKey())) {
                    continue;
                }
                // Multiple values of one header are joined with a semicolon, except Prefer whose
                // values are comma-separated.
                String separator = ";";
                if (Objects.equals("Prefer", headEntry.getKey())) {
                    separator = ",";
                }
                request.addHeader(headEntry.getKey(), String.join(separator, headEntry.getValue()));
            }
            request.setMethod(criteria.getHttpMethod());
            request.setId(criteria.getRequestId());
            String uri = criteria.getUri();
            for (int i = 0; i <= 3; i++) {
                uri = uri.substring(uri.indexOf("/") + 1);
            }
            request.setUrl(Office365Util.getPathValue(uri));

            if (!allIndependent) {
                if (StringUtils.notEmpty(dependsOn)) {
                    request.setDependsOn(Collections.singletonList(dependsOn));
                }
            }
            dependsOn = request.getId();
            batchRequest.addBatch(request);
        }
        return batchRequest;
    }

    /**
     * Only criteria with a mailbox key hold a permit; for others this does nothing.
     */
    private void releaseMailboxPermit(ProcessHolder<Pair<GateCriteria, SessionFactory>, T> processHolder) {
        GateCriteria gateCriteria = processHolder.getHolder().getLeft();
        if (Objects.nonNull(gateCriteria.getMailboxKey())) {
            GraphMailboxThrottle.release(gateCriteria.getMailboxKey());
        }
    }

    private void reOffer(ProcessHolder<Pair<GateCriteria, SessionFactory>, T> processHolder, boolean isIncreaseLimit) {
        GateCriteria criteria = processHolder.getHolder().getLeft();
        if (isIncreaseLimit) {
            // Only an existing Prefer header is replaced with the larger value; criteria without
            // one are not given it.
            if (criteria.getHeaders().containsKey("Prefer")) {
                criteria.setHeader("Prefer", OutlookUtil.getPreferHeaders(100));
            }
        }
        // re-offered items are sorted to the front of the next batch
        criteria.setHeader("x-ms-throttle-priority", "high");
        // Header changes are made before offering, so the next createBatchRequest sees the
        // priority header and sorts this holder first.
        super.offer(processHolder);
    }

    /**
     * Looks for the marker in the message first, then in the code; a null error, message or code
     * counts as no match.
     */
    private static boolean indicatesExpiredAzureClientSecret(Error error) {
        if (Objects.isNull(error)) {
            return false;
        }
        String marker = "AADSTS7000222";
        String msg = error.getMessage();
        if (Objects.nonNull(msg) && msg.contains(marker)) {
            return true;
        }
        String code = error.getCode();
        return Objects.nonNull(code) && code.contains(marker);
    }
}
