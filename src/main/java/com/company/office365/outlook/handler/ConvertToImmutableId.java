/*
 * For one object, replaces the stored external id of each message with its immutable id, for every
 * finished recovery point that has no version yet. Each point is converted inside a single
 * transaction. Messages are paged 100 at a time, and the immutable-id gate maps the current ids
 * under the path users/<user external id>. Mapped rows get the new id and a recomputed checksum
 * and are written back. When the pages run out, the point is stamped with MINIMAL_BUILD_VERSION,
 * so it is skipped on later runs.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ConvertToImmutableId extends AbstractHandler<Void, OutlookSessionFactory<?, ?>> {
    private static final String MINIMAL_BUILD_VERSION = "10.0.0.44545";

    private final String objectId;
    private final UserRow userRow;
    /**
     * Set in doHandle before any updateIds task runs; getImmutableIds depends on it.
     */
    private String basePath;

    public ConvertToImmutableId(String objectId, UserRow userRow) {
        this.objectId = objectId;
        this.userRow = userRow;
    }

    @Override
    protected Void doHandle() {
        PointRow pointFilter = new PointRow();
        pointFilter.setStatus(PointRow.STATUS_FINISHED);
        pointFilter.setObjectId(objectId);
        basePath = String.join("/", "users", userRow.getExternalId());

        for (PointRow pointRow : getSessionFactory().getDaoFactory().getPointDao().getRows(pointFilter)) {
            // Any non-null version means the point was already handled, whether by this converter
            // or another one.
            if (Objects.nonNull(pointRow.getVersion())) {
                continue;
            }
            getSessionFactory().info("Run update RestId to ImmutableId for RP \"{}\"", pointRow.getId());
            // A failure anywhere in the point, including the one-row check in updatePointInfo,
            // propagates out of this call and ends the loop over points.
            TransactionalProvider.wrap(updateIds(pointRow), getSessionFactory());
        }
        return null;
    }

    private Runnable updateIds(PointRow pointRow) {
        return () -> {
            MessageRow messageFilter = new MessageRow();
            messageFilter.setPointId(pointRow.getId());
            DaoCriteria.Builder daoCriteria = createDaoCriteria();

            while (true) {
                List<MessageRow> messageRows = getSessionFactory().getDaoFactory().getMessageDao()
                        .getRows(messageFilter, daoCriteria);
                // The offset advances before the checks below, so the continue on a page with no
                // mapping moves on to the next page and does not refetch the same one.
                daoCriteria.setOffset(daoCriteria.getOffset().longValue() + daoCriteria.getLimit().longValue());

                if (messageRows.isEmpty()) {
                    updatePointInfo(pointRow);
                    return;
                }

                Map<String, String> immutableIds = getImmutableIds(messageRows);
                if (immutableIds.isEmpty()) {
                    getSessionFactory().info("ImmutableId not found for all item");
                    continue;
                } else {
                    getSessionFactory().info("Received \"{}\" ImmutableId, waiting \"{}\"",
                            immutableIds.size(), messageRows.size());
                }

                // Rows with no mapping are removed from the page, so updateTotal only writes
                // mapped rows. If 97 of 100 ids map, 97 rows are sent.
                for (Iterator<MessageRow> iterator = messageRows.iterator(); iterator.hasNext(); ) {
                    MessageRow messageRow = iterator.next();
                    String externalId = immutableIds.get(messageRow.getExternalId());
                    if (StringUtils.isEmpty(externalId)) {
                        iterator.remove();
                        continue;
                    }
                    messageRow.setExternalId(externalId);
                    // The checksum is recomputed from MESSAGE_CHECKSUM_INDEXES after the id
                    // changes, so the stored checksum reflects the row as written.
                    messageRow.setChecksum(RowUtils.checksum(messageRow,
                            MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES));
                }

                // Columns 1 and 21 are written for each row, matched by column 0.
                long updated = getSessionFactory().getDaoFactory().getMessageDao().updateTotal(messageRows,
                        DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(MessageRow.class,
                                1, 21))
                                .setFilterColumns(RowUtils.buildColumns(MessageRow.class, 0))
                                .build());
                getSessionFactory().info("Updated \"{}\" messages", updated);
            }
        };
    }

    private void updatePointInfo(PointRow pointRow) {
        pointRow.setVersion(MINIMAL_BUILD_VERSION);

        int updated = getSessionFactory().getDaoFactory().getPointDao().update(pointRow,
                DaoCriteria.newBuilder()
                        .setModifyColumns(RowUtils.buildColumns(PointRow.class, 9))
                        .setFilterColumns(RowUtils.buildColumns(PointRow.class, 0)).build()
        );
        // Exactly one point row must change; any other count throws and fails the surrounding
        // transaction.
        if (updated != 1) {
            throw CommonException.build("Incorrect update result. Waiting 1 item, but updated {}", updated);
        }
        getSessionFactory().info("Update point version successfully");
    }

    private Map<String, String> getImmutableIds(List<MessageRow> messageRows) {
        List<String> externalIds = messageRows.stream()
                .map(MessageRow::getExternalId)
                .collect(Collectors.toList());
        return getSessionFactory().getGateFactory().getImmutableIdGate().getImmutableIds(basePath, externalIds);
    }

    private DaoCriteria.Builder createDaoCriteria() {
        // Pages of 100 ordered ascending by column 0, giving offset paging a stable order.
        return DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(MessageRow.class, 0))
                .setOffset(0).setOrder(Ordering.ASC)
                .setLimit(100);
    }
}
