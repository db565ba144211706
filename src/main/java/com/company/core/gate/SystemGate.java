package com.company.core.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

/**
 * A gate of no particular item type, for single GETs whose answer type the caller names.
 */
public class SystemGate extends AbstractGate<SessionFactory<?, ?>> {

    /**
     * Because the constructor takes the plain SessionFactory, GateFactory.create accepts it for
     * any session.
     */
    public SystemGate(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    /**
     * One GET with the session's token, answered with any status.
     */
    public <E> ResponseEntity<E> get(GateCriteria criteria, ParameterizedTypeReference<E> typeReference) {
        // Throws when the request cannot be sent; every other status comes back in the
        // ResponseEntity for the caller to check.
        return headerExec(criteria, typeReference);
    }
}
