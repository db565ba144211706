package com.company.core.process;

import com.company.core.dao.AbstractDao;
import com.company.core.data.SessionFactory;
import com.company.core.handler.BulkProcess;
import com.company.core.util.SessionUtil;
import com.company.product.row.Row;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Writes child rows (bodies, recipients, attendees, attachments, point attributes) in the background,
 * in packs, so that the handlers that make them don't wait on the repository. Each session has its
 * own writer; flush waits until everything a session handed over is written.
 */
@Component
public class RowSaverProcess {

    private static final int PACK_SIZE = 500;
    private static final int QUEUE_CAPACITY = 10_000;

    private final Map<String, Writer> writers = new ConcurrentHashMap<>();

    public void handle(Pair<? extends SessionFactory<?, ?>, ? extends Row> item) {
        // One writer per session id, started by the first row it gets. A row handed over after
        // flush has removed the writer starts a new one.
        writers.computeIfAbsent(item.getLeft().getId(), id -> new Writer(item.getLeft())).offer(item.getRight());
    }

    /**
     * Waits until every row the session handed over is written; a failure to write them is thrown.
     */
    public void flush(SessionFactory<?, ?> sessionFactory) {
        // Removed before it finishes, so rows handed over meanwhile go to a new writer instead of
        // one that is stopping.
        Writer writer = writers.remove(sessionFactory.getId());
        if (Objects.nonNull(writer)) {
            writer.finish();
        }
    }

    /**
     * The writer of one session: a BulkProcess on its own queue, run until it is finished and empty.
     */
    private static final class Writer {

        private final AtomicBoolean finished = new AtomicBoolean();
        private final BulkProcess<Row> process;
        private final Future<?> future;
        /**
         * Set on the writer's thread and read by flush on another, hence volatile.
         */
        private volatile RuntimeException failure;

        Writer(SessionFactory<?, ?> sessionFactory) {
            this.process = new BulkProcess<>(sessionFactory, new LinkedBlockingQueue<>(QUEUE_CAPACITY), finished, PACK_SIZE) {
                @Override
                protected void process(List<Row> pack) {
                    try {
                        write(sessionFactory, pack);
                    } catch (RuntimeException ex) {
                        // BulkProcess fails the job with it and drains the rest; flush throws it.
                        failure = ex;
                        throw ex;
                    }
                }
            };
            this.future = SessionUtil.async(process, RowSaverProcess.class.getSimpleName(), sessionFactory.getName());
        }

        void offer(Row row) {
            process.offer(row);
        }

        void finish() {
            // Tells the BulkProcess to stop once its queue is empty. The failure is read only
            // after the future has completed, so a failure in the last pack is seen.
            finished.set(true);
            ThreadUtils.waitCompleteFuture(future);
            if (Objects.nonNull(failure)) {
                throw failure;
            }
        }

        /**
         * One statement per run of rows of the same class, in the order the rows came, so that a parent
         * handed over before its children is written first.
         */
        private static void write(SessionFactory<?, ?> sessionFactory, List<Row> pack) {
            List<Row> rows = new ArrayList<>();
            for (Row row : pack) {
                // Classes are compared exactly, so a subclass starts a new run. Rows of classes A,
                // A, B, A give three merges: [A, A], [B], [A].
                if (!rows.isEmpty() && rows.get(0).getClass() != row.getClass()) {
                    AbstractDao.merge(sessionFactory.getDaoFactory().getRepository().getJdbcTemplate(), rows);
                    rows = new ArrayList<>();
                }
                rows.add(row);
            }
            // The last run has no class change after it to write it.
            if (!rows.isEmpty()) {
                AbstractDao.merge(sessionFactory.getDaoFactory().getRepository().getJdbcTemplate(), rows);
            }
        }
    }
}
