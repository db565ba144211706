package com.company.core.service;

import com.company.core.data.GateCriteria;

/**
 * A bean that decorates every outgoing Graph request (headers such as User-Agent) before RestUtil
 * sends it. The criteria carries the session it is sent for.
 */
public interface HttpInterceptorService {

    /**
     * Called for every request except those to the token endpoint. The returned value is void, so
     * changes go into the criteria itself.
     */
    void accept(GateCriteria criteria);
}
