package com.company.core.data;

import com.company.core.util.GraphMailboxThrottle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * One HTTP request to a remote service (MS Graph, the token endpoint, an upload URL), as gates,
 * RestUtil and the batch processes pass it around. Every setter returns the criteria, so a request
 * is written as one chain.
 * <p>
 * The address is either built, a base address plus a path plus parameters that getUri encodes, or
 * a full URL handed back by the service (@odata.nextLink, @odata.deltaLink, uploadUrl), which is
 * already encoded and is sent verbatim.
 */
public class GateCriteria implements Cloneable {

    /**
     * Only one address form is used: a non-null uri wins, and baseUri, path and params are then
     * not sent.
     */
    private String baseUri;
    private String path;
    private String uri;
    /**
     * Insertion order is kept, so getUri, and with it equals and hashCode, depend on the order in
     * which params were set.
     */
    private Map<String, String> params = new LinkedHashMap<>();
    // Header names are matched without case, as HTTP does, so "content-type" finds "Content-Type".
    private Map<String, List<String>> headers = new LinkedCaseInsensitiveMap<>();
    /**
     * GET unless set, which also makes the request independent in a batch.
     */
    private HttpMethod httpMethod = HttpMethod.GET;
    private Object body;
    private BodyFormat bodyFormat;
    private int connectTimeout;
    private int readTimeout;
    private boolean upload;
    private boolean preAuthenticated;
    private boolean oAuthRequest;
    private boolean bypassTenantThrottle;
    private boolean bypassSessionOwnedClient;
    private GrantType grantType;
    private String resource;
    private String requestId;
    private FetchOutcome fetchOutcome;
    private boolean suppressNotFoundWarning;
    private GraphMailboxThrottle.Key mailboxKey;
    private String description;
    private SessionFactory<?, ?> sessionFactory;

    /**
     * Made only through build or create.
     */
    private GateCriteria() {
    }

    /**
     * A request to the given base address; the path and parameters are added to it.
     */
    public static GateCriteria build(String baseUri) {
        // The base address may already carry a query string; getUri continues it.
        GateCriteria criteria = new GateCriteria();
        criteria.baseUri = baseUri;
        return criteria;
    }

    /**
     * A request to a full URL the service gave out, sent exactly as it is.
     */
    public static GateCriteria create(String fullUrl) {
        GateCriteria criteria = new GateCriteria();
        criteria.uri = fullUrl;
        return criteria;
    }

    /**
     * The address the request goes to: a full URL as it was given, or the base address, the path
     * and the parameters percent-encoded (a $filter such as
     * "singleValueExtendedProperties/Any(ep: ep/id eq 'x')" reaches the service intact).
     */
    public String getUri() {
        if (isFullUrl()) {
            return uri;
        }
        // A null base address counts as empty, so a path alone gives "/v1.0/me".
        StringBuilder builder = new StringBuilder(Objects.toString(baseUri, ""));
        if (Objects.nonNull(path) && !path.isEmpty()) {
            // One slash between the two, whichever side brings it.
            while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '/') {
                builder.setLength(builder.length() - 1);
            }
            builder.append('/').append(encodePath(path.startsWith("/") ? path.substring(1) : path));
        }
        if (!params.isEmpty()) {
            // A base address that already holds a query is continued with "&".
            builder.append(builder.indexOf("?") < 0 ? '?' : '&');
            boolean first = true;
            // Example: $top=50 and $filter=name eq 'a b' give
            // "$top=50&$filter=name%20eq%20%27a%20b%27".
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!first) {
                    builder.append('&');
                }
                first = false;
                // "$" stays readable in the names of the OData options ($top, $filter...).
                builder.append(encodeQuery(param.getKey()).replace("%24", "$"))
                        .append('=')
                        .append(encodeQuery(param.getValue()));
            }
        }
        // Built anew on each call, for equals, hashCode and toString as well.
        return builder.toString();
    }

    /**
     * Makes the request go to this full URL, sent verbatim; the parameters stay readable through
     * getParam but are no longer added to the address.
     */
    public GateCriteria setUri(String uri) {
        // Null goes back to the base address, path and parameters.
        this.uri = uri;
        return this;
    }

    /**
     * Whether the address is a full URL rather than base address, path and parameters.
     */
    public boolean isFullUrl() {
        return Objects.nonNull(uri);
    }

    /**
     * The path as it was set, not encoded, e.g. "v1.0/users/x/messages".
     */
    public String getPath() {
        return path;
    }

    public GateCriteria setPath(String path) {
        this.path = path;
        return this;
    }

    public String getParam(String name) {
        return params.get(name);
    }

    /**
     * The parameter as a number; null when it is not set.
     */
    public Integer getIntParam(String name) {
        String value = params.get(name);
        // Spaces around the number are ignored; a value that is not a whole number throws
        // NumberFormatException.
        return Objects.isNull(value) ? null : Integer.valueOf(value.trim());
    }

    /**
     * Sets a query parameter; the value is sent as its text (true, 50...), and null removes it.
     */
    public GateCriteria setParam(String name, Object value) {
        if (Objects.isNull(value)) {
            params.remove(name);
        } else {
            // Setting a name again replaces its value but keeps its first place in the address.
            params.put(name, String.valueOf(value));
        }
        return this;
    }

    /**
     * Replaces the header's values; several values go out as one header, joined as the batch
     * joins them (Prefer values with ",").
     */
    public GateCriteria setHeader(String name, String... values) {
        // The values are copied into a list of their own; a call with no values stores an empty
        // list.
        headers.put(name, new ArrayList<>(Arrays.asList(values)));
        return this;
    }

    /**
     * The headers as set, name to values; the map is the criteria's own.
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public GateCriteria setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public Object getBody() {
        return body;
    }

    public BodyFormat getBodyFormat() {
        return bodyFormat;
    }

    /**
     * The body and how it is written: OBJECT as JSON, JSON as the string it is, FORM as the
     * url-encoded NameValuePair list, MULTIPART as the HttpEntity built by the caller,
     * BYTE_ARRAY as the bytes, FILE as the content of the file.
     */
    public GateCriteria setBody(Object body, BodyFormat bodyFormat) {
        this.body = body;
        this.bodyFormat = bodyFormat;
        return this;
    }

    /**
     * Milliseconds; 0 means RestUtil's timeout for the attempt.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public GateCriteria setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * Milliseconds of silence allowed while the answer is read; 0 means RestUtil's timeout for
     * the attempt.
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    public GateCriteria setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public boolean isUpload() {
        return upload;
    }

    /**
     * Marks a request that creates or changes something (POST, PATCH, PUT of content): after an
     * I/O failure it is not sent again, since the first one may have arrived.
     */
    public GateCriteria setUpload(boolean upload) {
        this.upload = upload;
        return this;
    }

    public boolean isPreAuthenticated() {
        return preAuthenticated;
    }

    /**
     * For a URL that carries its own authorization (an upload session): no bearer token is
     * added.
     */
    public GateCriteria setPreAuthenticated(boolean preAuthenticated) {
        this.preAuthenticated = preAuthenticated;
        return this;
    }

    public boolean isOAuthRequest() {
        return oAuthRequest;
    }

    /**
     * Marks a request to the token endpoint: it is not a Graph request, so the
     * HttpInterceptorService beans do not decorate it.
     */
    public GateCriteria setOAuthRequest(boolean oAuthRequest) {
        this.oAuthRequest = oAuthRequest;
        return this;
    }

    public boolean isBypassTenantThrottle() {
        return bypassTenantThrottle;
    }

    /**
     * Sends the request without waiting for a permit of the tenant throttle of RestUtil; for
     * requests already limited otherwise (token requests, batches whose items hold mailbox
     * permits).
     */
    public GateCriteria setBypassTenantThrottle(boolean bypassTenantThrottle) {
        this.bypassTenantThrottle = bypassTenantThrottle;
        return this;
    }

    /**
     * Marks a request that must not use a connection owned by its session (token and batch
     * requests run on throw-away sessions). RestUtil sends every request through its one shared
     * client, so the mark needs no further handling.
     */
    public GateCriteria setBypassSessionOwnedClient(boolean bypassSessionOwnedClient) {
        this.bypassSessionOwnedClient = bypassSessionOwnedClient;
        return this;
    }

    /**
     * Null means client credentials.
     */
    public GrantType getGrantType() {
        return grantType;
    }

    public GateCriteria setGrantType(GrantType grantType) {
        this.grantType = grantType;
        return this;
    }

    /**
     * The resource the bearer token is asked for; null for the default (Graph) one.
     */
    public String getResource() {
        return resource;
    }

    public GateCriteria setResource(String resource) {
        this.resource = resource;
        return this;
    }

    /**
     * Id of the request inside a $batch, by which its answer is found.
     */
    public String getRequestId() {
        return requestId;
    }

    public GateCriteria setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * Whether the request may run in a batch without waiting for the one before it: a read
     * depends on nothing, while writes keep the order they were queued in.
     */
    public boolean isIndependent() {
        // Only GET is independent; any other method, or none, keeps its place in the queue order.
        return HttpMethod.GET.equals(httpMethod);
    }

    /**
     * How the batched fetch of this request ended; set by the batch process.
     */
    public GateCriteria setFetchOutcome(FetchOutcome fetchOutcome) {
        this.fetchOutcome = fetchOutcome;
        return this;
    }

    public boolean isSuppressNotFoundWarning() {
        return suppressNotFoundWarning;
    }

    /**
     * A 404 of this request is logged only, without a warning for the job report.
     */
    public GateCriteria setSuppressNotFoundWarning(boolean suppressNotFoundWarning) {
        this.suppressNotFoundWarning = suppressNotFoundWarning;
        return this;
    }

    /**
     * The mailbox whose permit the request holds; the batch process releases it when the answer
     * arrives.
     */
    public GraphMailboxThrottle.Key getMailboxKey() {
        return mailboxKey;
    }

    public GateCriteria setMailboxKey(GraphMailboxThrottle.Key mailboxKey) {
        this.mailboxKey = mailboxKey;
        return this;
    }

    /**
     * Label under which the time of the request is measured in its session.
     */
    public String getDescription() {
        return description;
    }

    public GateCriteria setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * The session the request is sent for; the interceptors read its credentials.
     */
    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    public GateCriteria setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        return this;
    }

    /**
     * A copy whose parameters and headers can be changed without touching this one; body,
     * session and mailbox key are shared.
     */
    @Override
    public GateCriteria clone() {
        try {
            // super.clone shares the two maps, so both are replaced below.
            GateCriteria copy = (GateCriteria) super.clone();
            copy.params = new LinkedHashMap<>(params);
            copy.headers = new LinkedCaseInsensitiveMap<>();
            // Each value list is copied too, so changing a header list of the copy leaves this one
            // alone.
            headers.forEach((name, values) -> copy.headers.put(name, new ArrayList<>(values)));
            return copy;
        } catch (CloneNotSupportedException ex) {
            // Not reached, since the class implements Cloneable.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Two criteria are equal when they send the same method to the same address with a token for
     * the same resource and grant; the batch processes are shared by that key. Labels, timeouts
     * and headers do not tell requests apart.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GateCriteria that)) {
            return false;
        }
        // Compared by the built address, so a full URL equals a built criteria with the same text;
        // the same params set in another order give another address and are not equal.
        return Objects.equals(getUri(), that.getUri())
                && Objects.equals(httpMethod, that.httpMethod)
                && Objects.equals(resource, that.resource)
                && Objects.equals(grantType, that.grantType);
    }

    @Override
    public int hashCode() {
        // Uses the same four values as equals; changing any of them while the criteria is a map
        // key loses the entry.
        return Objects.hash(getUri(), httpMethod, resource, grantType);
    }

    @Override
    public String toString() {
        return httpMethod + " " + getUri();
    }

    // Characters a path keeps as they are (RFC 3986 pchar and "/"): ids, "$value", "$batch",
    // "applications(appId='x')" pass unchanged; anything else, e.g. a space, is percent-encoded.
    private static String encodePath(String value) {
        return encode(value, "-._~!$&'()*+,;=:@/");
    }

    // Query values are encoded strictly: "+" would read as a space and "=" or "&" would split
    // the parameter.
    private static String encodeQuery(String value) {
        return encode(value, "-._~");
    }

    private static String encode(String value, String keep) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Works on UTF-8 bytes, so one non-ASCII character gives several escapes: "é" gives
        // "%C3%A9".
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masked to 0 to 255, as Java bytes are signed.
            int c = b & 0xFF;
            // The c < 0x80 test keeps every byte of a multibyte character escaped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 0x80 && keep.indexOf(c) >= 0)) {
                out.write(c);
            } else {
                out.write('%');
                // Two upper-case hex digits per byte: a space gives "%20", and "/" in a query
                // gives "%2F".
                out.write(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
                out.write(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        // Only ASCII bytes were written, so US-ASCII decodes them unchanged.
        return out.toString(StandardCharsets.US_ASCII);
    }
}
