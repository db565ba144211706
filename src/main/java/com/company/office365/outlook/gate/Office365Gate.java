package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.Gate;
import com.company.core.process.ProcessHolder;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.model.ResponseBody;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base gate for the Office 365 item types, adding asynchronous listing and batching on top of the
 * core gate.
 */
public interface Office365Gate<T> extends Gate<T> {

    /**
     * List items with async.
     *
     * @param listCriteria Criteria for list items
     * @param callback     Callback for listed items
     * @param callbackSkip Callback for skipped items
     * @return Holder of the list process
     */
    ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<T>>> listHolder(GateCriteria listCriteria,
                                                                                        Consumer<ResponseBody<List<T>>> callback,
                                                                                        Consumer<SkipItem> callbackSkip);

    /**
     * Blocks on the holder's result, so this returns only after the listing process completes;
     * callbacks still receive pages and skipped items as they arrive.
     */
    default ResponseBody<List<T>> list(GateCriteria criteria, Consumer<ResponseBody<List<T>>> callback, Consumer<SkipItem> callbackSkip) {
        return listHolder(criteria, callback, callbackSkip).getResult();
    }

    <R> BatchGate<R> batch(GateCriteria criteria);
}
