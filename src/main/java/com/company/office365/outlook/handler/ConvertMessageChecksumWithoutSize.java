/*
 * Recomputes the stored checksum of every message in each finished recovery point of one object
 * whose version compares below MINIMAL_BUILD_VERSION. voidHandle selects the points and runs, per
 * point, the job from updateChecksum through TransactionalProvider.wrap. The job pages through the
 * point's messages 1000 at a time, recalculates each checksum from
 * MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES, writes each page back, then has updatePointInfo
 * stamp the point with the threshold version so later runs skip it.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.data.Version;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;

import java.util.List;

public class ConvertMessageChecksumWithoutSize extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Points at or above this build compare at zero or more and are left alone; converted points
     * are stamped with it.
     */
    private static final String MINIMAL_BUILD_VERSION = "10.1.3.48685";

    private String objectId;

    public ConvertMessageChecksumWithoutSize(String objectId) {
        this.objectId = objectId;
    }

    @Override
    protected void voidHandle() {
        PointRow pointFilter = new PointRow();
        pointFilter.setStatus(PointRow.STATUS_FINISHED);
        pointFilter.setObjectId(objectId);

        List<PointRow> pointRows = this.getSessionFactory().getDaoFactory().getPointDao().getRows(pointFilter);

        for (PointRow pointRow : pointRows) {
            Version version = Version.parse(pointRow.getVersion());
            // A point already stamped "10.1.3.48685" compares equal and is skipped; one whose
            // version compares lower is converted.
            if (version.compare(MINIMAL_BUILD_VERSION) >= 0)
                continue;

            getSessionFactory().info("Run update Checksum without message size for RP \"{}\"", pointRow.getId());

            // Runs the Runnable built by updateChecksum; nothing for this point is read or written
            // before this call.
            TransactionalProvider.wrap(
                    updateChecksum(pointRow),
                    getSessionFactory()
            );
        }
    }

    private Runnable updateChecksum(final PointRow pointRow) {
        return () -> {
            MessageRow messageFilter = new MessageRow();
            messageFilter.setPointId(pointRow.getId());

            DaoCriteria.Builder daoCriteria = createDaoCriteria();

            List<MessageRow> messageRows;

            while (true) {
                messageRows = this.getSessionFactory().getDaoFactory().getMessageDao().getRows(messageFilter, daoCriteria);

                // Advanced before the empty check, so pages start at offsets 0, 1000, 2000 and so
                // on; the first empty page ends the loop.
                daoCriteria.setOffset(daoCriteria.getOffset().longValue() + daoCriteria.getLimit().longValue());

                if (messageRows.isEmpty())
                    break;

                // Every row on the page gets a new checksum; no row is dropped, so the whole page
                // is written back.
                messageRows.forEach(
                        messageRow -> messageRow.setChecksum(
                                RowUtils.checksum(
                                        messageRow,
                                        MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES
                                )
                        )
                );

                // Writes back only the selected column, matching each row on the column at index
                // 0; the returned count is logged, not checked.
                long updated = this.getSessionFactory().getDaoFactory().getMessageDao()
                        .updateTotal(
                                messageRows,
                                DaoCriteria.newBuilder()
                                        .setModifyColumns(
                                                RowUtils.buildColumns(
                                                        MessageRow.class,
                                                        21
                                                )
                                        )
                                        .setFilterColumns(
                                                RowUtils.buildColumns(
                                                        MessageRow.class,
                                                        0
                                                )
                                        )
                                        .build()
                        );

                getSessionFactory().info("Updated \"{}\" messages", updated);
            }

            // Reached only after an empty page, so the version stamp follows the last written
            // page.
            updatePointInfo(pointRow);
        };
    }

    /**
     * Stamps the threshold version and throws CommonException unless exactly one point row was
     * updated, which stops the wrapped job.
     */
    private void updatePointInfo(PointRow pointRow) {
        pointRow.setVersion(MINIMAL_BUILD_VERSION);

        int updated = this.getSessionFactory().getDaoFactory().getPointDao()
                .update(
                        pointRow,
                        DaoCriteria.newBuilder()
                                .setModifyColumns(
                                        RowUtils.buildColumns(
                                                PointRow.class,
                                                9
                                        )
                                )
                                .setFilterColumns(
                                        RowUtils.buildColumns(
                                                PointRow.class,
                                                0
                                        )
                                )
                                .build()
                );

        if (updated != 1)
            throw CommonException.build("Incorrect update result. Waiting 1 item, but updated {}", updated);

        getSessionFactory().info("Update point version successfully");
    }

    /**
     * Ascending order on the column at index 0 keeps the page order fixed while the offset walks
     * forward 1000 rows at a time.
     */
    private DaoCriteria.Builder createDaoCriteria() {
        return DaoCriteria.newBuilder()
                .setOrderColumns(
                        RowUtils.buildColumns(
                                MessageRow.class,
                                0
                        )
                )
                .setOffset(0)
                .setOrder(Ordering.ASC)
                .setLimit(1000);
    }
}
