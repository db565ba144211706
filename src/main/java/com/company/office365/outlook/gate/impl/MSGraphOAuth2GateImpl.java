/*
 * Obtains OAuth2 access tokens from a tenant-specific login endpoint and checks the permissions
 * they carry. clientCredentials builds the form properties with getProperties and derives a cache
 * key from them. It returns the token cached under that key unless the caller forces a refresh or
 * the token has expired. Otherwise it adds a certificate-signed client assertion when a
 * certificate is configured, posts the request through obtainToken on a dedicated daemon thread
 * pool, and turns error responses into exceptions. A successful token gets an absolute expiry time
 * and goes into a static cache shared by every instance, and authorizationToken formats its result
 * as a header value. Permission checks read the roles claim, or failing that the scp claim, from
 * the token without verifying its signature.
 */
package com.company.office365.outlook.gate.impl;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * OAuth 2.0 implementation {@link OAuth2Gate}
 */
public class MSGraphOAuth2GateImpl implements OAuth2Gate<TokenInfo> {

    /**
     * Error value that, combined with ERROR_NOT_CONSENTED_CLIENT_ID appearing in the error
     * description, is mapped to the insufficient-permissions error ID.
     */
    private static final String ERROR_INVALID_CLIENT_GRANT = "invalid_grant";
    private static final String ERROR_NOT_CONSENTED_CLIENT_ID = "AADSTS65001";

    /**
     * Error value that, together with E_CODE_SECRET_KEY_EXPIRED, marks the expired-client-secret
     * case.
     */
    private static final String ERROR_INVALID_CLIENT_SECRET = "invalid_client";
    /**
     * Matched either as a number in the response's error code list or as the text "AADSTS"
     * followed by this number in the error description.
     */
    private static final long E_CODE_SECRET_KEY_EXPIRED = 7000222;

    /**
     * Maximum wait, in minutes, that obtainToken allows for one token request before cancelling
     * it.
     */
    private static final long TOKEN_REQUEST_TIMEOUT_MIN = 3;

    // Separate thread pool for OAuth2 token requests.
    private static final int MAX_CONCURRENT_TOKEN_REQUESTS = 32;
    /**
     * Has 32 core and 32 maximum threads and an unbounded queue, so requests beyond 32 wait in
     * line instead of being rejected.
     */
    private static final ExecutorService TOKEN_REQUEST_EXECUTOR;

    static {
        // Gives each pool thread a unique name, e.g. oauth2-token-request-1 and then
        // oauth2-token-request-2; daemon threads do not keep the JVM alive.
        AtomicInteger tokenRequestThreadIndex = new AtomicInteger(0);
        ThreadPoolExecutor ex = new ThreadPoolExecutor(
                MAX_CONCURRENT_TOKEN_REQUESTS, MAX_CONCURRENT_TOKEN_REQUESTS,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "oauth2-token-request-" + tokenRequestThreadIndex.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
        );
        // Core and maximum sizes are equal, so without this no thread would ever retire; with it,
        // idle threads end after 60 seconds.
        ex.allowCoreThreadTimeOut(true);
        TOKEN_REQUEST_EXECUTOR = ex;
    }

    /**
     * Property key prefix used to look up the login URI, scope and resource settings.
     */
    private final String prefix;
    private final SessionFactory<?, ?> sessionFactory;

    // Cached tokens, keyed by the hash of the token request properties.
    private static final ConcurrentMap<Long, TokenInfo> CACHED_TOKEN = new ConcurrentHashMap<>();

    /**
     * @param sessionFactory session factory.
     */
    public MSGraphOAuth2GateImpl(SessionFactory<?, ?> sessionFactory) {
        this.prefix = SessionUtil.getPropertyPrefix(sessionFactory);
        this.sessionFactory = sessionFactory;
    }

    @Override
    public boolean hasPermission(String... permission) {
        // Uses the token returned by get(null, CLIENT_CREDENTIALS) and succeeds if it carries any
        // one of the given permissions.
        return hasPermissions(
                get(null, GrantType.CLIENT_CREDENTIALS).getAccessToken(),
                permission
        );
    }

    @Override
    public boolean hasPermissions(String token, String... permissions) {
        // True on the first requested permission found in the token; with no match, or with no
        // permissions passed, it logs both lists and returns false.
        List<String> permissionsFromToken = getRoles(token);
        for (String p : permissions) {
            if (permissionsFromToken.contains(p)) {
                return true;
            }
        }
        sessionFactory.info("Permissions \"{}\", required \"{}\"", permissionsFromToken, permissions);
        return false;
    }

    private List<String> getRoles(String accessToken) {
        // JWT.decode only parses the token and does not verify its signature.
        DecodedJWT decode = JWT.decode(SessionUtil.getJwtOnly(accessToken));
        Claim claim = decode.getClaim("roles");
        // The roles claim is a JSON array and is returned as-is when present.
        if (!claim.isNull() && !claim.isMissing()) {
            return claim.asList(String.class);
        }
        claim = decode.getClaim("scp");
        if (!claim.isNull() && !claim.isMissing()) {
            // scp is one space-separated string, e.g. "Mail.Read User.Read" becomes [Mail.Read,
            // User.Read].
            return Stream.of(claim.asString().split(" "))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TokenInfo clientCredentials(boolean force, String resource, GrantType grantType) {
        if (Objects.isNull(grantType)) {
            // A null grant type defaults to client credentials.
            grantType = GrantType.CLIENT_CREDENTIALS;
        }
        var uri = ApplicationContextProvider.getRequiredProperty(String.format("%s.oauth.login.uri", prefix));
        // The configured URI is a format template whose %s receives the tenant ID on the next
        // line; a template without it is rejected before any request is made.
        if (!uri.contains("%s")) {
            throw CommonException.build(
                    "Incorrect auth URI. The URL must contain the '%s' pattern " +
                            "to replace the tenant identifier.");
        }
        String url = String.format(uri, SessionUtil.getTenantId(sessionFactory));
        // The cache key is taken from these properties before the client assertion is added below,
        // so the per-call assertion, with its random JWT ID, does not change the key.
        MultiValueMap<String, String> props = getProperties(resource, grantType, sessionFactory, prefix);
        // Cache key derived from the request properties
        final long hash = StringUtils.convertToLong(props.toString());

        // Get token from cache
        TokenInfo tokenInfo = CACHED_TOKEN.get(hash);
        // Because && binds tighter than ||, this means force, or a cached token whose stored
        // absolute expiry time has passed.
        if (force || Objects.nonNull(tokenInfo) && DatetimeUtils.nowMillis() > tokenInfo.getExpiresIn()) { // expired
            String msg = "Token expired for \"{}\" => \"{}\"";
            if (force) {
                msg = "Force token refresh for \"{}\" => \"{}\"";
            }
            sessionFactory.info(msg, resource, grantType);
            tokenInfo = null;
        }

        if (Objects.isNull(tokenInfo)) {
            sessionFactory.info("OAuth2 URL: {}", url);
            sessionFactory.info("Obtain token for \"{}\" => \"{}\"", resource, grantType);
            // With a client certificate, the request authenticates with a signed JWT assertion;
            // otherwise it relies on any client_secret that getProperties added.
            if (SessionUtil.getClientCertificate(sessionFactory).length > 0) {
                props.add("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                props.add("client_assertion", createSignedJwt(url, sessionFactory));
            }
            // toSingleValueMap keeps the first value of each key, and the resulting pairs become
            // the form-encoded POST body.
            List<BasicNameValuePair> body = props.toSingleValueMap().entrySet().stream()
                    .map(n -> new BasicNameValuePair(n.getKey(), n.getValue()))
                    .collect(Collectors.toList());
            // The request runs with its own SessionFactory built from the current request, reusing
            // the caller's logger.
            SessionFactory<?, ?> sf = new SessionFactory(sessionFactory.getRequest(), null);
            sf.setLogger(sessionFactory.getLogger());
            GateCriteria criteria = GateCriteria
                    .build(url)
                    .setHeader("Content-Type", "application/x-www-form-urlencoded")
                    .setHeader("Accept", "application/json")
                    .setDescription("Office365OAuth2Token")
                    .setHttpMethod(HttpMethod.POST)
                    .setBody(body, BodyFormat.FORM)
                    .setGrantType(grantType)
                    .setSessionFactory(sf)
                    .setOAuthRequest(true)
                    .setBypassTenantThrottle(true)
                    .setBypassSessionOwnedClient(true);
            // Execute on dedicated thread pool
            ResponseEntity<TokenInfo> tokenEntity = obtainToken(criteria);
            // The token endpoint's error responses are read as a TokenInfo too, so errors are
            // detected through its error field, not only through exceptions.
            tokenInfo = tokenEntity.getBody();

            // A non-empty error logs the details and always throws an OAUTH2 exception whose
            // message is the error description; the branches below only choose its ID.
            if (StringUtils.notEmpty(tokenInfo.getError())) {
                sessionFactory.error(
                        tokenInfo.getError(),
                        CommonException.build("Obtain token error \"%s - %s\"",
                                tokenInfo.getError(),
                                tokenInfo.getErrorDescription()
                        ));
                // Create error and set code to indicate that client secret has expired
                CommonException.Builder commonExceptionBuilder = CommonException.newBuilder();
                // e.g. error invalid_client with error_codes [7000222], or with a description
                // containing "AADSTS7000222", gets the expired-client-secret ID.
                if (ERROR_INVALID_CLIENT_SECRET.equals(tokenInfo.getError())) {
                    List<Long> errorCodes = tokenInfo.getErrorCodes();
                    boolean hasExpiredSecretCode = Objects.nonNull(errorCodes)
                            && errorCodes.contains(E_CODE_SECRET_KEY_EXPIRED);
                    String errorDescription = tokenInfo.getErrorDescription();
                    boolean hasExpiredSecretMessage = Objects.nonNull(errorDescription)
                            && errorDescription.contains("AADSTS" + E_CODE_SECRET_KEY_EXPIRED);
                    if (hasExpiredSecretCode || hasExpiredSecretMessage) {
                        commonExceptionBuilder.setId(PrimaryProtocolExtender.ErrorCode.EXPIRED_CLIENT_SECRET.getCode());
                    }
                }
                if (tokenInfo.getError().equals(ERROR_INVALID_CLIENT_GRANT) &&
                        tokenInfo.getErrorDescription().contains(ERROR_NOT_CONSENTED_CLIENT_ID)) {
                    commonExceptionBuilder.setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode());
                }
                throw commonExceptionBuilder
                        .setCode(ExceptionCode.OAUTH2)
                        .setMessage(tokenInfo.getErrorDescription())
                        .build();
            }

            // The permissions are read here only so they can be logged.
            List<String> permissions = getRoles(tokenInfo.getAccessToken());

            sessionFactory.info("Token received for \"{}\" => \"{}\", permissions \"{}\"",
                    resource,
                    grantType,
                    permissions
            );
            if (SessionUtil.DEBUGGING_MODE) {
                // The raw access token is logged only when DEBUGGING_MODE is set.
                sessionFactory.info("Token: {}", tokenInfo.getAccessToken());
            }
            // Calculate date & time when token is expired
            tokenInfo.setExpiresIn(tokenInfo.getExpiresIn() * Constants.MILLIS_IN_SECOND + DatetimeUtils.nowMillis());
            // Cache received token
            CACHED_TOKEN.put(hash, tokenInfo);
        }

        return tokenInfo;
    }

    /**
     * Runs token request on a dedicated thread pool with a timeout.
     */
    private ResponseEntity<TokenInfo> obtainToken(GateCriteria criteria) {
        // The blocking REST call runs on the dedicated pool, while the calling thread waits up to
        // TOKEN_REQUEST_TIMEOUT_MIN minutes for it.
        Future<ResponseEntity<TokenInfo>> future = TOKEN_REQUEST_EXECUTOR.submit(
                () -> RestUtil.result(criteria, TokenInfo.class));
        try {
            return future.get(TOKEN_REQUEST_TIMEOUT_MIN, TimeUnit.MINUTES);
        } catch (TimeoutException ex) {
            // Cancelling with true interrupts the pool thread still running the request, freeing
            // it for other token requests.
            future.cancel(true);
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.OAUTH2)
                    .setMessage("Timed out obtaining OAuth2 token after %d minute(s), URL: \"%s\"",
                            TOKEN_REQUEST_TIMEOUT_MIN,
                            criteria.getUri())
                    .setCause(ex)
                    .build();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // Throws the task's own failure instead of the ExecutionException wrapper, falling
            // back to the wrapper only when it has no cause.
            throw CommonException.cast(Objects.nonNull(cause) ? cause : ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that future.get cleared before converting the exception.
            Thread.currentThread().interrupt();
            throw CommonException.cast(ex);
        }
    }

    static public MultiValueMap<String, String> getProperties(String resource, GrantType grantType,
                                                              SessionFactory<?, ?> sessionFactory,
                                                              String prefix) {
        // The insertion-ordered map keeps the order client_id, grant_type, scope, then the
        // optional entries, so the props.toString() cache key stays the same for the same inputs.
        MultiValueMap<String, String> props = new LinkedMultiValueMap<>();
        props.add("client_id", SessionUtil.getClientId(sessionFactory));
        props.add("grant_type", grantType.getKey());

        var scopes = ApplicationContextProvider.getRequiredProperty(String.format("%s.oauth.scope", prefix));
        if (StringUtils.notEmpty(resource)) {
            // replace scope to the custom scope for resource
            scopes = scopes.replace(ApplicationContextProvider.getRequiredProperty(String.format("%s.oauth.resource", prefix)), resource);
        }
        props.add("scope", scopes);

        // The client secret is added only when non-empty, which also puts it into the cache key.
        if (StringUtils.notEmpty(SessionUtil.getClientSecret(sessionFactory))) {
            props.add("client_secret", SessionUtil.getClientSecret(sessionFactory));
        }

        if (Objects.equals(GrantType.PASSWORD, grantType)) {
            // Username and password are sent only for the PASSWORD grant type.
            props.add("username", SessionUtil.getUsername(sessionFactory));
            props.add("password", SessionUtil.getPassword(sessionFactory));
        }
        return props;
    }

    /**
     * Builds the client assertion from a PKCS12 certificate store and its password, using the
     * store's first alias for both the key and the certificate chain. Every certificate in the
     * chain goes Base64-encoded into the x5c header, and the SHA-1 hash of the leaf certificate
     * goes into x5t. The claims carry the client ID as issuer and subject, the token URL as
     * audience, a random JWT ID, and a one-hour validity from now. Any failure during loading or
     * signing is rethrown as a CommonException.
     */
    private String createSignedJwt(String url, SessionFactory<?, ?> sessionFactory) {
        // init jwt
        String pwd = SessionUtil.getClientCertificatePassword(sessionFactory);
        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(new ByteArrayInputStream(SessionUtil.getClientCertificate(sessionFactory)), pwd.toCharArray());
            String alias = keystore.aliases().nextElement();

            PrivateKey key = (PrivateKey) keystore.getKey(alias, pwd.toCharArray());

            X509Certificate publicKeyCertificate = (X509Certificate) keystore.getCertificate(alias);
            List<String> certs = new ArrayList<>();

            Certificate[] certificates = keystore.getCertificateChain(alias);
            for (Certificate certificate : certificates) {
                certs.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            }

            // Only a private key is needed because this algorithm is used just to sign, never to
            // verify.
            Algorithm algorithm = Algorithm.RSA256(null, (RSAPrivateKey) key);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(publicKeyCertificate.getEncoded());

            return JWT.create()
                    .withHeader(Collections.singletonMap("x5c", certs))
                    .withHeader(Collections.singletonMap("x5t", Base64.getEncoder().encodeToString(md.digest())))
                    .withIssuer(SessionUtil.getClientId(sessionFactory))
                    .withSubject(SessionUtil.getClientId(sessionFactory))
                    .withAudience(url)
                    .withJWTId(StringUtils.uuid())
                    .withNotBefore(new Date(DatetimeUtils.nowMillis()))
                    .withExpiresAt(new Date(DatetimeUtils.nowMillis() + Constants.MILLIS_IN_HOUR))
                    .sign(algorithm);
        } catch (Exception e) {
            throw CommonException.build(e);
        }
    }

    @Override
    public String authorizationToken(boolean force, String resource, GrantType grantType) {
        TokenInfo tokenInfo = clientCredentials(force, resource, grantType);
        // Joins type and token with one space, e.g. a token type of Bearer gives "Bearer "
        // followed by the access token, ready for an Authorization header.
        return String.join(" ", tokenInfo.getTokenType(), tokenInfo.getAccessToken());
    }
}
