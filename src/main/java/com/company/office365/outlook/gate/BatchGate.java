package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.Response;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

/**
 * Groups several criteria into one batch request and returns one response per criterion.
 */
public interface BatchGate<T> {

    /**
     * T is resolved only where an implementing class binds it; a gate made for a generic R, as
     * batch(criteria) makes it, reads items as maps here, so its callers pass their own reference.
     */
    default List<Response<T>> process(List<GateCriteria> criterias) {
        return process(criterias, new ParameterizedTypeReference<BatchResponse<T>>() {
        });
    }

    <R> List<Response<R>> process(List<GateCriteria> criterias, ParameterizedTypeReference<BatchResponse<R>> reference);
}
