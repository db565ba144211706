/*
 * Restores backed-up Outlook folders into a target mailbox by calling REST paths of the form
 * users/{mailbox}/mailFolders, calendars or contactFolders. restoreFolderRecursive loads the
 * non-read-only folder rows under one source parent, or at top level, and passes each one to
 * recoveryContainer. recoveryContainer skips folders already in the shared recoveredFolderPaths
 * map, sends contact groups to the contact-group handler, and runs a handler instance for every
 * other folder. The handler finds or creates the target folder and records it in the map under the
 * source folder id. When lastItem is set, it then restores that folder's items and recurses into
 * its children, so parents are always restored before their children.
 */
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * Handles one source folder. Every instance shares the folder map and the item queue, so folders
 * restored by one instance can serve as parents for the next.
 */
public class MGFolderRecoveryHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    private final String targetMailboxId;
    private final PointRow pointRow;
    private final List<String> allPointIds;
    /**
     * Target folder that already exists for the source parent, or null for a top-level source
     * folder. It is read only when the source row has a parent id.
     */
    private final Folder targetParentFolder;
    private final FolderRow sourceFolderRow;
    /**
     * Maps each source folder id to the target folder found or created for it. It is shared across
     * the whole recovery and used both to skip repeats and to look up parents.
     */
    private final ConcurrentMap<String, Folder> recoveredFolderPaths;
    /**
     * Not read here; passed to the message, calendar and contact handlers so they can queue item
     * work.
     */
    private final BlockingQueue<ConcurrentHandler> recoveryItemQueue;

    /**
     * When true, voidHandle also restores the folder's items and child folders.
     * restoreFolderRecursive always passes true.
     */
    private final boolean lastItem;
    private final String groupMailboxName;

    public MGFolderRecoveryHandler(String targetMailboxId, String groupMailboxName, PointRow pointRow, List<String> allPointIds, Folder targetParentFolder, FolderRow sourceFolderRow,
                                   ConcurrentMap<String, Folder> recoveredFolderPaths, BlockingQueue<ConcurrentHandler> recoveryItemQueue, boolean lastItem) {
        this.targetMailboxId = targetMailboxId;
        this.groupMailboxName = groupMailboxName;
        this.pointRow = pointRow;
        this.allPointIds = allPointIds;
        this.targetParentFolder = targetParentFolder;
        this.sourceFolderRow = sourceFolderRow;
        this.recoveredFolderPaths = recoveredFolderPaths;
        this.recoveryItemQueue = recoveryItemQueue;
        this.lastItem = lastItem;
    }

    /**
     * Precondition: a folder with a parent id can be restored only after its parent's target
     * folder is in recoveredFolderPaths. Otherwise the call fails rather than creating the folder
     * in the wrong place.
     */
    public static void recoveryContainer(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId, String groupMailboxName, PointRow pointRow, List<String> allPointIds,
                                         FolderRow folderRow, ConcurrentMap<String, Folder> recoveredFolderPaths, BlockingQueue<ConcurrentHandler> recoveryItemQueue, boolean lastItem) {
        Folder targetParentFolder = null;
        if (Objects.nonNull(folderRow.getParentId())) {
            targetParentFolder = recoveredFolderPaths.get(folderRow.getParentId());
            if (targetParentFolder == null) {
                // The parent row is loaded only to name its type and display name in the error
                // message.
                FolderRow parentFolderRow = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao().get(folderRow.getParentId());
                throw CommonException.build("Broken recovery MB folder logic, first of all need to find/restore parent folder: {}={}",
                        parentFolderRow.getType(), parentFolderRow.getDisplayName());
            }
        }
        // A folder that is already mapped is skipped, so calling this twice for the same row does
        // not create a second target folder.
        Folder targetFolder = recoveredFolderPaths.get(folderRow.getId());
        if (Objects.nonNull(targetFolder)) {
            return;
        }
        // Contact groups are restored into a custom mail folder for contact groups and are never
        // added to recoveredFolderPaths.
        if (Objects.equals(folderRow.getType(), FolderType.CONTACT_GROUP)) {
            Folder customFolder = OutlookUtil.getOrCreateCustomMailFolderForContactGroups(sessionFactory, targetMailboxId, groupMailboxName);
            MGContactGroupRecoveryHandler.restoreContactGroupFull(sessionFactory, targetMailboxId, customFolder.getId(), pointRow, allPointIds, folderRow, lastItem);
        } else {
            MGFolderRecoveryHandler handler = new MGFolderRecoveryHandler(targetMailboxId, groupMailboxName, pointRow, allPointIds, targetParentFolder, folderRow, recoveredFolderPaths, recoveryItemQueue, lastItem);
            Handler.handle(handler, sessionFactory);
        }
    }

    public static void restoreFolderRecursive(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId, String groupMailboxName, PointRow pointRow, List<String> allPointIds, FolderRow sourceParentFolderRow, ConcurrentMap<String, Folder> recoveredFolderPaths,
                                              BlockingQueue<ConcurrentHandler> recoveryItemQueue) {
        // The filter selects rows in any of allPointIds, using the status condition, that sit
        // directly under the given source parent. With no parent it selects rows whose parent
        // column is null, which are the top-level folders.
        FolderRow folderFilter = new FolderRow();
        // column 9: status, column 7: point ids, column 6: parent id
        folderFilter.setColumnValue(9, Condition.create(Status.DELETE));
        folderFilter.setColumnValue(7, allPointIds);
        if (Objects.nonNull(sourceParentFolderRow)) {
            folderFilter.setParentId(sourceParentFolderRow.getId());
        } else {
            folderFilter.setColumnValue(6, Row.NULL_VALUE);
        }
        List<FolderRow> folderRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao().getRecursiveByParent(folderFilter, DaoCriteria.newBuilder());
        // Read-only folders are dropped before any recovery, so they and any folders reached only
        // through them are not restored here.
        folderRows.removeIf(FolderRow::isReadOnly);

        for (FolderRow folderRow : folderRows) {
            // Each row is handled in list order with lastItem set to true, which makes the
            // handling recursive through voidHandle.
            recoveryContainer(sessionFactory, targetMailboxId, groupMailboxName, pointRow, allPointIds, folderRow, recoveredFolderPaths, recoveryItemQueue, true);
        }
        // The count is logged after the loop and excludes the read-only rows removed above.
        sessionFactory.info("Run recovery for {} folders", folderRows.size());
    }

    @Override
    protected void voidHandle() {
        // The folder is put in the map before its items and children are restored. This lets the
        // child folders' recoveryContainer calls find their parent; without this order they would
        // throw.
        Folder recoveredFolder = restoreFolder();
        recoveredFolderPaths.put(sourceFolderRow.getId(), recoveredFolder);
        if (lastItem) {
            restoreFolderItemsRecursive(recoveredFolder);
        }
    }

    private Folder restoreFolder() {
        getSessionFactory().log("Recovery folder: {}", sourceFolderRow);
        // Top-level source folders are placed by type. Nested folders go under the parent that is
        // already mapped.
        if (StringUtils.isEmpty(sourceFolderRow.getParentId())) {
            if (FolderType.PUBLIC_FOLDER.equals(sourceFolderRow.getType())) {
                // For example, a public folder "Docs" in group mailbox "Sales" is placed at
                // MsgFolderRoot/Recovered Legacy Items/Group Mailboxes/Sales/Public Folder
                // Content/Docs. Without a group mailbox, the Group Mailboxes and Sales levels are
                // left out.
                List<String> folderChain = groupMailboxName == null
                        ? Arrays.asList("Recovered Legacy Items", "Public Folder Content", sourceFolderRow.getDisplayName())
                        : Arrays.asList("Recovered Legacy Items", "Group Mailboxes", groupMailboxName, "Public Folder Content", sourceFolderRow.getDisplayName());
                return OutlookUtil.getOrCreateTargetMailFolder(getSessionFactory(), targetMailboxId, OutlookUtil.getDetailedInfo(getSessionFactory(), sourceFolderRow.getType()), "MsgFolderRoot", folderChain);
            } else if (FolderType.IN_PLACE.equals(sourceFolderRow.getType())) {
                List<String> folderChain = groupMailboxName == null
                        ? Arrays.asList("Recovered Legacy Items", "Archive Mailbox Content", sourceFolderRow.getDisplayName())
                        : Arrays.asList("Recovered Legacy Items", "Group Mailboxes", groupMailboxName, "Archive Mailbox Content", sourceFolderRow.getDisplayName());
                return OutlookUtil.getOrCreateTargetMailFolder(getSessionFactory(), targetMailboxId, OutlookUtil.getDetailedInfo(getSessionFactory(), sourceFolderRow.getType()), "MsgFolderRoot", folderChain);
            } else if (FolderType.MAIL.equals(sourceFolderRow.getType())) {
                // In a user mailbox, the mail folder with the well-known name "notes" gets a stub
                // folder from OutlookUtil instead of a created path.
                if (groupMailboxName == null && Objects.equals("notes", sourceFolderRow.getWellKnownName())) {
                    return OutlookUtil.createStickyNotesStubFolder();
                }
                // A top-level user mail folder lands directly under MsgFolderRoot under its own
                // name. Group mail is nested under Recovered Legacy Items/Group Mailboxes/{group}.
                List<String> folderChain = groupMailboxName == null
                        ? Arrays.asList(sourceFolderRow.getDisplayName())
                        : Arrays.asList("Recovered Legacy Items", "Group Mailboxes", groupMailboxName, sourceFolderRow.getDisplayName());
                return OutlookUtil.getOrCreateTargetMailFolder(getSessionFactory(), targetMailboxId, OutlookUtil.getDetailedInfo(getSessionFactory(), sourceFolderRow.getType()), "MsgFolderRoot", folderChain);
            } else if (FolderType.IN_PLACE_HOLD.equals(sourceFolderRow.getType()) || FolderType.LITIGATION_HOLD.equals(sourceFolderRow.getType())) {
                boolean isInPlaceHold = FolderType.IN_PLACE_HOLD.equals(sourceFolderRow.getType());
                String holdContentFolderName = isInPlaceHold ? "In-Place Hold Content" : "Litigation Hold Content";
                // Hold folders map to a single hold-content folder, and the source display name is
                // not appended. As a result, every hold folder of the same kind lands in the same
                // target folder.
                List<String> folderChain = groupMailboxName == null
                        ? Arrays.asList("Recovered Legacy Items", holdContentFolderName)
                        : Arrays.asList("Recovered Legacy Items", "Group Mailboxes", groupMailboxName, holdContentFolderName);
                return OutlookUtil.getOrCreateTargetMailFolder(getSessionFactory(), targetMailboxId, OutlookUtil.getDetailedInfo(getSessionFactory(), sourceFolderRow.getType()), "MsgFolderRoot", folderChain);
            } else {
                // Other top-level types are first matched case-insensitively by display name
                // against the target's existing root folders of that type.
                List<Folder> folders = OutlookUtil.getRootFolders(getSessionFactory(), targetMailboxId, sourceFolderRow.getType());
                for (Folder folder : folders) {
                    if (folder.getDisplayName().equalsIgnoreCase(sourceFolderRow.getDisplayName())) {
                        return folder;
                    }
                }
                // Only calendars and contacts may be created when no existing root folder matches.
                // Any other type fails.
                if (FolderType.CALENDAR.equals(sourceFolderRow.getType()) || FolderType.CONTACT.equals(sourceFolderRow.getType())) {
                    return createFolder(sourceFolderRow.getType(), null, sourceFolderRow.getDisplayName());
                } else {
                    throw new IllegalArgumentException("Unsupported folder: " + sourceFolderRow);
                }
            }
        } else {
            FolderType folderType = sourceFolderRow.getType();
            // All five mail-like types use the mail endpoint for nested folders. For example, a
            // subfolder of an in-place archive is looked up under
            // mailFolders/{parent}/childFolders.
            if (isSpecificMailFolders()) {
                folderType = FolderType.MAIL;
            }
            return findOrCreateFolder(folderType, targetParentFolder.getId(), sourceFolderRow.getDisplayName());
        }
    }

    /**
     * Searches the parent's listing for a case-insensitive name match and returns the first one
     * found. If nothing matches, it creates the folder.
     */
    private Folder findOrCreateFolder(FolderType folderType, String parentFolderEID, String folderName) {
        String fullPath = String.join("/", "users", targetMailboxId, getEndpoint(folderType));
        // Calendars are never nested, so for them the path stays users/{mailbox}/calendars even
        // when a parent id is given.
        if (parentFolderEID != null && !FolderType.CALENDAR.equals(folderType)) {
            fullPath = String.join("/", fullPath, parentFolderEID, "childFolders");
        }
        // Asks for up to 999 entries per page. The loop below still walks every page the gate
        // returns.
        GateCriteria criteria = Office365Util.createCriteriaBeta(fullPath, 999);
        if (isSpecificMailFolders()) {
            // Hidden mail folders are included, so an existing hidden folder with the same name is
            // reused instead of duplicated.
            criteria.setParam("includeHiddenFolders", Boolean.TRUE.toString());
        }
        IteratorGate<Folder> iteratorGate = ((OutlookGateFactory) getSessionFactory().getGateFactory()).getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (folder.getDisplayName().equalsIgnoreCase(folderName)) {
                    String message = Objects.isNull(parentFolderEID) ? "Destination 'root' folder \"{}\" exists, id=\"{}\"!" : "Destination folder \"{}\" exists, id=\"{}\"!";
                    getSessionFactory().info(message, folder.getDisplayName(), folder.getId());
                    return folder;
                }
            }
        }
        return createFolder(folderType, parentFolderEID, folderName);
    }

    /**
     * Builds the same path as findOrCreateFolder and posts the new folder's name. parentFolderEID
     * may be null here for top-level calendars and contacts.
     */
    private Folder createFolder(FolderType folderType, String parentFolderEID, String folderName) {
        getSessionFactory().info("Destination folder \"{}\" does not exist; creating.", folderName);
        String fullPath = String.join("/", "users", targetMailboxId, getEndpoint(folderType));
        if (parentFolderEID != null && !FolderType.CALENDAR.equals(folderType)) {
            fullPath = String.join("/", fullPath, parentFolderEID, "childFolders");
        }
        Map<String,String> body = new HashMap<>();
        // Calendars take their name in the "name" field; mail and contact folders use
        // "displayName".
        if (FolderType.CALENDAR.equals(folderType)) {
            body.put("name", folderName);
        } else {
            body.put("displayName", folderName);
        }
        GateCriteria criteria = Office365Util.createCriteriaBeta(fullPath).setBody(body, BodyFormat.OBJECT);
        Folder created = ((OutlookGateFactory) getSessionFactory().getGateFactory()).getFolderGate().create(criteria);
        // The processed counter is chosen by the source row's type, not by the folderType
        // argument. So a nested public folder created as MAIL still counts under PUBLIC_FOLDER.
        OutlookUtil.getDetailedInfo(getSessionFactory(), sourceFolderRow.getType()).getProcessedCount().incrementAndGet();
        getSessionFactory().info("Successfully created folder \"{}\" (id={}) under parentId={}.", folderName, created.getId(), parentFolderEID);
        return created;
    }

    /**
     * Mail-like folders restore their messages into the target folder. They also restore calendar
     * and contact items with a null target folder and the flag set to true.
     */
    private void restoreFolderItemsRecursive(Folder targetFolder) {
        boolean specificMailFolders = isSpecificMailFolders();
        if (specificMailFolders) {
            MGMessageRecoveryHandler.restoreAllMessages(getSessionFactory(), targetMailboxId, pointRow, allPointIds, sourceFolderRow, targetFolder, recoveryItemQueue);
            MGCalendarRecoveryHandler.restoreAllCalendars(getSessionFactory(), targetMailboxId, pointRow, allPointIds, sourceFolderRow, null, recoveryItemQueue, true);
            MGContactRecoveryHandler.restoreAllContacts(getSessionFactory(), targetMailboxId, pointRow, allPointIds, sourceFolderRow, null, recoveryItemQueue, true);
        }
        // Calendar and contact folders restore their own items into the target folder with the
        // flag set to false.
        if (FolderType.CALENDAR.equals(sourceFolderRow.getType())) {
            MGCalendarRecoveryHandler.restoreAllCalendars(getSessionFactory(), targetMailboxId, pointRow, allPointIds, sourceFolderRow, targetFolder, recoveryItemQueue, false);
        }
        if (FolderType.CONTACT.equals(sourceFolderRow.getType())) {
            MGContactRecoveryHandler.restoreAllContacts(getSessionFactory(), targetMailboxId, pointRow, allPointIds, sourceFolderRow, targetFolder, recoveryItemQueue, false);
        }
        // Child folders are handled last, with this source row as their parent, which is what
        // makes the restore descend through the whole tree.
        restoreFolderRecursive(getSessionFactory(), targetMailboxId, groupMailboxName, pointRow, allPointIds, sourceFolderRow, recoveredFolderPaths, recoveryItemQueue);
    }

    /**
     * True for exactly MAIL, PUBLIC_FOLDER, IN_PLACE, IN_PLACE_HOLD and LITIGATION_HOLD.
     */
    private boolean isSpecificMailFolders() {
        return FolderType.MAIL.equals(sourceFolderRow.getType()) || FolderType.PUBLIC_FOLDER.equals(sourceFolderRow.getType()) || FolderType.IN_PLACE.equals(sourceFolderRow.getType()) ||
                FolderType.IN_PLACE_HOLD.equals(sourceFolderRow.getType()) || FolderType.LITIGATION_HOLD.equals(sourceFolderRow.getType());
    }

    /**
     * Every type other than CALENDAR and CONTACT maps to mailFolders, including the mail-like
     * types.
     */
    private String getEndpoint(FolderType folderType) {
        switch (folderType) {
            case CALENDAR:
                return "calendars";
            case CONTACT:
                return "contactFolders";
            case MAIL:
            default:
                return "mailFolders";
        }
    }

}
