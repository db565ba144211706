/*
 * Restores Outlook mailbox data from a backup point into a target mailbox through Microsoft Graph.
 * voidHandle first checks three Graph permissions, then starts a pool of concurrent workers and
 * walks each export's object paths one segment at a time. A user segment resolves the target
 * mailbox. A folder segment recovers whole containers. Message, contact and calendar segments
 * build per-item handlers, which are run and then offered to a shared bounded queue that the
 * workers drain. The recovered-folder map lets later items find their target parent, and a user
 * segment must come before any item segment because those branches read targetUserRow.
 */
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.handler.recovery.RecoveryUserHandler;
import com.company.office365.outlook.util.MessageProcessHelper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.remote.protocol.OlrProtocol;
import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.util.Strings;

public class MGRecoveryHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Number of ConcurrentHandleProcessor tasks that createRecoveryItemHandlers starts, read from
     * the msgraphRecoveryConcurrentCount property with a default of 3.
     */
    private final int recoveryItemConcurrentProcessCount = ApplicationContextProvider
            .getIntProperty("msgraphRecoveryConcurrentCount", 3);

    /**
     * Capacity of the item queue, with a default of 1000. Field initializers run before the
     * constructor body, so this value is set by the time the queue is created.
     */
    private final int recoveryItemQueueCapacity = (int) ApplicationContextProvider.getProperty(
            "outlook.recovery.msgraph.item.queue.capacity", int.class, 1000);
    /**
     * Shared between this walk, folder recovery (which receives it) and every worker that takes
     * items from it.
     */
    private final BlockingQueue<ConcurrentHandler> recoveryItemQueue;
    /**
     * Maps a source folder id to the Folder recovered for it in this run. Item branches look up
     * their parent here and get null when that folder was not recovered.
     */
    private final ConcurrentMap<String, Folder> recoveredFolderPaths;
    /**
     * Set to true in voidHandle's finally block and handed to each worker.
     */
    private final AtomicBoolean finished;

    private final PointRow pointRow;
    private final List<String> allPointIds;
    private final UserRow sourceUserRow;
    /**
     * Stays null until the first user segment reaches retrieveTargetUser. Folder and item branches
     * dereference it, so a path that starts with an item fails.
     */
    private UserRow targetUserRow = null;

    public MGRecoveryHandler(PointRow pointRow, List<String> allPointIds, UserRow sourceUserRow) {
        this.recoveryItemQueue = new LinkedBlockingQueue<>(recoveryItemQueueCapacity);
        this.recoveredFolderPaths = new ConcurrentHashMap<>();
        this.finished = new AtomicBoolean(false);

        this.pointRow = pointRow;
        this.allPointIds = allPointIds;
        this.sourceUserRow = sourceUserRow;
    }

    @Override
    protected void voidHandle() {
        // The cast assumes the session's gate factory is an OutlookGateFactory.
        OAuth2Gate<TokenInfo> oAuth2Gate = ((OutlookGateFactory) getSessionFactory().getGateFactory()).getOAuth2Gate();
        // Paths may hold mail, contacts and calendars, so all three scopes are required. A missing
        // scope aborts before any worker is started.
        if (!oAuth2Gate.hasPermission("Mail.ReadWrite")
                || !oAuth2Gate.hasPermission("Contacts.ReadWrite")
                || !oAuth2Gate.hasPermission("Calendars.ReadWrite")) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode())
                    .setCode(ExceptionCode.INSUFFICIENT_PERMISSIONS)
                    .setMessage("Insufficient permissions")
                    .setDescription(OutlookUtil.generateErrorDescription(sourceUserRow))
                    .build();
        }

        // Workers are started before the walk, so they consume the bounded queue while recover
        // fills it.
        var itemFutures = createRecoveryItemHandlers();
        try {
            recover();
        } finally {
            // Runs in finally so the workers are told to stop even when recover throws. The
            // handler then returns only after waitCompleteFutures has processed every worker
            // future.
            finished.set(true);
            getSessionFactory().info("Waiting finished MsGraph item recovery handlers...");
            ThreadUtils.waitCompleteFutures(itemFutures);
        }

    }

    private void recover() {

        // Starts a fresh OLR results builder whose helper is a new random UUID.
        getSessionFactory().getStatus().setOlr(PrimaryProtocol.Status.OlrResults.newBuilder()
                .setHelper(StringUtils.uuid()));

        var exports = ProtobufUtil.getExports(getSessionFactory());
        preloadRelatedDataFromStreamRepo(exports);
        // The source display name is cached for legacyItemFolderOrRecovered, which reads it back
        // with peekCachedValue. The source mail is cached only when it is non-empty.
        getSessionFactory().putCachedValue("SOURCE_MAILBOX_NAME_CACHE_KEY", sourceUserRow.getDisplayName());
        if (StringUtils.notEmpty(sourceUserRow.getMail())) {
            getSessionFactory().putCachedValue("SOURCE_MAILBOX_MAIL_CACHE_KEY", sourceUserRow.getMail());
        }
        for (var export : exports) {
            for (var pathToItem : export.getObjectsList()) {
                // Strips every leading slash, so "//a/b" becomes "a/b" before it is split.
                while (pathToItem.startsWith("/")) {
                    pathToItem = pathToItem.substring(1);
                }
                // String.split drops trailing empty segments, so "a/b/" gives [a, b]. An empty
                // path gives a single empty segment, not an empty list.
                var vIds = Stream.of(pathToItem.split("/")).toList();
                // The isEmpty test on the path is what catches a path that held only slashes,
                // because its split list is still non-empty.
                if (StringUtils.isEmpty(pathToItem) || vIds.isEmpty()) {
                    throw CommonException.build("Incorrect path!");
                }
                for (var vId : vIds) {
                    // A segment counts as last when it equals the path's final segment. User and
                    // folder branches recover contents only then, so earlier segments only locate
                    // the target.
                    process(vId, Objects.equals(vId, vIds.get(vIds.size() - 1)));
                }
            }
        }
    }

    private void preloadRelatedDataFromStreamRepo(List<OlrProtocol.ExchangeExport> exports) {
        // Preloading is skipped entirely for SaaS sessions.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            return;
        }

        List<String> messageIds = new ArrayList<>();
        for (OlrProtocol.ExchangeExport exchangeExport : exports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                // Leading slashes are not stripped here; the empty segments they produce are
                // skipped by the isEmpty check below.
                List<String> vIds = Stream.of(pathToItem.split("/")).collect(Collectors.toList());
                for (String vId : vIds) {
                    if (Strings.isEmpty(vId)) {
                        continue;
                    }
                    var prefix = RowUtils.getVidPrefix(vId);
                    // Only message segments are collected, and any position in the path counts, so
                    // intermediate segments are included too.
                    if (Objects.equals("OutlookMessages", prefix)) {
                        messageIds.add(RowUtils.getVidId(vId));
                    }
                }
            }
        }

        if (!messageIds.isEmpty()) {
            MessageRow filled = new MessageRow();
            // Column 0 is given the whole id list, so a single getRows call is built from every
            // collected message id.
            filled.setColumnValue(0, messageIds);
            var mesages = getSessionFactory().getDaoFactory().getMessageDao().<MessageRow>getRows(filled);
            // Preloads blobs related to the fetched messages for this point before any message
            // handler runs.
            OutlookUtil.preloadMessageRelatedBlobsForStreamRepo(getSessionFactory(), pointRow, mesages);
        }
    }

    /**
     * Dispatches one path segment by its vId prefix. An unknown prefix, or a non-fake folder,
     * message, contact or calendar id with no row, falls through to the exception at the end.
     */
    private void process(String vId, boolean lastItem) {
        var id = RowUtils.getVidId(vId);
        var prefix = RowUtils.getVidPrefix(vId);
        if (Objects.equals("Office365Users", prefix)) {
            // Sets the target only once. When this is the last segment, every recoverable root
            // folder is restored.
            retrieveTargetUser(id);
            if (lastItem) {
                recoveryFoldersByType(null);
            }
            return;
        } else if (Objects.equals("OutlookFolders", prefix)) {
            // Folder ids starting with "fake_" have no folder row. Their FolderType comes from the
            // id, and only root folders of that type are recovered, and only when this is the last
            // segment.
            if (id.startsWith("fake_")) {
                if (lastItem) {
                    FolderType folderType = OutlookUtil.getFolderType(id);
                    recoveryFoldersByType(folderType);
                }
                return;
            } else {
                FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(id);
                if (Objects.nonNull(folderRow)) {
                    // Recovers the folder with a null target parent and passes lastItem through,
                    // so folder recovery receives whether this is the path's final segment.
                    MGFolderRecoveryHandler.recoveryContainer(getSessionFactory(),
                            targetUserRow.getExternalId(), null, pointRow, allPointIds, folderRow,
                            recoveredFolderPaths, recoveryItemQueue, lastItem);
                    return;
                }
            }

        } else if (Objects.equals("OutlookMessages", prefix)) {
            MessageRow messageRow = getSessionFactory().getDaoFactory().getMessageDao().get(id);
            if (Objects.nonNull(messageRow)) {
                // Null when the message's folder was not recovered earlier in this run.
                Folder targetParentFolder = recoveredFolderPaths.get(messageRow.getFolderId());

                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao()
                        .get(messageRow.getFolderId());
                var handler = new MGMessageRecoveryHandler(targetUserRow.getExternalId(),
                        sourceParentFolderRow, targetParentFolder, messageRow);
                // The handler is run here in the session first, then offered to the queue that the
                // workers drain.
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryItemQueue);
                return;
            }
        } else if (Objects.equals("OutlookContacts", prefix)) {
            ContactRow contact = getSessionFactory().getDaoFactory().getContactDao().get(id);
            if (Objects.nonNull(contact)) {
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao()
                        .get(contact.getFolderId());
                // The folder row is dereferenced without a null check. A contact inside a contact
                // group is restored directly into a custom mail folder for contact groups and is
                // not queued.
                if (Objects.equals(sourceParentFolderRow.getType(), FolderType.CONTACT_GROUP)) {
                    Folder customFolder = OutlookUtil.getOrCreateCustomMailFolderForContactGroups(
                            getSessionFactory(), targetUserRow.getExternalId(), null);
                    MGContactGroupRecoveryHandler.restoreContactGroup(getSessionFactory(),
                            targetUserRow.getExternalId(), customFolder.getId(),
                            pointRow, sourceParentFolderRow, Collections.singletonList(contact));
                } else {
                    // Folder types listed in needsLegacyItemFolder go to a legacy root folder
                    // under the contactFolders endpoint. Other types use the folder recovered in
                    // this run, which may be null.
                    Folder targetParentFolder = legacyItemFolderOrRecovered(sourceParentFolderRow,
                            recoveredFolderPaths.get(sourceParentFolderRow.getId()),
                            "contactFolders");

                    MGContactRecoveryHandler handler = new MGContactRecoveryHandler(
                            targetUserRow.getExternalId(), sourceParentFolderRow, targetParentFolder,
                            contact);
                    Handler.handle(handler, getSessionFactory());
                    QueueUtils.offer(handler, recoveryItemQueue);
                }
                return;
            }
        } else if (Objects.equals("OutlookCalendars", prefix)) {
            CalendarRow calendar = getSessionFactory().getDaoFactory().getCalendarDao().get(id);
            if (Objects.nonNull(calendar)) {
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao()
                        .get(calendar.getFolderId());
                // Same rule as for contacts, using the calendars endpoint.
                Folder targetParentFolder = legacyItemFolderOrRecovered(sourceParentFolderRow,
                        recoveredFolderPaths.get(calendar.getFolderId()),
                        "calendars");

                MGCalendarRecoveryHandler handler = new MGCalendarRecoveryHandler(
                        targetUserRow.getExternalId(),
                        sourceParentFolderRow, targetParentFolder, calendar);
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryItemQueue);
                return;
            }
        }
        // Reached for an unrecognised prefix or when the looked-up row is missing. The whole
        // segment is quoted in the message.
        throw CommonException.build("Unknown identifier \"%s\"!", vId);
    }

    /**
     * Get the target folder for an item:
     * <p>
     * - MAIL, PUBLIC_FOLDER, IN_PLACE, IN_PLACE_HOLD, LITIGATION_HOLD -> legacy root folder.
     * <p>
     * - other types -> the recovered folder.
     *
     * @param sourceParentFolderRow source folder row
     * @param recoveredFolder       recovered {@link Folder}
     * @param legacyEndpoint        endpoint used for the legacy root folder
     * @return legacy root {@link Folder} or the recovered folder
     */
    private Folder legacyItemFolderOrRecovered(FolderRow sourceParentFolderRow, Folder recoveredFolder, String legacyEndpoint) {
        if (!needsLegacyItemFolder(sourceParentFolderRow.getType())) {
            return recoveredFolder;
        }
        // The specific legacy folder is built from the source mailbox name cached in recover and
        // from the source folder row.
        return OutlookUtil.getOrCreateLegacyRootFolder(getSessionFactory(),
                targetUserRow.getExternalId(),
                MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), sourceParentFolderRow.getType()),
                legacyEndpoint,
                OutlookUtil.getSpecificLegacyFolder(
                        (String) getSessionFactory().peekCachedValue("SOURCE_MAILBOX_NAME_CACHE_KEY"),
                        sourceParentFolderRow)
        );
    }

    /**
     * True for exactly five types: MAIL, PUBLIC_FOLDER, IN_PLACE, IN_PLACE_HOLD and
     * LITIGATION_HOLD. Every other type, null included, returns false.
     */
    private static boolean needsLegacyItemFolder(FolderType type) {
        return FolderType.MAIL.equals(type)
                || FolderType.PUBLIC_FOLDER.equals(type)
                || FolderType.IN_PLACE.equals(type)
                || FolderType.IN_PLACE_HOLD.equals(type)
                || FolderType.LITIGATION_HOLD.equals(type);
    }

    private void retrieveTargetUser(String id) {
        // The first resolved user wins, and later user segments in any path are ignored.
        if (Objects.nonNull(targetUserRow)) {
            return;
        }

        var userRow = getSessionFactory().getDaoFactory().getUserDao()
                .get(id);
        var handler = new RecoveryUserHandler(userRow);
        // The child handler decides the target row, so the target may differ from the backed-up
        // user row that was looked up.
        handleChild(handler);
        targetUserRow = handler.getUserRow();
        // Target mail and name are cached under their own keys, alongside the source values cached
        // in recover.
        getSessionFactory().putCachedValue("TARGET_MAILBOX_MAIL_CACHE_KEY", targetUserRow.getMail());
        getSessionFactory().putCachedValue("TARGET_MAILBOX_NAME_CACHE_KEY", targetUserRow.getDisplayName());
    }

    private void recoveryFoldersByType(FolderType folderType) {
        FolderRow filled = new FolderRow();
        // column 9: status, column 7: points, column 6: parent
        filled.setColumnValue(9, Condition.create(Status.DELETE));
        filled.setColumnValue(7, allPointIds);
        // A null parent restricts the query to root folders for all of this recovery's point ids.
        filled.setColumnValue(6, Row.NULL_VALUE);

        var rootFolders = getSessionFactory().getDaoFactory().getFolderDao()
                .getRecursiveByParent(filled, DaoCriteria.newBuilder());
        // Read-only folders are dropped before recovery starts.
        rootFolders.removeIf(FolderRow::isReadOnly);
        for (FolderRow folderRow : rootFolders) {
            // A null folderType matches every remaining root folder, and a non-null type matches
            // only folders of that type. Each match is recovered as a last item.
            if (Objects.isNull(folderType) || Objects.equals(folderRow.getType(), folderType)) {
                MGFolderRecoveryHandler.recoveryContainer(getSessionFactory(),
                        targetUserRow.getExternalId(), null, pointRow, allPointIds, folderRow,
                        recoveredFolderPaths, recoveryItemQueue, true);
            }
        }
    }

    private List<Future<?>> createRecoveryItemHandlers() {
        // A thread-safe list shared by all workers to collect exceptions they treat as ignorable.
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryItemConcurrentProcessCount; i++) {
            // Each worker runs asynchronously over the same queue and finished flag. It is
            // labelled with the processor's simple class name and the session name.
            futures.add(SessionUtil.async(
                    new ConcurrentHandleProcessor(getSessionFactory(), recoveryItemQueue,
                            finished, ignorableExceptions),
                    ConcurrentHandleProcessor.class.getSimpleName(), getSessionFactory().getName()));
        }
        return futures;
    }
}
