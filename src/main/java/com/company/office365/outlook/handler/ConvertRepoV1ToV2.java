/*
 * Moves the stored blob data of messages and their attachments for one object's older recovery
 * points, after first running ConvertRepoV2ToV3 as a child handler. voidHandle selects each
 * finished point whose version compares below "10.0.0.44663", calls createRecoveryPointBlobTable
 * when the point's blob table name equals FileRow's, and runs the job from convert through
 * TransactionalProvider.wrap. The job pages through messages, reads each attachment's and
 * message's bytes, saves them again under the point with their BlobPrefix, deletes the old file
 * entries through removeFileIds, and finally updatePointInfo stamps a version that makes later
 * runs skip the point.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.FileRow;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.Version;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.List;
import java.util.Objects;

public class ConvertRepoV1ToV2<S extends OutlookSessionFactory<?, ?>> extends VoidHandler<S> {

    private final ObjectRow objectRow;

    public ConvertRepoV1ToV2(ObjectRow objectRow) {
        this.objectRow = objectRow;
    }

    @Override
    protected void voidHandle() {
        // The child conversion runs first on every call, before any point is read here.
        handleChild(new ConvertRepoV2ToV3<>(objectRow));

        PointRow pointFilter = new PointRow();
        pointFilter.setObjectId(objectRow.getId());

        List<PointRow> pointRows = this.getSessionFactory().getDaoFactory().getPointDao().getRows(pointFilter);
        for (PointRow pointRow : pointRows) {
            // Objects.equals tolerates a null status; any point that is not finished is skipped.
            if (!Objects.equals(pointRow.getStatus(), PointRow.STATUS_FINISHED))
                continue;

            Version version = Version.parse(pointRow.getVersion());
            // Points at or above "10.0.0.44663" count as converted; both versions stamped by
            // updatePointInfo are at least this value, so a rerun skips them.
            if (version.compare("10.0.0.44663") >= 0)
                continue;

            // When getBlobTableName for this point equals FileRow's table name,
            // createRecoveryPointBlobTable runs before the conversion job, so it happens ahead of
            // every save for this point.
            if (Objects.equals(FileRow.me().getTableName(),
                    getSessionFactory()
                            .getDaoFactory()
                            .getSystemDao()
                            .getBlobTableName(pointRow))) {
                getSessionFactory().getDaoFactory().getSystemDao()
                        .createRecoveryPointBlobTable(
                                objectRow,
                                pointRow
                        );
            }

            getSessionFactory().info("Run convert repo v1 to v2 for RP \"{}\"", pointRow.getId());

            TransactionalProvider.wrap(
                    convert(pointRow),
                    getSessionFactory()
            );
        }
    }

    private Runnable convert(final PointRow pointRow) {
        return () -> {
            MessageRow messageFilter = new MessageRow();
            messageFilter.setPointId(pointRow.getId());

            DaoCriteria.Builder messageCriteria = createMessageDaoCriteria();
            DaoCriteria.Builder attachmentCriteria = createAttachmentDaoCriteria();
            List<MessageRow> messageRows;
            List<MailAttachmentRow> attachmentRows;
            while (true) {
                messageRows = this.getSessionFactory().getDaoFactory().getMessageDao().getRows(messageFilter, messageCriteria);

                // Advanced before the empty check; with limit 100 the pages start at 0, 100, 200
                // until one comes back empty.
                messageCriteria.setOffset(messageCriteria.getOffset().longValue() + messageCriteria.getLimit().longValue());

                if (messageRows.isEmpty())
                    break;

                for (MessageRow messageRow : messageRows) {
                    MailAttachmentRow attachmentFilter = new MailAttachmentRow();
                    attachmentFilter.setMessageId(messageRow.getId());

                    // The attachment criteria only select columns and set no limit or offset.
                    attachmentRows = this.getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(attachmentFilter, attachmentCriteria);
                    for (MailAttachmentRow attachmentRow : attachmentRows) {
                        byte[] bytes = this.getSessionFactory().getDaoFactory().getFileDao().readFull(attachmentRow, null, false, null);
                        // Empty content is not saved again, yet its old file entry is still
                        // deleted by removeFileIds below.
                        if (bytes.length > 0)
                            this.getSessionFactory().getDaoFactory().getFileDao().save(bytes, pointRow, attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                    }

                    // Old entries are deleted only after every attachment of the message has been
                    // read and saved.
                    removeFileIds(attachmentRows);

                    byte[] bytes = this.getSessionFactory().getDaoFactory().getFileDao().readFull(messageRow, null, false, null);
                    if (bytes.length > 0)
                        this.getSessionFactory().getDaoFactory().getFileDao().save(bytes, pointRow, messageRow, BlobPrefix.OFFICE365_MAIL);
                }

                // Message entries for the whole page are deleted after every message on it has
                // been saved.
                removeFileIds(messageRows);

                getSessionFactory().info("Converted \"{}\" messages", messageRows.size());
            }

            updatePointInfo(pointRow);
        };
    }

    /**
     * Deletes the file entries of the given rows in a separate TransactionalProvider.wrap call,
     * nested inside the point's wrapped job when called from convert.
     */
    private void removeFileIds(List<? extends Row> rows) {
        TransactionalProvider.wrap(
                () -> this.getSessionFactory().getDaoFactory().getFileDao()
                        .delete(rows, null, (String) null),
                getSessionFactory()
        );
    }

    /**
     * Stamps "10.1.0.45708" when SessionUtil.isV3 holds for the point and "10.0.0.44663"
     * otherwise; either compares at or above the voidHandle threshold. Any update count other than
     * one throws CommonException.
     */
    private void updatePointInfo(PointRow pointRow) {
        String version = "10.0.0.44663";
        if (SessionUtil.isV3(getSessionFactory(), pointRow))
            version = "10.1.0.45708";

        pointRow.setVersion(version);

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

        getSessionFactory().info("Update point version successfully \"{}\"", pointRow.getVersion());
    }

    /**
     * Reads a chosen set of message columns in ascending order of the column at index 0, 100 rows
     * a page, with the offset advanced by convert.
     */
    private DaoCriteria.Builder createMessageDaoCriteria() {
        return DaoCriteria.newBuilder()
                .setOutColumns(
                        RowUtils.buildColumns(
                                MessageRow.class,
                                0,
                                19
                        )
                )
                .setOrderColumns(
                        RowUtils.buildColumns(
                                MessageRow.class,
                                0
                        )
                )
                .setOffset(0)
                .setOrder(Ordering.ASC)
                .setLimit(100);
    }

    private DaoCriteria.Builder createAttachmentDaoCriteria() {
        return DaoCriteria.newBuilder()
                .setOutColumns(
                        RowUtils.buildColumns(
                                MailAttachmentRow.class,
                                0,
                                9
                        )
                );
    }
}
