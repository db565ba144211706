/*
 * Packs many single requests into JSON batch POSTs sent to the URI of mainCriteria. Criteria are
 * grouped by grant type, and each distinct type gets one batch. Within a batch, each request
 * depends on the one before it, so the service runs them in sequence. Each request URI is cut down
 * to a relative path before it is added. Responses from all batches are concatenated in the order
 * the grant-type set is iterated, which need not match the input order.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.AbstractGate;
import com.company.office365.outlook.gate.BatchGate;
import com.company.office365.outlook.gate.model.BatchRequest;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.Request;
import com.company.office365.outlook.gate.model.Response;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;

public class BatchGateImpl<T> extends AbstractGate<SessionFactory<?, ?>> implements BatchGate<T> {

    /**
     * Supplies only the batch endpoint URI and the connect and read timeouts; its headers and body
     * are not reused.
     */
    private final GateCriteria mainCriteria;

    public BatchGateImpl(GateCriteria mainCriteria, SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
        this.mainCriteria = mainCriteria;
    }

    @Override
    public <R> List<Response<R>> process(List<GateCriteria> criterias, ParameterizedTypeReference<BatchResponse<R>> parameterizedTypeReference) {
        // Empty input sends no request at all.
        if (criterias.isEmpty()) {
            return Collections.emptyList();
        }
        String dependsOn = null;
        List<Response<R>> responses = new ArrayList<>();
        // Collectors.toSet yields one batch per distinct grant type; a null grant type forms its
        // own group.
        Set<GrantType> grantTypes = criterias.stream().map(GateCriteria::getGrantType).collect(Collectors.toSet());
        for (GrantType grantType : grantTypes) {
            BatchRequest batchRequest = new BatchRequest();
            // The dependency chain restarts for each batch, because requests in different batches
            // cannot refer to one another.
            dependsOn = null;
            for (GateCriteria criteria : criterias) {
                if (!Objects.equals(criteria.getGrantType(), grantType)) {
                    continue;
                }
                Request request = new Request();
                HttpMethod httpMethod = criteria.getHttpMethod();
                // Only POST and PATCH carry a JSON body; for every other method the criteria body
                // is not sent.
                if (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PATCH) {
                    request.addHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
                    request.setBody(criteria.getBody());
                }
                request.setMethod(httpMethod);
                request.setId(criteria.getRequestId());
                String path = criteria.getUri();
                for (int i = 0; i <= 3; i++) {
                    path = path.substring(path.indexOf("/") + 1);
                }
                request.setUrl(Office365Util.getPathValue(path));
                // Every request after the first in a batch depends on its predecessor's id; ids a,
                // b, c give b depending on a and c depending on b.
                if (StringUtils.notEmpty(dependsOn)) {
                    request.setDependsOn(Collections.singletonList(dependsOn));
                }
                dependsOn = request.getId();

                batchRequest.addBatch(request);
            }
            GateCriteria criteria = GateCriteria.build(mainCriteria.getUri())
                    .setHeader(HttpHeaders.ACCEPT_CHARSET, StandardCharsets.UTF_8.displayName())
                    .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                    .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                    .setConnectTimeout(mainCriteria.getConnectTimeout())
                    .setReadTimeout(mainCriteria.getReadTimeout())
                    .setBody(batchRequest, BodyFormat.OBJECT)
                    .setHttpMethod(HttpMethod.POST)
                    .setGrantType(grantType);

            // A batch that returns no responses aborts the whole call with an exception, and
            // responses from earlier batches are discarded.
            ResponseEntity<BatchResponse<R>> responseEntity = bodyExec(criteria, parameterizedTypeReference);
            BatchResponse<R> batchResponse = responseEntity.getBody();
            if (CollectionUtils.isEmpty(batchResponse.getResponses())) {
                throw CommonException.build("Batch empty response - \"%s\"", responseEntity.getStatusCode());
            }
            responses.addAll(batchResponse.getResponses());
        }
        return responses;
    }
}
