/*
 * Recreates a backed-up mailbox folder tree in a target Exchange mailbox through EWS, then starts
 * the restore of each folder's mail, calendar and contact items. The static restoreFolderRecursive
 * loads folder rows for the given points, and recoveryContainer turns each row into either an
 * EwsContactGroupRecoveryHandler or a new instance of this handler. voidHandle binds or creates
 * the target folder and records it in the shared recoveredFolderPaths map, keyed by source folder
 * id. When lastItem is set, it then restores the folder's items and recurses into its children.
 * Parents must be recovered before their children, because recoveryContainer reads the parent's
 * Folder from that map and throws if it is absent.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RestUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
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
import com.company.product.util.CommonUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.ThreadUtils;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

/**
 * A handler run with an OutlookSessionFactory that restores one source folder. The static methods
 * pass the same two maps and the same queue to every handler they build, so all handlers of one
 * run share them.
 */
public class EwsFolderRecoveryHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    private final String targetMailbox;
    private final UserRow userRow;
    private final PointRow pointRow;
    private final List<String> allPointIds;
    private final Folder targetParentFolder;
    private final FolderRow sourceFolderRow;
    /**
     * Maps a source folder id to its recovered target Folder. voidHandle fills it, and
     * recoveryContainer reads it to find parents and to skip folders that are already done.
     */
    private final ConcurrentMap<String, Folder> recoveredFolderPaths;
    /**
     * Maps a source contact-group row id to its recovered ContactGroup. It is filled only when
     * recoveryContainer runs a contact-group handler with lastItem false.
     */
    private final ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths;
    /**
     * Receives item-level work: the message, calendar and contact restore helpers are given it,
     * and contact-group handlers are offered to it when lastItem is true.
     */
    private final BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue;
    /**
     * When true, the handler also restores the folder's items and then descends into its
     * subfolders. When false, only the folder itself is bound or created.
     */
    private final boolean lastItem;

    public EwsFolderRecoveryHandler(String targetMailbox, UserRow userRow, PointRow pointRow, List<String> allPointIds,
                                    Folder targetParentFolder,
                                    FolderRow sourceFolderRow,
                                    ConcurrentMap<String, Folder> recoveredFolderPaths,
                                    ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths,
                                    BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue,
                                    boolean lastItem) {
        this.targetMailbox = targetMailbox;
        this.userRow = userRow;
        this.pointRow = pointRow;
        this.allPointIds = allPointIds;
        this.targetParentFolder = targetParentFolder;
        this.sourceFolderRow = sourceFolderRow;
        this.recoveredFolderPaths = recoveredFolderPaths;
        this.recoveredContactGroupPaths = recoveredContactGroupPaths;
        this.recoveryEwsItemQueue = recoveryEwsItemQueue;
        this.lastItem = lastItem;
    }

    @Override
    protected void voidHandle() {
        // Runs the session-wide retry check before any EWS work, the same check restoreFolder uses
        // when another handler already holds the wait-for-retry flag.
        getSessionFactory().checkWaitForRetry();
        Folder recoveredFolder = restoreFolder();
        // The folder must be registered before any child is dispatched, because recoveryContainer
        // throws for a child whose parent id is missing from this map.
        recoveredFolderPaths.put(sourceFolderRow.getId(), recoveredFolder);
        if (lastItem) {
            // restoreFolderRecursive always passes lastItem true, so every folder it reaches
            // continues down the tree from here.
            restoreFolderItemsRecursive(recoveredFolder.getId());
        }
    }

    /**
     * Restores every non-read-only folder below sourceParentFolderRow, or every root folder when
     * it is null, across all given point ids. Each row is sent to recoveryContainer with lastItem
     * true, in the order getRecursiveByParent returns them, so parents must come before their
     * descendants in that list.
     */
    public static void restoreFolderRecursive(OutlookSessionFactory<?, ?> sessionFactory, String targetMailbox,
                                              UserRow userRow, PointRow pointRow, List<String> allPointIds,
                                              FolderRow sourceParentFolderRow,
                                              ConcurrentMap<String, Folder> recoveredFolderPaths, ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths,
                                              BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue) {
        FolderRow folderFilter = new FolderRow();
        // column indexes: 9 - status, 7 - point id, 6 - parent id
        folderFilter.setColumnValue(9, Condition.create(Status.DELETE));
        // The point id column is matched against the whole list, so a folder from any of the given
        // points qualifies.
        folderFilter.setColumnValue(7, allPointIds);
        // With a parent row the query starts below it. Without one, column 6 is set to null, which
        // selects root folders that have no parent id.
        if (Objects.nonNull(sourceParentFolderRow)) {
            folderFilter.setParentId(sourceParentFolderRow.getId());
        } else {
            folderFilter.setColumnValue(6, Row.NULL_VALUE);
        }
        List<FolderRow> folderRows = sessionFactory.getDaoFactory().getFolderDao()
                .getRecursiveByParent(folderFilter, DaoCriteria.newBuilder());
        // Read-only folders are removed before any handler runs, so they are neither restored nor
        // counted in the log below.
        folderRows.removeIf(FolderRow::isReadOnly);
        // Each lastItem handler recurses into its own children. A descendant that appears later in
        // this list and was already restored by that recursion is found in recoveredFolderPaths
        // and skipped.
        for (FolderRow folderRow : folderRows) {
            recoveryContainer(sessionFactory, targetMailbox, userRow, pointRow, allPointIds, folderRow, recoveredFolderPaths,
                    recoveredContactGroupPaths, recoveryEwsItemQueue, true);
        }
        // The count is the number of rows sent to recoveryContainer, including rows that were
        // skipped as already restored.
        sessionFactory.info("Run recovery for {} folders", folderRows.size());
    }

    /**
     * Dispatches one folder row. It resolves the target parent from recoveredFolderPaths and skips
     * rows already restored. Contact groups go to EwsContactGroupRecoveryHandler; every other type
     * goes to a new EwsFolderRecoveryHandler, and both are run through Handler.handle.
     */
    public static void recoveryContainer(OutlookSessionFactory<?, ?> sessionFactory, String targetMailbox, UserRow userRow,
                                         PointRow pointRow, List<String> allPointIds, FolderRow folderRow,
                                         ConcurrentMap<String, Folder> recoveredFolderPaths, ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths,
                                         BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue, boolean lastItem) {
        // Stays null for a root row, which later makes prepareParentFolderId pick a well-known
        // folder based on the folder type.
        Folder targetParentFolder = null;
        if (Objects.nonNull(folderRow.getParentId())) {
            targetParentFolder = recoveredFolderPaths.get(folderRow.getParentId());
            // The parent must already be recovered. The parent row is loaded here only so the
            // exception can name its type and display name.
            if (targetParentFolder == null) {
                FolderRow parentFolderRow = sessionFactory.getDaoFactory().getFolderDao().get(folderRow.getParentId());
                throw CommonException.build(
                        "Broken recovery MB folder logic, first of all need to find/restore parent folder: {}={}",
                        parentFolderRow.getType(), parentFolderRow.getDisplayName());
            }
        }
        // A row already in the map was restored by an earlier call, for example through a parent's
        // recursion, so calling again with the same id does nothing.
        Folder targetFolder = recoveredFolderPaths.get(folderRow.getId());
        if (Objects.nonNull(targetFolder)) {
            return; // already created or exists
        } else if (Objects.equals(folderRow.getType(), FolderType.CONTACT_GROUP)) {
            ContactGroup targetContactGroup = recoveredContactGroupPaths.get(folderRow.getId());
            if (Objects.isNull(targetContactGroup)) {
                FolderRow sourceParentFolderRow = sessionFactory.getDaoFactory().getFolderDao()
                        .get(folderRow.getParentId());
                EwsContactGroupRecoveryHandler handler = new EwsContactGroupRecoveryHandler(targetMailbox, userRow,
                        allPointIds, targetParentFolder, sourceParentFolderRow, folderRow, lastItem);
                // With lastItem set, the handler is run and then also offered to the item queue;
                // its result is not stored, so recoveredContactGroupPaths is left unchanged on
                // this path. Without lastItem, the returned group is recorded so that a later call
                // for the same id skips it.
                if (lastItem) {
                    Handler.handle(handler, sessionFactory);
                    QueueUtils.offer(handler, recoveryEwsItemQueue);
                } else {
                    targetContactGroup = Handler.handle(handler, sessionFactory);
                    recoveredContactGroupPaths.put(folderRow.getId(), targetContactGroup);
                }
            }
            return;
        }
        EwsFolderRecoveryHandler handler = new EwsFolderRecoveryHandler(targetMailbox, userRow, pointRow, allPointIds,
                targetParentFolder, folderRow, recoveredFolderPaths, recoveredContactGroupPaths, recoveryEwsItemQueue,
                lastItem);
        // The new handler records its own folder in recoveredFolderPaths from voidHandle, so
        // nothing needs to be stored here.
        Handler.handle(handler, sessionFactory);
    }

    /**
     * Maps the source folder type to the item kinds to restore and calls the matching static
     * helpers with the recovered folder id. It then restores the subfolders through
     * restoreFolderRecursive, with this row as their parent.
     */
    private void restoreFolderItemsRecursive(FolderId recoveredTargetFolderID) {
        boolean needToRestoreEmails = false;
        boolean needToRestoreCalendars = false;
        boolean needToRestoreContacts = false;
        // MAIL, CALENDAR and CONTACT restore only their own item kind. IN_PLACE, PUBLIC_FOLDER,
        // LITIGATION_HOLD and IN_PLACE_HOLD run all three helpers, and any other type throws
        // unsupported.
        switch (sourceFolderRow.getType()) {
            case MAIL:
                needToRestoreEmails = true;
                break;
            case CALENDAR:
                needToRestoreCalendars = true;
                break;
            case CONTACT:
                needToRestoreContacts = true;
                break;
            case IN_PLACE:
            case PUBLIC_FOLDER:
            case LITIGATION_HOLD:
            case IN_PLACE_HOLD:
                needToRestoreEmails = true;
                needToRestoreCalendars = true;
                needToRestoreContacts = true;
                break;
            default:
                throw CommonException.unsupported(sourceFolderRow.getType());
        }
        // The item restores are started before the subfolder recursion, so this folder's items
        // begin before any child folder is created.
        if (needToRestoreEmails) {
            EwsMessageRecoveryHandler.restoreAllMessages(getSessionFactory(), targetMailbox, userRow, pointRow,
                    allPointIds, sourceFolderRow, recoveredTargetFolderID, recoveryEwsItemQueue);
        }
        if (needToRestoreCalendars) {
            EwsCalendarRecoveryHandler.restoreAllCalendars(getSessionFactory(), targetMailbox, userRow, pointRow,
                    allPointIds, sourceFolderRow, recoveredTargetFolderID, recoveryEwsItemQueue);
        }
        if (needToRestoreContacts) {
            EwsContactRecoveryHandler.restoreAllContacts(getSessionFactory(), targetMailbox, userRow, pointRow,
                    allPointIds, sourceFolderRow, recoveredTargetFolderID, recoveryEwsItemQueue);
        }
        // recursively restore sub-folders and their items
        restoreFolderRecursive(getSessionFactory(), targetMailbox, userRow, pointRow, allPointIds, sourceFolderRow,
                recoveredFolderPaths, recoveredContactGroupPaths, recoveryEwsItemQueue);
    }

    /**
     * Returns an existing target folder or creates one, retrying on repeatable EWS errors. Each
     * attempt opens a new ExchangeService whose timeout depends on the attempt count and checks
     * permissions for root hold and public-folder rows. It then looks for an existing folder, and
     * otherwise saves a new one under the parent, using the source display name and a class
     * derived from the type.
     */
    private Folder restoreFolder() {
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        getSessionFactory().log("Recovery folder: {}", sourceFolderRow);
        // The parent id is computed once, outside the loop, and reused by every retry attempt.
        FolderId parentFolderId = prepareParentFolderId();
        // True only while this handler owns the session-wide wait-for-retry flag. The finally
        // block releases it on every exit, whether by return or by exception.
        boolean isWaitForRetry = false;
        try {
            // attempts is advanced only in the error path, so a first attempt that succeeds uses
            // the timeout for attempt 0.
            for (int attempts = 0; ; ) {
                getSessionFactory().isAborted();
                // try-with-resources closes the service at the end of each attempt, so a retry
                // always opens a new one.
                try (ExchangeService service = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
                    service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));
                    checkPermissions(service);
                    Folder folder = getFolder(service, recoveryType, parentFolderId, sourceFolderRow.getExternalId(), false);
                    // A folder found this way is returned unchanged and does not raise the
                    // processed count; only a newly created folder increments it below.
                    if (Objects.nonNull(folder)) {
                        String message = Objects.isNull(sourceFolderRow.getParentId())
                                ? "Destination 'root' folder \"{}\" exists, id=\"{}\"!"
                                : "Destination folder \"{}\" exists, id=\"{}\"!";
                        getSessionFactory().info(message,
                                folder.getDisplayName(), folder.getId().getUniqueId());
                        return folder;
                    }
                    getSessionFactory().info("Destination folder \"{}\" NOT exists!", sourceFolderRow.getDisplayName());
                    folder = new Folder(service);
                    folder.setDisplayName(sourceFolderRow.getDisplayName());
                    folder.setFolderClass(getCorrectFolderClass());
                    folder.save(parentFolderId);
                    getSessionFactory().info("Successfully created folder \"{}\"(ID:{}) in parent folderID: \"{}\"",
                            sourceFolderRow.getDisplayName(), folder.getId().getUniqueId(), parentFolderId);
                    getSessionFactory().getDetailedMailFolders().getProcessedCount().incrementAndGet();
                    return folder;
                } catch (Exception ex) {
                    // Permission failures from checkPermissions or getFolder are rethrown at once
                    // and never retried.
                    if (ex instanceof CommonException &&
                            ((CommonException) ex).getCode() == ExceptionCode.INSUFFICIENT_PERMISSIONS) {
                        throw CommonException.build(ex, "Failed to create folder item %s",
                                sourceFolderRow.getDisplayName());
                    }
                    // The latest EWS error is cached on the session under "EWS_EXCEPTION" before
                    // the retry decision is made.
                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                    // ErrorFolderNotFound is turned into the no-permissions error. That call
                    // throws out of the catch block, so it ends the loop without a retry.
                    if (ex instanceof ServiceResponseException &&
                            Objects.equals(((ServiceResponseException) ex).getErrorCode(), ServiceError.ErrorFolderNotFound)) {
                        throwNoPermissionsError();
                    } else if (attempts++ > 20 || !EwsUtil.isRepeatableError(ex)) {
                        throw CommonException.build(ex, "Failed to create folder item %s",
                                sourceFolderRow.getDisplayName());
                    } else if (!isWaitForRetry && !getSessionFactory().isWaitForRetry().compareAndSet(false, true)) {
                        getSessionFactory().checkWaitForRetry();
                    } else if (!isWaitForRetry) {
                        isWaitForRetry = true;
                        getSessionFactory().info("Wait for retry flag is set for recover folder \"{}\". External Id {}",
                                sourceFolderRow.getDisplayName(), sourceFolderRow.getExternalId());
                    }
                    // The delay is chosen from the count that was already incremented, so the
                    // first retry sleeps for the attempt 1 delay.
                    ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                    getSessionFactory().info("Retry attempt to discover destination folder {}, error: {}", attempts, ex.getMessage());
                }
            }
        } finally {
            if (isWaitForRetry) {
                // Resets the flag only while it is still true, and releases it after both a
                // successful return and a thrown failure.
                getSessionFactory().isWaitForRetry().compareAndSet(true, false);
                getSessionFactory().info("Wait for retry flag is released for recover folder \"{}\". External Id {}",
                        sourceFolderRow.getDisplayName(), sourceFolderRow.getExternalId());
            }
        }
    }


    /**
     * Only root rows, those with no parent id, of a hold type or PUBLIC_FOLDER are checked. All
     * other rows pass without an extra EWS call.
     */
    private void checkPermissions(ExchangeService service) throws Exception {
        if (sourceFolderRow.getParentId() == null &&
                (FolderType.LITIGATION_HOLD.equals(sourceFolderRow.getType()) ||
                        FolderType.IN_PLACE_HOLD.equals(sourceFolderRow.getType()))) {
            checkDiscoveryHoldPermissions(service);
        }
        if (sourceFolderRow.getParentId() == null &&
                FolderType.PUBLIC_FOLDER.equals(sourceFolderRow.getType())) {
            checkPublicFolderPermissions(service);
        }

    }

    /**
     * Treats the hold as available when a direct child of RecoverableItemsRoot is named
     * "DiscoveryHolds", reading 100 folders per page. If no such child is found, it throws the
     * no-permissions error.
     */
    private void checkDiscoveryHoldPermissions(ExchangeService service) throws Exception {
        if (sourceFolderRow.getParentId() == null &&
                (FolderType.LITIGATION_HOLD.equals(sourceFolderRow.getType()) ||
                        FolderType.IN_PLACE_HOLD.equals(sourceFolderRow.getType()))) {
            boolean litigationHoldEnabled = false;
            FindFoldersResults results;
            FolderView folderView = new FolderView(100, 0);
            do {
                results = service.findFolders(
                        FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.RecoverableItemsRoot),
                        folderView);
                for (Folder fldr : results.getFolders()) {
                    if ("DiscoveryHolds".equals(fldr.getDisplayName())) {
                        litigationHoldEnabled = true;
                        break;
                    }
                }
                // The offset is moved only when another page exists. The loop ends at the first
                // match or at the last page.
                if (results.isMoreAvailable()) {
                    folderView.setOffset(results.getNextPageOffset());
                }
            } while (!litigationHoldEnabled && results.isMoreAvailable());
            if (!litigationHoldEnabled) {
                throwNoPermissionsError();
            }
            return;
        }
    }

    /**
     * Access is refused when the public folders root reports no children, or when the search fails
     * with an error that EwsUtil recognises as no-access. Any other ServiceResponseException
     * leaves hasAccess true, and other exception types propagate.
     */
    private void checkPublicFolderPermissions(ExchangeService service) throws Exception {
        boolean hasAccess = true;
        try {
            FindFoldersResults results = service.findFolders(
                    FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.PublicFoldersRoot),
                    new FolderView(100));
            // Only the total count is tested, so the page size of 100 does not affect the result.
            if (results.getTotalCount() == 0) {
                hasAccess = false;
            }
        } catch (ServiceResponseException ex) {
            if (EwsUtil.isPublicFolderNoAccessError(ex)) {
                hasAccess = false;
            }
        }
        if (!hasAccess) {
            throwNoPermissionsError();
        }
    }

    /**
     * Builds the INSUFFICIENT_PERMISSIONS exception, which restoreFolder rethrows without
     * retrying. The folder type goes into the message, and the name from OutlookUtil becomes the
     * description.
     */
    private void throwNoPermissionsError() {
        throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.DISABLED_MAILBOX_PLACE.getCode())
                .setCode(ExceptionCode.INSUFFICIENT_PERMISSIONS)
                .setMessage("Disabled %s folder type", sourceFolderRow.getType())
                .setDescription(OutlookUtil.getFolderName(sourceFolderRow.getType()))
                .build();
    }

    /**
     * Looks up an existing target folder. For ORIGINAL recovery or public folders it first binds
     * by the source external id and accepts the result only if the name matches ignoring case and
     * the parent is parentFolderId. Otherwise it searches by name under the parent; for root
     * contact and calendar rows it also searches the mailbox's default Contacts or Calendar
     * folder.
     */
    private Folder getFolder(ExchangeService service, RecoveryType recoveryType, FolderId parentFolderId, String sourceFolderEid, boolean isConverted) throws Exception {
        if (Objects.equals(recoveryType, RecoveryType.ORIGINAL) || FolderType.PUBLIC_FOLDER.equals(sourceFolderRow.getType())) {
            FolderId folderId = FolderId.getFolderIdFromString(EwsUtil.convertToEwsId(sourceFolderEid).getUniqueId());
            try {
                Folder folder = service.bindToFolder(folderId, PropertySet.getFirstClassProperties());
                // A bound folder with a different name or parent is ignored, and the name search
                // below runs instead.
                if (Objects.nonNull(folder) &&
                        sourceFolderRow.getDisplayName().equalsIgnoreCase(folder.getDisplayName()) &&
                        Objects.equals(folder.getParentFolderId().getUniqueId(), parentFolderId.getUniqueId())) {
                    return folder;
                }
            } catch (ServiceResponseException ex) {
                getSessionFactory().info("Failed to bind folder item with external id \"{}\". error: ({})=>{}",
                        sourceFolderRow.getExternalId(), ex.getClass(), ex.getMessage());
                // The recursive call passes isConverted true, so conversion of a malformed id is
                // tried at most once per lookup. A null conversion result falls through to the
                // name search.
                if (EwsUtil.isInvalidIdMalformedError(ex) && !isConverted) {
                    String basePath = String.join("/", "users", userRow.getExternalId());
                    String ewsFolderId = EwsUtil.tryToConvertMalformedId(ex, getSessionFactory(), basePath, sourceFolderEid);
                    if (ewsFolderId != null) {
                        return getFolder(service, recoveryType, parentFolderId, ewsFolderId, true);
                    }
                } else if (ex.getErrorCode() != ServiceError.ErrorFolderNotFound &&
                        !ex.getMessage().contains("Expected a folder Id but received an item Id") &&
                        !ex.getMessage().contains("Id is malformed") &&
                        !ex.getMessage().contains("The specified object was not found in the store")) {
                    throw ex;
                }
                getSessionFactory().debug("Folder not found by ID [{}], will try name lookup and creation.", sourceFolderEid);
            }
        }
        Folder folder = tryToFindFolderByName(service, parentFolderId);
        if (folder == null) {
            // Root contact and calendar rows not found under the chosen root are also looked for
            // inside the mailbox's default Contacts or Calendar folder.
            if (sourceFolderRow.getParentId() == null && (FolderType.CONTACT.equals(sourceFolderRow.getType()) ||
                    FolderType.CALENDAR.equals(sourceFolderRow.getType()))) {
                FolderId specificParentFolderId = getSpecificParentFolderId(sourceFolderRow);
                folder = tryToFindFolderByName(service, specificParentFolderId);
            }
        }
        return folder;
    }

    /**
     * Supports only CALENDAR and CONTACT, the only types getFolder passes here; any other type
     * throws unsupported.
     */
    private FolderId getSpecificParentFolderId(FolderRow folderRow) {
        WellKnownFolderName wellKnownFolderName;
        switch (folderRow.getType()) {
            case CALENDAR:
                wellKnownFolderName = WellKnownFolderName.Calendar;
                break;
            case CONTACT:
                wellKnownFolderName = WellKnownFolderName.Contacts;
                break;
            default:
                throw CommonException.unsupported(folderRow.getType());
        }
        return EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, wellKnownFolderName);
    }

    /**
     * Pages through the direct children of parentFolderId, 100 at a time, and returns the first
     * child whose display name equals the source name ignoring case. That folder first gets a
     * class if it has none; the method returns null when no page matches.
     */
    private Folder tryToFindFolderByName(ExchangeService service, FolderId parentFolderId) throws Exception {
        FolderView folderView = new FolderView(100, 0);
        for (; ; ) {
            FindFoldersResults folders = service.findFolders(parentFolderId, folderView);
            for (Folder folder : folders.getFolders()) {
                if (sourceFolderRow.getDisplayName().equalsIgnoreCase(folder.getDisplayName())) {
                    checkAndUpdateFolderClass(folder);
                    return folder;
                }
            }
            if (!folders.isMoreAvailable()) {
                break;
            }
            folderView.setOffset(folders.getNextPageOffset());
        }
        return null;
    }

    // sets the container class (MAPI property 0x3613) when the found folder has none
    private void checkAndUpdateFolderClass(Folder folderToUpd) throws Exception {
        // Only a folder with no class is changed. A folder whose class differs from
        // getCorrectFolderClass is left as it is.
        if (Objects.isNull(folderToUpd.getFolderClass())) {
            ExtendedPropertyDefinition folderClassProperty =
                    new ExtendedPropertyDefinition(0x3613, MapiPropertyType.String);
            folderToUpd.setExtendedProperty(folderClassProperty, getCorrectFolderClass());
            // Sends the new property to the server; setting it on the local object alone would not
            // change the mailbox.
            folderToUpd.update();
        }
    }

    /**
     * For root rows, picks a well-known parent by type: the message root for MAIL, CALENDAR and
     * CONTACT, the archive root for IN_PLACE, the recoverable items root for hold types, and the
     * public folders root for PUBLIC_FOLDER. Rows with a parent use the recovered parent's id. The
     * resulting path is only logged.
     */
    private FolderId prepareParentFolderId() {
        FolderId parentFolderId;
        String parentFolderName;
        boolean needToUseMailbox = true;
        if (Objects.isNull(targetParentFolder)) {
            WellKnownFolderName wellKnownFolderName;
            switch (sourceFolderRow.getType()) {
                case MAIL:
                case CALENDAR:
                case CONTACT:
                    wellKnownFolderName = WellKnownFolderName.MsgFolderRoot;
                    break;
                case IN_PLACE:
                    wellKnownFolderName = WellKnownFolderName.ArchiveMsgFolderRoot;
                    break;
                case PUBLIC_FOLDER:
                    wellKnownFolderName = WellKnownFolderName.PublicFoldersRoot;
                    // Public folders are addressed without the target mailbox; every other type is
                    // linked to targetMailbox.
                    needToUseMailbox = false;
                    break;
                case LITIGATION_HOLD:
                case IN_PLACE_HOLD:
                    wellKnownFolderName = WellKnownFolderName.RecoverableItemsRoot;
                    break;
                default:
                    throw CommonException.unsupported(sourceFolderRow.getType());
            }
            if (needToUseMailbox) {
                parentFolderId = EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, wellKnownFolderName);
            } else {
                parentFolderId = FolderId.getFolderIdFromWellKnownFolderName(wellKnownFolderName);
            }
            parentFolderName = wellKnownFolderName.name();
            getSessionFactory().info("As 'root' for recovery \"{}\" used well-known group: {}, ID={}, {}",
                    sourceFolderRow.getType(), wellKnownFolderName.name(), CommonUtils.valueOrDefault(parentFolderId.getUniqueId(), parentFolderId.getFolderName()),
                    needToUseMailbox ? "linked to mailbox" : "not linked to mailbox");
        } else {
            parentFolderId = targetParentFolder.getId();
            // If the display name cannot be read locally, "root" is used; the name only affects
            // the logged path.
            try {
                parentFolderName = targetParentFolder.getDisplayName();
            } catch (ServiceLocalException e) {
                CommonException.ignore(e);
                parentFolderName = "root";
            }
        }
        getSessionFactory().info("Parent folder id \"{}\"",
                CommonUtils.valueOrDefault(parentFolderId.getUniqueId(), parentFolderId::getFolderName));
        // For example, parent "Inbox" and source folder "Projects" give "Inbox/Projects".
        String folderPath = String.join("/", parentFolderName, sourceFolderRow.getDisplayName());
        getSessionFactory().info("Folder path: \"{}\"", folderPath);
        return parentFolderId;
    }

    /**
     * CALENDAR gives IPF.Appointment and CONTACT gives IPF.Contact; every other type, including
     * MAIL, holds, archives and public folders, gets IPF.Note. The same value is used when
     * creating a folder and when filling in a missing class.
     */
    private String getCorrectFolderClass() {
        switch (sourceFolderRow.getType()) {
            case CALENDAR:
                return "IPF.Appointment";
            case CONTACT:
                return "IPF.Contact";
            default:
                return "IPF.Note";
        }
    }

}
