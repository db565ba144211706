/*
 * Builds the folder tree shown for each mailbox at the recovery point named by the session's
 * source savepoint, and stores it as the OLR result on the session status. voidHandle loads that
 * point and its users, then calls getResult for each user. getResult loads the user's folder rows
 * as one flat list and adds a generated root for each top-level folder type. It moves the existing
 * top-level rows of that type beneath the new root. getSubFolders then walks the flat list by
 * parent id to nest the protobuf folders, so the list must be fully reparented before any tree is
 * built.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.outlook.dao.FolderDao;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.UserDao;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.company.controller.backup.remote.protocol.BackupProtocol;
import com.company.controller.remote.protocol.OlrProtocol;
import com.company.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class OpenHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Each user yields one ExchangeMailbox; the whole result replaces the session's OLR status in
     * one setOlr call at the end.
     */
    protected void voidHandle() {
        BackupProtocol.RecoveryPoint savepoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        String directorSavepointId = savepoint.getId();
        PointDao pointDao = getSessionFactory().getDaoFactory().getPointDao();
        PointRow pointRow = pointDao.get(directorSavepointId);
        UserDao userDao = getSessionFactory().getDaoFactory().getUserDao();
        List<UserRow> userRows = userDao.getRecursiveFull(pointRow, UserDao.EMPTY_CRITERIA);

        PrimaryProtocol.Status.OlrResults.Builder resultBuilder = PrimaryProtocol.Status.OlrResults.newBuilder();
        for (UserRow userRow : userRows) {
            OlrProtocol.ExchangeMailbox.Builder mailboxBuilder = getResult(getSessionFactory(), pointRow, userRow);
            OutlookUtil.wrapFakeFolder(mailboxBuilder);
            resultBuilder.addExchangeMailboxes(mailboxBuilder);
        }

        // A new random uuid is set on every run, so two opens of the same point never carry the
        // same helper value.
        resultBuilder.setHelper(StringUtils.uuid());
        getSessionFactory().getStatus().setOlr(resultBuilder);
    }

    /**
     * Public and static so other handlers can build a single mailbox; it changes only rows it
     * loads itself, and the rows' parent ids change as a side effect.
     */
    public static OlrProtocol.ExchangeMailbox.Builder getResult(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, UserRow userRow) {
        OlrProtocol.ExchangeMailbox.Builder mailboxBuilder = OlrProtocol.ExchangeMailbox.newBuilder()
                .setId(userRow.toVid())
                .setLabel(userRow.getMail());
        FolderRow folderFilter = new FolderRow();
        folderFilter.setColumnValue(9, Condition.create(Status.DELETE));
        // Column 7 receives the ids returned by getAllParentIds for this point, and the user id
        // narrows the rows to this mailbox.
        folderFilter.setColumnValue(7, ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));
        folderFilter.setUserId(userRow.getId());
        FolderDao folderDao = sessionFactory.getDaoFactory().getFolderDao();
        List<FolderRow> folderRows = folderDao.getRecursiveAll(folderFilter, DaoCriteria.newBuilder());
        // Collects each distinct type that has at least one live top-level row; for example, two
        // parentless MAIL rows and one CONTACT row give [MAIL, CONTACT].
        List<FolderType> rootFolderTypes = folderRows.stream()
                .filter(n -> !Objects.equals(Status.DELETE, n.getStatus()))
                .filter(n -> Objects.isNull(n.getParentId()))
                .map(FolderRow::getType)
                .distinct()
                .collect(Collectors.toList());

        // The two hold types get no generated root, so their top-level rows stay at the top and
        // are only renamed below.
        rootFolderTypes.remove(FolderType.LITIGATION_HOLD);
        rootFolderTypes.remove(FolderType.IN_PLACE_HOLD);

        // getFakeFolder reparents the matching rows before its result is appended, so the new root
        // is not made its own child.
        for (FolderType folderType : rootFolderTypes) {
            FolderRow fakeFolder = getFakeFolder(folderRows, userRow, folderType);
            folderRows.add(fakeFolder);
        }
        // Only parentless rows reach the renaming; after the reparenting step these are the
        // generated roots and the hold rows.
        for (FolderRow folderRow : folderRows) {
            if (Objects.nonNull(folderRow.getParentId())) {
                continue;
            }
            if (Objects.equals(folderRow.getType(), FolderType.LITIGATION_HOLD)) {
                folderRow.setDisplayName("Litigation Hold");
                continue;
            }
            if (Objects.equals(folderRow.getType(), FolderType.IN_PLACE_HOLD)) {
                folderRow.setDisplayName("In-Place Hold");
            }
        }

        // Top-level rows become the mailbox's first level; each one pulls in its descendants
        // through getSubFolders over the same flat list.
        for (FolderRow folderRow : folderRows) {
            if (StringUtils.notEmpty(folderRow.getParentId())) {
                continue;
            }
            mailboxBuilder.addFolders(OlrProtocol.ExchangeFolder.newBuilder()
                    .setLabel(folderRow.getDisplayName())
                    .setId(folderRow.toVid())
                    .addAllSubfolders(getSubFolders(folderRow, folderRows))
            );
        }
        return mailboxBuilder;
    }

    /**
     * Returns a new row that is not yet in folderRows, and as a side effect gives every parentless
     * row of the given type that row's id as its parent.
     */
    private static FolderRow getFakeFolder(List<FolderRow> folderRows, UserRow userRow, FolderType type) {
        FolderRow folderRow = new FolderRow();
        folderRow.setType(type);

        switch (type) {
            case MAIL: {
                folderRow.setId("fake_mail_folder_id");
                folderRow.setDisplayName("Mail");
                break;
            }
            case CONTACT: {
                folderRow.setId("fake_contact_folder_id");
                folderRow.setDisplayName("Contacts");
                break;
            }
            case CALENDAR: {
                folderRow.setId("fake_calendar_folder_id");
                folderRow.setDisplayName("Calendar");
                break;
            }
            case IN_PLACE: {
                folderRow.setId("fake_in-place_folder_id");
                folderRow.setDisplayName("In-Place Archive");
                break;
            }
            case IN_PLACE_HOLD: {
                folderRow.setId("fake_in-place-hold_folder_id");
                folderRow.setDisplayName("In-Place Hold");
                break;
            }
            case PUBLIC_FOLDER: {
                folderRow.setId("fake_public_folder_id");
                folderRow.setDisplayName("Public Folders");
                break;
            }
            case LITIGATION_HOLD: {
                folderRow.setId("fake_litigation-hold_folder_id");
                folderRow.setDisplayName("Litigation Hold");
                break;
            }
            default:
                // A type not listed above aborts the whole mailbox build with an unsupported
                // exception.
                throw CommonException.unsupported(type);
        }
        // The user id is appended so each mailbox gets its own root ids; for MAIL and user "u1"
        // the id becomes "fake_mail_folder_id|u1".
        folderRow.setId(String.join("|", folderRow.getId(), userRow.getId()));

        folderRows.stream()
                .filter(n -> Objects.equals(n.getType(), type))
                .filter(n -> StringUtils.isEmpty(n.getParentId()))
                .forEach(n -> n.setParentId(folderRow.getId()));
        return folderRow;
    }

    /**
     * Scans the whole list once per parent and recurses into each match, so the cost grows with
     * the list size times the number of folders.
     */
    private static List<OlrProtocol.ExchangeFolder> getSubFolders(FolderRow parentFolderRow, List<FolderRow> folderRows) {
        List<OlrProtocol.ExchangeFolder> subFolders = new ArrayList<>();
        for (FolderRow subfolderRow : folderRows) {
            if (!Objects.equals(parentFolderRow.getId(), subfolderRow.getParentId())) {
                continue;
            }
            // Calendar folders start with flag 0x00001000; all other types start at 0, and a null
            // well-known name is sent as an empty string.
            OlrProtocol.ExchangeFolder.Builder builder = OlrProtocol.ExchangeFolder.newBuilder()
                    .setFlags(Objects.equals(subfolderRow.getType(), FolderType.CALENDAR) ? 0x00001000 : 0)
                    .setLabel(subfolderRow.getDisplayName())
                    .setWellKnownName(subfolderRow.getWellKnownName() != null ? subfolderRow.getWellKnownName() : "")
                    .setId(subfolderRow.toVid());

            // Read-only
            if (subfolderRow.isReadOnly()) {
                builder.setFlags(builder.getFlags() | 0x00000001);
            }
            // A contact folder without a well-known name gets a trailing space appended to its
            // label.
            if (Objects.equals(subfolderRow.getType(), FolderType.CONTACT) && StringUtils.isEmpty(subfolderRow.getWellKnownName())) {
                builder.setLabel(builder.getLabel() + " ");
            }
            builder.addAllSubfolders(getSubFolders(subfolderRow, folderRows));
            subFolders.add(builder.build());
        }
        return subFolders;
    }
}
