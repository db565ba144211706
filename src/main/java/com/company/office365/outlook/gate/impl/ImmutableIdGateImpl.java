/*
 * Translates mailbox item ids between formats by POSTing to translateExchangeIds under a base
 * path. The three public methods each choose a source and target id type and delegate to load.
 * load removes duplicate ids, builds the request through createCriteria, resends on non-200
 * responses and maps each source id to its translated id. Ids the service reports with an error
 * are left out of the result, so the map can hold fewer entries than ids were passed.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.ImmutableIdGate;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.ImmutableId;
import com.company.office365.outlook.gate.model.item.ImmutableIdRequest;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ThreadUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class ImmutableIdGateImpl extends AbstractOffice365Gate<ImmutableId> implements ImmutableIdGate {

    /**
     * These constants are the id type names sent as sourceIdType and targetIdType in the request
     * body.
     */
    private static final String EWS_ID = "ewsId";
    private static final String REST_ID = "restId";
    private static final String REST_IMMUTABLE_ENTRY_ID = "restImmutableEntryId";


    public ImmutableIdGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public Map<String, String> getImmutableIds(String basePath, List<String> externalIds) {
        getSessionFactory().info("Get immutable IDs for {} items", externalIds.size());
        // Translates REST ids into immutable entry ids.
        return load(basePath, externalIds, REST_ID, REST_IMMUTABLE_ENTRY_ID);
    }

    @Override
    public Map<String, String> getRestIds(String basePath, List<String> externalImmutableIds) {
        getSessionFactory().info("Get rest IDs for {} items", externalImmutableIds.size());
        // The reverse of getImmutableIds: immutable entry ids back to REST ids.
        return load(basePath, externalImmutableIds, REST_IMMUTABLE_ENTRY_ID, REST_ID);
    }

    @Override
    public Map<String, String> getEwsIds(String basePath, List<String> externalMSGraphIds) {
        getSessionFactory().info("Get EWS IDs for {} items", externalMSGraphIds.size());
        // Translates REST ids into EWS ids.
        return load(basePath, externalMSGraphIds, REST_ID, EWS_ID);
    }

    public Map<String, String> load(String basePath, List<String> externalIds,
                                    String sourceIdType, String targetIdType) {
        // Empty input returns an empty map without any request.
        if (externalIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Removing duplicates before sending also keeps toMap below from meeting the same key
        // twice when each input id comes back once.
        externalIds = externalIds.stream().distinct().collect(Collectors.toList());
        // The counter advances only on non-200 responses; a resend after a ClassCastException does
        // not count toward the limit.
        for (int attempt = 0; ; ) {
            GateCriteria criteria = createCriteria(basePath, externalIds, sourceIdType, targetIdType);
            ResponseEntity<ResponseBody<List<ImmutableId>>> responseEntity = bodyExec(criteria,
                    new ParameterizedTypeReference<ResponseBody<List<ImmutableId>>>() {
                    });
            HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();
            if (!Objects.equals(statusCode, HttpStatus.OK)) {
                // The check runs with attempt 0 through 20, allowing 21 resends, each after the
                // retry-after delay; the 22nd non-200 response throws RETRY_REACHED.
                if (attempt++ <= 20) {
                    int retryAfter = RestUtil.getRetryAfter(responseEntity.getHeaders());
                    getSessionFactory().info("Immutable id received {}, sleep: {}", statusCode, retryAfter);
                    ThreadUtils.sleep(retryAfter, TimeUnit.SECONDS);
                    continue;
                }
                getSessionFactory().info("Failed to get immutable ids {}", externalIds);
                throw CommonException.newBuilder()
                        .setMessage("Failed to get immutable ids - %s", statusCode)
                        .setCode(ExceptionCode.RETRY_REACHED).build();
            }
            ResponseBody<List<ImmutableId>> responseBody;
            try {
                responseBody = responseEntity.getBody();
            } catch (ClassCastException ex) {
                CommonException.ignore(ex);
                // Unexpected payload type, send the request again
                continue;
            }

            // Entries with a non-null error are dropped, and each remaining one maps source id to
            // target id; inputs A and B where B fails give {A=translated A}.
            List<ImmutableId> immutableIds = responseBody.getValues();
            return immutableIds.stream()
                    .filter(n -> Objects.isNull(n.getError()))
                    .collect(Collectors.toMap(ImmutableId::getSourceId, ImmutableId::getTargetId));
        }
    }

    @SuppressWarnings("SameParameterValue")
    private GateCriteria createCriteria(String basePath, List<String> externalIds, String sourceId, String targetId) {
        ImmutableIdRequest request = new ImmutableIdRequest();
        request.setTargetIdType(targetId);
        request.setSourceIdType(sourceId);
        request.setInputIds(externalIds);

        return Office365Util.createCriteriaV1(String.join("/", basePath, "translateExchangeIds"))
                .setHeader(HttpHeaders.ACCEPT_CHARSET, StandardCharsets.UTF_8.displayName())
                .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                .setReadTimeout(10_000)
                .setBody(request, BodyFormat.OBJECT)
                .setHttpMethod(HttpMethod.POST);
    }

}
