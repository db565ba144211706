package com.company.core.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.util.RestUtil;

import java.util.Objects;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * Base of the gates of one session: sends a GateCriteria through RestUtil with the bearer token of
 * the session's OAuth2 gate. The answer comes back with any status, for the gate to map; only a
 * body that cannot be read as the type fails (CommonException code PARSE).
 * <p>
 * The caller's criteria is not changed: the request goes out as a copy carrying the token and,
 * through RestUtil, the headers of the HttpInterceptorService beans and the tenant throttle. A
 * criteria reused for the next page therefore gets a fresh token each time.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractGate<S extends SessionFactory> {

    /**
     * Every request that is not pre-authenticated is signed with this session's OAuth2 gate, also
     * when the criteria is bound to another session.
     */
    private final S sessionFactory;

    public AbstractGate(S sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public S getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Sends the request without a body (GET unless the criteria names another method); a request
     * that cannot be sent throws.
     */
    protected <E> ResponseEntity<E> headerExec(GateCriteria criteria, ParameterizedTypeReference<E> typeReference) {
        return headerExec(criteria, typeReference, true);
    }

    /**
     * @param throwOnFailure false answers a request that cannot be sent as 408 (timed out) or 503,
     *                       for a listing loop that waits and asks again on those statuses (see
     *                       RestUtil.execute)
     */
    protected <E> ResponseEntity<E> headerExec(GateCriteria criteria, ParameterizedTypeReference<E> typeReference, boolean throwOnFailure) {
        // The body is cleared on the copy, so a header-only call never sends a body, even when the
        // caller's criteria has one.
        return RestUtil.execute(authorize(criteria).setBody(null, null), typeReference, throwOnFailure);
    }

    /**
     * Sends the request with its body and method (POST, PATCH, PUT).
     */
    protected <E> ResponseEntity<E> bodyExec(GateCriteria criteria, ParameterizedTypeReference<E> typeReference) {
        // Unlike headerExec, this always throws when the request cannot be sent.
        return RestUtil.execute(authorize(criteria), typeReference, true);
    }

    private GateCriteria authorize(GateCriteria criteria) {
        GateCriteria request = criteria.clone();
        // A criteria that is already bound to a session keeps that session; only the token comes
        // from this gate's session.
        if (Objects.isNull(request.getSessionFactory())) {
            request.setSessionFactory(sessionFactory);
        }
        // An upload URL carries its own authorization and refuses a bearer token.
        if (!request.isPreAuthenticated()) {
            OAuth2Gate<?> oAuth2Gate = sessionFactory.getGateFactory().getOAuth2Gate();
            // Force is false, so a cached token that is still valid is reused.
            request.setHeader(HttpHeaders.AUTHORIZATION,
                    oAuth2Gate.authorizationToken(false, request.getResource(), request.getGrantType()));
        }
        return request;
    }
}
