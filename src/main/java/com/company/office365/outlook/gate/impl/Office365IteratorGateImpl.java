/*
 * Pages through a list endpoint, one page per next call, using the gate's list method. After each
 * fetch it keeps the response and points the request URI at that response's next link for the
 * following call. hasNext is true before the first fetch and afterwards while a next link is
 * present. The accessors read the last page's values, links and total count, returning empty
 * results before any fetch, and reading values first throws any error carried in the response
 * body. setUrl restarts paging from a new URL.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class Office365IteratorGateImpl<T extends BaseResponse> implements IteratorGate<T> {

    private GateCriteria criteria;
    private final AbstractOffice365Gate<T> gate;

    /**
     * Last page fetched; null means nothing has been fetched since construction or the last
     * setUrl.
     */
    private ResponseBody<List<T>> cachedResponse;

    public Office365IteratorGateImpl(GateCriteria criteria, AbstractOffice365Gate<T> gate) {
        // Paging rewrites the criteria's URI, so a clone keeps the caller's criteria untouched.
        this.criteria = criteria.clone();
        this.gate = gate;
    }

    @Override
    public boolean hasNext() {
        return Objects.isNull(cachedResponse)
                || StringUtils.notEmpty(cachedResponse.getNextLink());
    }

    @Override
    public List<T> next(Consumer<SkipItem> callbackSkip) {
        if (Objects.nonNull(cachedResponse)) {
            // The first call uses the original URI, and each later call uses the previous page's
            // next link as the whole URI.
            this.criteria.setUri(cachedResponse.getNextLink());
        }
        cachedResponse = gate.list(this.criteria, null, callbackSkip);
        return getValue("Response result is 'null'");
    }

    public List<T> getValue() {
        return getValue("First of all you should to call next method");
    }

    private List<T> getValue(String nullResponseErrorMessage) {
        // Errors are checked before the null test, so an error page is reported as an exception
        // rather than as an empty list.
        throwIfError();
        if (Objects.isNull(cachedResponse)) {
            throw CommonException.build("%s for URL:\"%s\"", nullResponseErrorMessage, criteria.getUri());
        }
        // A page without values yields an empty list.
        return CommonUtils.valueOrDefault(cachedResponse.getValues(), Collections::emptyList);
    }

    @Override
    public String getNextLink() {
        if (Objects.isNull(cachedResponse)) {
            return "";
        }
        return cachedResponse.getNextLink();
    }

    @Override
    public String getDeltaLink() {
        if (Objects.isNull(cachedResponse)) {
            return "";
        }
        return cachedResponse.getDeltaLink();
    }

    public long getCount() {
        if (Objects.isNull(cachedResponse)) {
            // Zero before the first fetch, or when the response carries no total count.
            return 0;
        }
        return CommonUtils.valueOrDefault(cachedResponse.getTotalCount(), 0L);
    }

    public void throwIfError() {
        if (Objects.isNull(cachedResponse)) {
            return;
        }
        if (Objects.nonNull(cachedResponse.getError())) {
            CommonException.Builder builder = CommonException.newBuilder();
            String code = cachedResponse.getError().getCode();
            // Not-found codes map to ITEM_NOT_FOUND and the user-retrieval code to
            // MS_GRAPH_INTERNAL_ERROR; other codes get no exception code, but all get the GENERIC
            // ID and a "[code] message" text.
            if (Objects.equals(code, Office365Util.GRAPH_ITEM_NOT_FOUND)
                    || Objects.equals(code, Office365Util.SPECIFIED_RESOURCE_ID_DOES_NOT_EXIST)) {
                builder.setCode(ExceptionCode.ITEM_NOT_FOUND);
            }
            if (Objects.equals(code, Office365Util.CANNOT_BE_RETRIEVED_FOR_THIS_USER)) {
                builder.setCode(ExceptionCode.MS_GRAPH_INTERNAL_ERROR);
            }
            throw builder.setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                    .setMessage("[%s] %s",
                            code,
                            cachedResponse.getError().getMessage()
                    )
                    .build();
        }
    }

    public String getUrl() {
        return criteria.getUri();
    }

    public void setUrl(String url) {
        // Replaces the criteria with one built from the URL alone and clears the cached page, so
        // hasNext is true again and the next call fetches from this URL.
        criteria = GateCriteria.create(url);
        cachedResponse = null;
    }
}
