package com.company.core.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.process.ProcessHolder;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

/**
 * Access to one kind of item of a remote service: read, page, create, change and delete, each
 * described by a GateCriteria.
 */
public interface Gate<T> {

    /**
     * Pages through the items the criteria address.
     */
    IteratorGate<T> bind(GateCriteria criteria);

    /**
     * The items of the first page.
     */
    List<T> list(GateCriteria criteria);

    /**
     * The body of one direct GET, whatever its status.
     */
    T obtain(GateCriteria criteria);

    /**
     * Queues the GET to be sent with others in one batch; the holder completes when its part of
     * the batch answer arrives. The raw SessionFactory is the session the request belongs to.
     */
    @SuppressWarnings("rawtypes")
    ProcessHolder<Pair<GateCriteria, SessionFactory>, T> getHolder(GateCriteria criteria);

    /**
     * One direct GET answered with any status, its body read as the given type.
     */
    <E> ResponseEntity<E> get(GateCriteria criteria, ParameterizedTypeReference<E> typeReference);

    T create(GateCriteria criteria);

    void update(GateCriteria criteria);

    boolean remove(GateCriteria criteria);

    /**
     * The item, or null when the service does not have it. It goes through the batch of
     * getHolder, which turns a 404 into null and waits out throttling answers, so callers can
     * test the result for null instead of reading statuses.
     */
    default T get(GateCriteria criteria) {
        // The result is read at once, so the caller waits for the batch that carries this request.
        return getHolder(criteria).getResult();
    }
}
