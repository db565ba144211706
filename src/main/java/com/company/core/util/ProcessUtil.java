package com.company.core.util;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessData;
import com.company.core.process.ProcessResult;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;

import java.util.concurrent.BlockingQueue;

/**
 * Hands requests to the loaders of a job.
 */
public final class ProcessUtil {

    private ProcessUtil() {
    }

    /**
     * Queues the request for the row, waiting while the queue is full so producers cannot outrun
     * the loaders. A request without an id gets one, since batch loaders match answers by it.
     */
    public static <T, R> void register(GateCriteria criteria, R row, BlockingQueue<ProcessData<T, R>> queue) {
        // The id is set on the caller's criteria, so the caller sees it after the call.
        if (StringUtils.isEmpty(criteria.getRequestId())) {
            criteria.setRequestId(StringUtils.uuid());
        }
        // The result starts with only the row; the loader fills it in later.
        QueueUtils.offer(new ProcessData<>(criteria, new ProcessResult<>(row)), queue);
    }
}
