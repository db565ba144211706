/*
 * Restores backed-up Outlook data (users, folders, messages, contacts and calendar items) into a
 * target mailbox over EWS, driven by the object paths in the session's export request. voidHandle
 * rejects export requests and checks OAuth2 permissions. It then starts ConcurrentHandleProcessor
 * workers on a shared bounded queue and walks each path segment by segment through recover and
 * process on the calling thread. Handlers are run on that thread and then offered to the queue,
 * while two maps link source folder ids to created target folders and contact groups so later
 * segments can find their parent. The finished flag is set in a finally block, after which
 * voidHandle waits on the workers' futures.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GrantType;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.CalendarDao;
import com.company.office365.outlook.dao.ContactDao;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.UserDao;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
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
import java.util.Comparator;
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

import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;

import org.apache.logging.log4j.util.Strings;

/**
 * Holds state for one run: the queue, both maps and the finished flag are never reset, so an
 * instance serves a single recovery session.
 */
public class RecoveryHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Number of worker tasks createRecoveryEwsItemHandlers starts, with 3 as the fallback when the
     * property is absent.
     */
    private final int recoveryEwsItemConcurrentProcessCount =
            ApplicationContextProvider.getIntProperty("ewsRecoveryConcurrentCount", 3);
    /**
     * Capacity of the queue below, 1,000 by default; it caps how many prepared handlers can wait
     * before QueueUtils.offer meets a full queue.
     */
    private final int recoveryEwsItemQueueCapacity =
            ApplicationContextProvider.getProperty("outlook.recovery.ews.item.queue.capacity", int.class, 1_000);

    private final BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue =
            new LinkedBlockingQueue<>(recoveryEwsItemQueueCapacity);
    // Key is parent id of source
    private final ConcurrentMap<String, Folder> recoveredFolderPaths = new ConcurrentHashMap<>();
    /**
     * Keyed by source folder id like the map above, but holds contact groups; process reads it
     * when a contact's parent folder has type CONTACT_GROUP.
     */
    private final ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths = new ConcurrentHashMap<>();

    /**
     * Every worker receives this same instance, and voidHandle sets it only after recover returns
     * or throws.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Set in init and read by preloading, process and recoveryFoldersByType; the local of the same
     * name in voidHandle is separate and only feeds the user lookup there.
     */
    private PointRow pointRow;
    private List<String> allPointIds;

    /**
     * Stays null until the first Office365Users segment; the folder, message, contact and calendar
     * branches of process dereference it, so a path needs a user segment before those.
     */
    private UserRow targetUserRow = null;

    @Override
    public void init(OutlookSessionFactory<?, ?> sessionFactory) {
        // Runs first so getSessionFactory returns this factory for the lookups below; voidHandle
        // relies on pointRow and allPointIds being filled here.
        super.init(sessionFactory);
        pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        allPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
    }

    @Override
    protected void voidHandle() {
        // An unrecognised type name makes valueOf throw before any token or lookup work starts.
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.EXPORT) {
            throw CommonException.unsupported(ProtobufUtil.getRecoveryType(getSessionFactory()));
        }

        OAuth2Gate<TokenInfo> oAuth2Gate = getSessionFactory().getGateFactory().getOAuth2Gate();
        // This client-credentials token for the EWS resource is used only for the
        // full_access_as_app check below.
        String ewsToken =
                oAuth2Gate.authorizationToken(false, EwsUtil.getPsResource(), GrantType.CLIENT_CREDENTIALS);

        String directorSavepointId = ProtobufUtil.getSourceSavepoint(getSessionFactory()).getId();
        PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao().get(directorSavepointId);
        UserDao userDao = getSessionFactory().getDaoFactory().getUserDao();

        List<UserRow> userRows = userDao.getRecursiveFull(pointRow, UserDao.EMPTY_CRITERIA);
        if (userRows.isEmpty()) {
            throw CommonException.build("No users in backup");
        }
        // The get is reached only when the list is non-empty; the user with the greatest id is
        // cached as "target_recovery_user" and used for the permission error description.
        UserRow userRow = userRows.stream().max(Comparator.comparing(UserRow::getId)).get();
        getSessionFactory().putCachedValue("target_recovery_user", userRow);

        // All four grants are required, three checked by name and the EWS role checked against
        // ewsToken; missing any one goes to the INSUFFICIENT_PERMISSIONS error.
        if (oAuth2Gate.hasPermission("Mail.ReadWrite") &&
                oAuth2Gate.hasPermission("Contacts.ReadWrite") &&
                oAuth2Gate.hasPermission("Calendars.ReadWrite")
                && oAuth2Gate.hasPermissions(ewsToken, new String[]{"full_access_as_app"})
        ) {

            // Workers start before recover so handlers are consumed while recover is still
            // producing them into the bounded queue.
            List<Future<?>> ewsItemFutures = createRecoveryEwsItemHandlers();

            // The finally raises the flag and waits on every worker even when recover throws; the
            // exception then propagates after the wait.
            try {
                recover();
            } finally {
                finished.set(true);

                getSessionFactory().info("Waiting finished ews item recovery handlers...");
                ThreadUtils.waitCompleteFutures(ewsItemFutures);
            }
        } else {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode())
                    .setCode(ExceptionCode.INSUFFICIENT_PERMISSIONS)
                    .setMessage("Insufficient permissions")
                    .setDescription(OutlookUtil.generateErrorDescription(userRow))
                    .build();
        }
    }

    private void recover() {
        // A fresh OLR result with a random helper UUID is put on the status before any item is
        // processed.
        getSessionFactory().getStatus()
                .setOlr(PrimaryProtocol.Status.OlrResults.newBuilder()
                        .setHelper(StringUtils.uuid())
                );


        List<OlrProtocol.ExchangeExport> exchangeExports = ProtobufUtil.getExports(getSessionFactory());
        // Preloading runs once over all export paths, before the first process call.
        preloadRelatedDataFromStreamRepo(exchangeExports);
        for (OlrProtocol.ExchangeExport exchangeExport : exchangeExports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {

                // Leading slashes are stripped so split yields no empty first segment, e.g.
                // "//A/B" becomes "A/B" and then ["A", "B"]; a path of only slashes becomes empty
                // and is rejected below.
                while (pathToItem.startsWith("/")) {
                    pathToItem = pathToItem.substring(1);
                }
                List<String> vIds = Stream.of(pathToItem.split("/"))
                        .collect(Collectors.toList());
                if (StringUtils.isEmpty(pathToItem) || vIds.isEmpty()) {
                    throw CommonException.build("Incorrect path!");
                }
                // Segments go parent first; for ["A", "B", "C"] the calls are process(A, false),
                // process(B, false), process(C, true). lastItem compares by value, so an earlier
                // segment equal to the final one is also treated as last.
                for (String vId : vIds) {
                    process(vId, Objects.equals(vId, vIds.get(vIds.size() - 1)));
                }
            }
        }
    }

    private void preloadRelatedDataFromStreamRepo(List<OlrProtocol.ExchangeExport> exchangeExports) {
        // Skipped for SaaS repositories; otherwise all message ids across all paths are gathered
        // so their rows are read in one query.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            return;
        }

        List<String> messageIds = new ArrayList<>();
        for (OlrProtocol.ExchangeExport exchangeExport : exchangeExports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                List<String> vIds = Stream.of(pathToItem.split("/"))
                        .collect(Collectors.toList());
                for (String vId : vIds) {
                    // Leading slashes are not stripped in this loop, so empty segments occur here
                    // and are skipped.
                    if (Strings.isEmpty(vId)) {
                        continue;
                    }
                    String prefix = RowUtils.getVidPrefix(vId);
                    if (Objects.equals("OutlookMessages", prefix)) {
                        messageIds.add(RowUtils.getVidId(vId));
                    }
                }
            }
        }
        if (!messageIds.isEmpty()) {
            MessageRow messageFilter = new MessageRow();
            // Column 0 of the filter row gets the whole id list, so one getRows call returns all
            // listed messages.
            messageFilter.setColumnValue(0, messageIds);
            List<MessageRow> messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRows(messageFilter);
            OutlookUtil.preloadMessageRelatedBlobsForStreamRepo(getSessionFactory(), pointRow, messageRows);
        }

    }

    /**
     * Dispatches one path segment by its vId prefix; each branch that finds its row returns, and
     * an unknown prefix or a missing row falls through to the exception at the end.
     */
    private void process(String vId, boolean lastItem) {
        String id = RowUtils.getVidId(vId);
        String prefix = RowUtils.getVidPrefix(vId);

        if (Objects.equals("Office365Users", prefix)) {
            // As the last segment, a user selects every folder type (null) and also logs the
            // OneNote skip.
            retrieveTargetUser(id);

            if (lastItem) {
                recoveryFoldersByType(null);
                recoveryAllOneNotes();
            }
            return;
        } else if (Objects.equals("OutlookFolders", prefix)) {
            // Ids starting with "fake_" are not looked up; they act only as the last segment,
            // where the OneNote id logs a skip and any other id is mapped to a FolderType whose
            // folders are restored.
            if (id.startsWith("fake_")) {
                if (lastItem) {
                    if (id.startsWith("fake_one_notes_folder_id")) {
                        recoveryAllOneNotes();
                    } else {
                        FolderType folderType = OutlookUtil.getFolderType(id);
                        recoveryFoldersByType(folderType);
                    }
                }
                return;
            }
            FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(id);
            if (Objects.nonNull(folderRow)) {
                // Receives both maps and the queue, which is how later message, contact and
                // calendar segments find their target parent; lastItem is forwarded and its effect
                // is decided inside recoveryContainer.
                EwsFolderRecoveryHandler.recoveryContainer(
                        getSessionFactory(),
                        targetUserRow.getMail(),
                        targetUserRow,
                        pointRow, allPointIds,
                        folderRow,
                        recoveredFolderPaths,
                        recoveredContactGroupPaths,
                        recoveryEwsItemQueue,
                        lastItem
                );
                return;
            }
        } else if (Objects.equals("OutlookMessages", prefix)) {
            MessageDao messageDao = getSessionFactory().getDaoFactory().getMessageDao();
            MessageRow messageRow = messageDao.get(id);
            if (Objects.nonNull(messageRow)) {
                // The map must already hold an entry for the message's source folder, filled by an
                // earlier folder segment, since getId is called on the result.
                Folder targetParentFolder = recoveredFolderPaths.get(messageRow.getFolderId());
                FolderRow sourceParentFolderRow =
                        getSessionFactory().getDaoFactory().getFolderDao().get(messageRow.getFolderId());
                EwsMessageRecoveryHandler handler =
                        new EwsMessageRecoveryHandler(targetUserRow.getMail(),
                                targetUserRow,
                                sourceParentFolderRow,
                                targetParentFolder.getId(),
                                messageRow
                        );
                // The handler runs here on the walking thread and is then offered to the queue for
                // the workers; contacts and calendar items follow the same two steps.
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryEwsItemQueue);
                return;
            }
        } else if (Objects.equals("OutlookContacts", prefix)) {
            ContactDao contactDao = getSessionFactory().getDaoFactory().getContactDao();
            ContactRow contactRow = contactDao.get(id);
            if (Objects.nonNull(contactRow)) {
                FolderRow sourceParentFolderRow =
                        getSessionFactory().getDaoFactory().getFolderDao().get(contactRow.getFolderId());
                // Members of a contact-group folder are added straight to the recovered target
                // group, without queueing.
                if (Objects.equals(sourceParentFolderRow.getType(), FolderType.CONTACT_GROUP)) {
                    ContactGroup targetContactGroup = recoveredContactGroupPaths.get(sourceParentFolderRow.getId());
                    EwsContactGroupRecoveryHandler.restoreContactGroupMembers(
                            getSessionFactory(),
                            targetUserRow,
                            sourceParentFolderRow,
                            targetContactGroup,
                            Collections.singletonList(contactRow)
                    );
                } else {
                    Folder targetParentFolder = recoveredFolderPaths.get(sourceParentFolderRow.getId());

                    EwsContactRecoveryHandler handler =
                            new EwsContactRecoveryHandler(targetUserRow.getMail(),
                                    targetUserRow,
                                    sourceParentFolderRow,
                                    targetParentFolder.getId(),
                                    contactRow
                            );
                    Handler.handle(handler, getSessionFactory());
                    QueueUtils.offer(handler, recoveryEwsItemQueue);
                }
                return;
            }
        } else if (Objects.equals("OutlookCalendars", prefix)) {
            CalendarDao calendarDao = getSessionFactory().getDaoFactory().getCalendarDao();
            CalendarRow calendarRow = calendarDao.get(id);
            if (Objects.nonNull(calendarRow)) {
                Folder targetParentFolder = recoveredFolderPaths.get(calendarRow.getFolderId());
                FolderRow sourceParentFolderRow =
                        getSessionFactory().getDaoFactory().getFolderDao().get(calendarRow.getFolderId());
                EwsCalendarRecoveryHandler handler =
                        new EwsCalendarRecoveryHandler(targetUserRow.getMail(),
                                targetUserRow,
                                sourceParentFolderRow,
                                targetParentFolder.getId(),
                                calendarRow
                        );
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryEwsItemQueue);
                return;
            }
        } else if (Objects.equals("Office365OneNotes", prefix)) {
            OneNoteRow oneNoteRow = getSessionFactory().getDaoFactory().getOneNoteDao().get(id);
            if (Objects.nonNull(oneNoteRow)) {
                // A found OneNote row is only logged when it is the last segment; it returns
                // either way.
                if (lastItem) {
                    getSessionFactory().info("Recovery OneNote disabled by MS limitations, skipped item: {} \"{}\"!",
                            oneNoteRow.getType(), oneNoteRow.getDisplayName());
                }
                return;
            }
        }
        // Reached for an unrecognised prefix or when a known prefix's row is not found, e.g. a
        // deleted folder id.
        throw CommonException.build("Unknown identifier \"%s\"!", vId);
    }

    private void retrieveTargetUser(String id) {
        // The target user is resolved only once
        if (Objects.nonNull(targetUserRow)) {
            return;
        }
        UserRow userRow = getSessionFactory().getDaoFactory().getUserDao().get(id);
        RecoveryUserHandler handler = new RecoveryUserHandler(userRow);
        // The child handler yields the resolved target user, which replaces the backup row read
        // just above.
        handleChild(handler);
        targetUserRow = handler.getUserRow();
    }

    private void recoveryAllOneNotes() {
        // Recovery OneNote disabled by MS limitations
        getSessionFactory()
                .info("Recovery OneNote disabled by MS limitations, skip all OneNote items!");
    }

    /**
     * Restores every non-read-only folder of the savepoint chain, or only those of one type; the
     * filter sets a Status.DELETE condition on column 9, the ancestor ids on column 7 and a null
     * on column 6 before the recursive read by parent.
     */
    private void recoveryFoldersByType(FolderType folderType) {
        FolderRow folderFilter = new FolderRow();
        folderFilter.setColumnValue(9, Condition.create(Status.DELETE));
        folderFilter.setColumnValue(7, allPointIds);
        folderFilter.setColumnValue(6, Row.NULL_VALUE);
        List<FolderRow> folderRows = getSessionFactory().getDaoFactory()
                .getFolderDao()
                .getRecursiveByParent(folderFilter, DaoCriteria.newBuilder());

        // Read only folders are skipped
        folderRows.removeIf(FolderRow::isReadOnly);

        for (FolderRow folderRow : folderRows) {
            // A null folderType lets every folder through; otherwise only an exact type match
            // continues.
            if (Objects.nonNull(folderType) && !Objects.equals(folderRow.getType(), folderType)) {
                continue;
            }
            // Always passes true for lastItem, so each folder here is handled as a final target.
            EwsFolderRecoveryHandler.recoveryContainer(
                    getSessionFactory(),
                    targetUserRow.getMail(),
                    targetUserRow,
                    pointRow, allPointIds,
                    folderRow,
                    recoveredFolderPaths,
                    recoveredContactGroupPaths,
                    recoveryEwsItemQueue,
                    true
            );
        }
    }

    private String getBaseMsGraphPath() {
        // Joins the two parts with slashes, e.g. external id "abc" gives "users/abc".
        return String.join("/", "users", targetUserRow.getExternalId());
    }

    private List<Future<?>> createRecoveryEwsItemHandlers() {
        // One list is shared by all workers on different threads, hence the copy-on-write list.
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        // Each worker gets the same queue, finished flag and exception list; the futures are
        // returned so voidHandle can wait for all of them.
        for (int i = 0; i < recoveryEwsItemConcurrentProcessCount; i++) {
            futures.add(SessionUtil.async(
                    new ConcurrentHandleProcessor(getSessionFactory(), recoveryEwsItemQueue, finished, ignorableExceptions),
                    ConcurrentHandleProcessor.class.getSimpleName()
            ));
        }
        return futures;
    }
}
