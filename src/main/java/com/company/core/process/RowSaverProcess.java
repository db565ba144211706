package com.company.core.process;

import com.company.core.dao.AbstractDao;
import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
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
        writers.computeIfAbsent(item.getLeft().getId(), id -> new Writer(item.getLeft())).offer(item.getRight());
    }

    /**
     * Waits until every row the session handed over is written; a failure to write them is thrown.
     */
    public void flush(SessionFactory<?, ?> sessionFactory) {
        Writer writer = writers.remove(sessionFactory.getId());
        if (Objects.nonNull(writer)) {
            writer.finish();
        }
    }

    /**
     * The writer of one session: a worker that drains its queue until it is finished and empty.
     */
    private static final class Writer {

        private final SessionFactory<?, ?> sessionFactory;
        private final BlockingQueue<Row> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
        private final AtomicBoolean finished = new AtomicBoolean();
        private final Future<?> future;
        private volatile RuntimeException failure;

        Writer(SessionFactory<?, ?> sessionFactory) {
            this.sessionFactory = sessionFactory;
            this.future = SessionUtil.async(this::run, RowSaverProcess.class.getSimpleName(), sessionFactory.getName());
        }

        void offer(Row row) {
            QueueUtils.offer(row, queue);
        }

        void finish() {
            finished.set(true);
            ThreadUtils.waitCompleteFuture(future);
            if (Objects.nonNull(failure)) {
                throw failure;
            }
        }

        private void run() {
            while (true) {
                Row row = QueueUtils.shortPoll(queue);
                if (Objects.isNull(row)) {
                    if (finished.get() && queue.isEmpty()) {
                        return;
                    }
                    continue;
                }
                List<Row> pack = new ArrayList<>(PACK_SIZE);
                pack.add(row);
                queue.drainTo(pack, PACK_SIZE - 1);
                // After a failure the queue is still drained, so that no handler waits on a full
                // queue; the job fails with the first failure.
                if (Objects.isNull(failure)) {
                    try {
                        write(pack);
                    } catch (RuntimeException ex) {
                        failure = ex;
                        sessionFactory.registerError(ex);
                    }
                }
            }
        }

        /**
         * One statement per row class, in the order the classes came, so that a parent handed over
         * before its children is written first.
         */
        private void write(List<Row> pack) {
            Map<Class<?>, List<Row>> byClass = new LinkedHashMap<>();
            pack.forEach(row -> byClass.computeIfAbsent(row.getClass(), type -> new ArrayList<>()).add(row));
            byClass.values().forEach(rows ->
                    AbstractDao.merge(sessionFactory.getDaoFactory().getRepository().getJdbcTemplate(), rows));
        }
    }
}
