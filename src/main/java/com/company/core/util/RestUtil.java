package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.service.HttpInterceptorService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;

/**
 * The HTTP client of the plug-in (Apache HttpClient 4.5). It sends a GateCriteria and hands back
 * the answer with whatever status it has: callers switch on the status, so non-2xx answers are
 * returned, not thrown. The body is read as the requested type: an InputStream is left open for
 * the caller to read and close, byte[] and String are read as they are, anything else is JSON.
 * <p>
 * Before a request goes out, every HttpInterceptorService bean decorates it (not the requests to
 * the token endpoint), and it waits for a permit of its tenant unless it bypasses that throttle.
 */
public final class RestUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestUtil.class);

    /**
     * Graph requests of one tenant in flight at a time, across its jobs.
     */
    private static final int PERMITS_PER_TENANT = 32;
    /**
     * Tries of a request whose connection failed.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Attempts past the tenth keep the tenth attempt's timeout of 300 seconds.
     */
    private static final int MAX_TIMEOUT_ATTEMPT = 10;
    private static final int DEFAULT_RETRY_AFTER_SECONDS = 1;

    /**
     * One semaphore per tenant id, only ever added. Sessions without a tenant id all share the ""
     * key.
     */
    private static final Map<String, Semaphore> TENANT_PERMITS = new ConcurrentHashMap<>();
    /**
     * Volatile so the double-checked read in client() sees a fully built client.
     */
    private static volatile CloseableHttpClient sharedClient;

    private RestUtil() {
    }

    /**
     * Timeout in milliseconds for the given attempt (1, 2...): 30 seconds more with each attempt,
     * at most 5 minutes, so a slow answer gets more time when it is asked for again.
     */
    public static int getTimeoutByAttempt(int attempt) {
        // Attempt 0 or below counts as 1: 30000 ms. Attempt 3 gives 90000 ms. Attempt 12 counts as
        // 10: 300000 ms.
        int bounded = Math.min(Math.max(attempt, 1), MAX_TIMEOUT_ATTEMPT);
        return (int) (bounded * 30 * Constants.MILLIS_IN_SECOND);
    }

    /**
     * Seconds to wait before asking again, from the Retry-After header; 1 when there is none.
     */
    public static int getRetryAfter(HttpHeaders headers) {
        // Missing headers give the default of 1 second.
        return getRetryAfter(Objects.isNull(headers) ? null : headers.getFirst(HttpHeaders.RETRY_AFTER));
    }

    /**
     * Seconds to wait from a Retry-After value, given in seconds or as an HTTP date; 1 when it is
     * missing or cannot be read.
     */
    public static int getRetryAfter(String retryAfter) {
        if (StringUtils.isEmpty(retryAfter)) {
            return DEFAULT_RETRY_AFTER_SECONDS;
        }
        String value = retryAfter.trim();
        try {
            // A negative number reads as 0: "-5" gives 0 and "120" gives 120.
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ex) {
            try {
                ZonedDateTime until = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME);
                // Counted in the date's own zone. A past date gives 0, and part of a second is
                // dropped: 1.9 s gives 1.
                return (int) Math.max(0, Duration.between(ZonedDateTime.now(until.getZone()), until).getSeconds());
            } catch (DateTimeParseException ignored) {
                return DEFAULT_RETRY_AFTER_SECONDS;
            }
        }
    }

    /**
     * A new client with its own connection pool, for a caller that owns and closes it (the EWS
     * service closes its client with itself).
     */
    public static HttpClient createHttpClient() {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // Twenty connections in all and per route, for the owner of this client alone.
        connectionManager.setMaxTotal(20);
        connectionManager.setDefaultMaxPerRoute(20);
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .build();
    }

    /**
     * Sends the request and reads the body as the given class; a request that cannot be sent
     * throws.
     */
    public static <T> ResponseEntity<T> result(GateCriteria criteria, Class<T> type) {
        return execute(criteria, ParameterizedTypeReference.forType(type), true);
    }

    /**
     * Sends the request and reads the body as the given type. A request whose connection fails
     * (refused, reset, timed out) is sent again, up to three times, with the timeouts of the next
     * attempt; an upload is not, since the first one may have arrived.
     *
     * @param throwOnFailure what happens when the request still cannot be sent: true throws it;
     *                       false answers it as a status without body, 408 when it timed out and
     *                       503 otherwise, for callers whose status loop already waits and asks
     *                       again on those (the listing of a gate)
     * @throws CommonException code PARSE when the body cannot be read as the type
     */
    public static <T> ResponseEntity<T> execute(GateCriteria criteria, ParameterizedTypeReference<T> type, boolean throwOnFailure) {
        // Interceptors run before a permit is taken, so decorating a request does not hold one.
        if (!criteria.isOAuthRequest()) {
            intercept(criteria);
        }
        // A request without a session is not throttled (tenantPermits gives null).
        Semaphore tenantPermits = criteria.isBypassTenantThrottle() ? null : tenantPermits(criteria.getSessionFactory());
        if (Objects.nonNull(tenantPermits)) {
            acquire(tenantPermits, criteria);
        }
        // Started after the permit is taken, so the time measured leaves out waiting for a permit
        // and covers every attempt.
        long start = DatetimeUtils.nowMillis();
        try {
            // Leaves only by return or throw. Each attempt builds the request again with that
            // attempt's timeouts.
            for (int attempt = 1; ; attempt++) {
                HttpUriRequest request = createRequest(criteria, attempt);
                CloseableHttpResponse response;
                try {
                    response = client().execute(request);
                } catch (IOException ex) {
                    // Attempts 1 and 2 are retried; the third failure is final. For an upload the
                    // first failure is final.
                    if (!criteria.isUpload() && attempt < MAX_ATTEMPTS) {
                        LOGGER.warn("{} failed ({}), attempt {} of {}", criteria, ex.toString(), attempt, MAX_ATTEMPTS);
                        continue;
                    }
                    if (throwOnFailure) {
                        throw CommonException.build(ex, "Request %s failed: %s", criteria, ex.getMessage());
                    }
                    LOGGER.warn("{} failed ({}), answered as a status", criteria, ex.toString());
                    // SocketTimeoutException and ConnectTimeoutException are
                    // InterruptedIOExceptions, so any timeout answers 408.
                    return new ResponseEntity<>(ex instanceof InterruptedIOException
                            ? HttpStatus.REQUEST_TIMEOUT : HttpStatus.SERVICE_UNAVAILABLE);
                }
                // Any answer that arrives ends the loop. A non-2xx status is returned, not
                // retried.
                ResponseEntity<T> entity = toResponseEntity(criteria, response, type.getType());
                LOGGER.debug("{} -> {} in {} ms", criteria, entity.getStatusCode(), DatetimeUtils.nowMillis() - start);
                return entity;
            }
        } finally {
            // Released in finally, so a throw frees the permit too. It is released before a
            // returned stream is read, so an open stream holds no permit.
            if (Objects.nonNull(tenantPermits)) {
                tenantPermits.release();
            }
            SessionFactory<?, ?> sessionFactory = criteria.getSessionFactory();
            // Only requests with a description are measured.
            if (Objects.nonNull(sessionFactory) && StringUtils.notEmpty(criteria.getDescription())) {
                sessionFactory.measure(criteria.getDescription()).calcInteractionTime(start);
            }
        }
    }

    private static void intercept(GateCriteria criteria) {
        // Beans are looked up on every request, so every bean in the context at that moment
        // applies.
        for (HttpInterceptorService interceptor : ApplicationContextProvider.getApplicationContext()
                .getBeansOfType(HttpInterceptorService.class).values()) {
            interceptor.accept(criteria);
        }
    }

    private static Semaphore tenantPermits(SessionFactory<?, ?> sessionFactory) {
        if (Objects.isNull(sessionFactory)) {
            return null;
        }
        // tenantPermits only returns a semaphore when there is a session, so getSessionFactory is
        // not null in acquire.
        String tenantId = Objects.toString(SessionUtil.getTenantId(sessionFactory), "");
        return TENANT_PERMITS.computeIfAbsent(tenantId, id -> new Semaphore(PERMITS_PER_TENANT));
    }

    // A job stopped while it waits for a permit ends with the abort exception.
    private static void acquire(Semaphore semaphore, GateCriteria criteria) {
        try {
            // Waits in one-second slices so the abort check runs at least once a second.
            while (!semaphore.tryAcquire(1, TimeUnit.SECONDS)) {
                criteria.getSessionFactory().isAborted();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex, "Interrupted while waiting to send %s", criteria);
        }
    }

    private static HttpUriRequest createRequest(GateCriteria criteria, int attempt) {
        // A request without a method is sent as GET.
        HttpMethod method = Objects.isNull(criteria.getHttpMethod()) ? HttpMethod.GET : criteria.getHttpMethod();
        RequestBuilder builder = RequestBuilder.create(method.name())
                .setUri(URI.create(criteria.getUri()))
                .setConfig(RequestConfig.custom()
                        .setConnectTimeout(timeout(criteria.getConnectTimeout(), attempt))
                        .setConnectionRequestTimeout(timeout(criteria.getConnectTimeout(), attempt))
                        .setSocketTimeout(timeout(criteria.getReadTimeout(), attempt))
                        .build());
        HttpEntity entity = createEntity(criteria);
        for (Map.Entry<String, List<String>> header : criteria.getHeaders().entrySet()) {
            // A multipart body names its own boundary, so its content type is the entity's.
            if (criteria.getBodyFormat() == BodyFormat.MULTIPART && HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(header.getKey())) {
                continue;
            }
            // A header set from a missing setting has no value and is left out.
            List<String> values = header.getValue().stream().filter(Objects::nonNull).toList();
            if (!values.isEmpty()) {
                // Values are sent as one header: ["a", "b"] becomes "a, b", and [null] sends
                // nothing.
                builder.addHeader(header.getKey(), String.join(", ", values));
            }
        }
        if (Objects.nonNull(entity)) {
            builder.setEntity(entity);
        }
        return builder.build();
    }

    // The caller's timeout holds on the first attempt; a later attempt gets at least the timeout
    // of its number.
    private static int timeout(int requested, int attempt) {
        // Zero or below means no timeout was asked for, so the attempt schedule applies.
        if (requested <= 0) {
            return getTimeoutByAttempt(attempt);
        }
        // Requested 60000: attempts 1 and 2 get 60000 and attempt 3 gets 90000. Requested 10000:
        // attempt 2 gets 60000.
        return attempt > 1 ? Math.max(requested, getTimeoutByAttempt(attempt)) : requested;
    }

    @SuppressWarnings("unchecked")
    private static HttpEntity createEntity(GateCriteria criteria) {
        Object body = criteria.getBody();
        // A body without a format is not sent.
        if (Objects.isNull(body) || Objects.isNull(criteria.getBodyFormat())) {
            return null;
        }
        switch (criteria.getBodyFormat()) {
            case OBJECT:
                try {
                    return new ByteArrayEntity(objectMapper().writeValueAsBytes(body), ContentType.APPLICATION_JSON);
                } catch (IOException ex) {
                    throw CommonException.newBuilder()
                            .setCode(ExceptionCode.PARSE)
                            .setMessage("Cannot write the body of %s as JSON: %s", criteria, ex.getMessage())
                            .setCause(ex)
                            .build();
                }
            case JSON:
                return new StringEntity(String.valueOf(body), ContentType.APPLICATION_JSON);
            case FORM:
                // The body must be a list of NameValuePair; any other type fails the cast.
                return new UrlEncodedFormEntity((List<? extends NameValuePair>) body, StandardCharsets.UTF_8);
            case MULTIPART:
                // The body must already be an HttpEntity, and it sets its own content type.
                return (HttpEntity) body;
            case BYTE_ARRAY:
                return new ByteArrayEntity((byte[]) body, ContentType.APPLICATION_OCTET_STREAM);
            case FILE:
                return new FileEntity((File) body, ContentType.APPLICATION_OCTET_STREAM);
            default:
                throw CommonException.unsupported(criteria.getBodyFormat());
        }
    }

    private static <T> ResponseEntity<T> toResponseEntity(GateCriteria criteria, CloseableHttpResponse response, Type type) {
        HttpHeaders headers = new HttpHeaders();
        for (Header header : response.getAllHeaders()) {
            headers.add(header.getName(), header.getValue());
        }
        HttpStatusCode status = HttpStatusCode.valueOf(response.getStatusLine().getStatusCode());
        HttpEntity entity = response.getEntity();
        if (type == InputStream.class) {
            // The stream is the caller's: closing it gives the connection back to the pool.
            if (Objects.isNull(entity)) {
                // No body to hand over, so the connection goes back to the pool now.
                closeQuietly(response);
                return new ResponseEntity<>(null, headers, status);
            }
            try {
                return new ResponseEntity<>(cast(entity.getContent()), headers, status);
            } catch (IOException ex) {
                // The caller never gets the stream, so it is closed here.
                closeQuietly(response);
                throw CommonException.build(ex, "Cannot read the answer of %s", criteria);
            }
        }
        byte[] bytes;
        // Closing the response after the body is read gives the connection back to the pool.
        try (response) {
            bytes = Objects.isNull(entity) ? new byte[0] : EntityUtils.toByteArray(entity);
        } catch (IOException ex) {
            throw CommonException.build(ex, "Cannot read the answer of %s", criteria);
        }
        return new ResponseEntity<>(readBody(criteria, status, entity, bytes, type), headers, status);
    }

    private static <T> T readBody(GateCriteria criteria, HttpStatusCode status, HttpEntity entity, byte[] bytes, Type type) {
        // An empty body reads as null for every type, String and byte[] included, not as "" or an
        // empty array.
        if (bytes.length == 0) {
            return null;
        }
        if (type == byte[].class) {
            return cast(bytes);
        }
        if (type == String.class) {
            ContentType contentType = ContentType.get(entity);
            // The charset of the answer's content type, UTF-8 when it names none.
            Charset charset = Objects.isNull(contentType) || Objects.isNull(contentType.getCharset())
                    ? StandardCharsets.UTF_8 : contentType.getCharset();
            return cast(new String(bytes, charset));
        }
        try {
            ObjectMapper objectMapper = objectMapper();
            // constructType keeps generic parameters, so a type such as List<Foo> is read element
            // by element.
            return objectMapper.readValue(bytes, objectMapper.constructType(type));
        } catch (IOException ex) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.PARSE)
                    .setMessage("Cannot read the answer [%s] of %s as %s: %s", status, criteria, type.getTypeName(), ex.getMessage())
                    .setCause(ex)
                    .build();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    private static ObjectMapper objectMapper() {
        return ApplicationContextProvider.getObjectMapper();
    }

    private static void closeQuietly(CloseableHttpResponse response) {
        try {
            response.close();
        } catch (IOException ex) {
            CommonException.ignore(ex);
        }
    }

    // One pooled client for every request of the process; cookies are off, since requests of
    // different jobs share its connections. A content stream handed to a caller keeps its
    // connection until it is closed, and the loaders queue up to a hundred of them, so the pool
    // is wide.
    private static CloseableHttpClient client() {
        CloseableHttpClient client = sharedClient;
        // Double-checked locking: the lock is taken only until the first client is built.
        if (Objects.isNull(client)) {
            synchronized (RestUtil.class) {
                client = sharedClient;
                if (Objects.isNull(client)) {
                    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
                    // 400 connections in all and 200 per host, since streams handed to callers
                    // keep their connections until closed.
                    connectionManager.setMaxTotal(400);
                    connectionManager.setDefaultMaxPerRoute(200);
                    client = HttpClients.custom()
                            .setConnectionManager(connectionManager)
                            .disableCookieManagement()
                            // Attempts are counted here, with the timeouts of each attempt.
                            .disableAutomaticRetries()
                            .build();
                    // Published only once fully built, through the volatile field.
                    sharedClient = client;
                }
            }
        }
        return client;
    }
}
