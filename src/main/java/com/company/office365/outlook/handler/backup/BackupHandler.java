/*
 * Works out which content kinds a backup of one Office 365 mailbox user will cover, runs that
 * backup through child handlers, and records item counts on the resulting point. hasPermissions
 * copies the requested flags into the session cache, keyed by each flag's own int value, then
 * turns flags off where Graph scopes, EWS access, folder reachability or licences fall short, and
 * gathers warnings that escapeWarningsIntoSession publishes to the session. getBackupSize, backup,
 * logBackupDetails and createPointAttributes all read those same cached flags, so they expect
 * hasPermissions to have run earlier in the session. For each kind that stays on, backup runs a
 * folder handler and then an item handler; for each kind that is off, it marks the earlier points'
 * root folders of that type as deleted in the new point.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.dao.Dao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.util.BackupUtil;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.EwsIdType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.AssignedLicense;
import com.company.office365.outlook.gate.model.item.OneNote;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.outlook.handler.ConvertEventToImmutableId;
import com.company.office365.outlook.handler.ConvertMessageChecksumWithoutSize;
import com.company.office365.outlook.handler.ConvertRepoV1ToV2;
import com.company.office365.outlook.handler.ConvertToImmutableId;
import com.company.office365.outlook.handler.DeleteBackupV2Handler;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.ArrayUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;

/**
 * Backup handler whose backup item is a UserRow; the parent class calls the overridden hooks for
 * permissions, the backup item, names, size, item backup and detail logging.
 */
public class BackupHandler extends AbstractBackupHandler<Void, OutlookSessionFactory<?, ?>, UserRow> {

    /**
     * Gives the parent class a DeleteBackupV2Handler; how the parent uses it is decided there.
     */
    public BackupHandler() {
        super(new DeleteBackupV2Handler<>());
    }

    /**
     * Returns false when no kind was requested, or when EWS full access is missing while flag 32,
     * 64, 256 or 16384 is still on. Returns true once any flag is still on after every check, and
     * throws NO_ITEMS_FOR_BACKUP when none is. Each failed check turns its flag off and lets the
     * run continue, except the EWS access check.
     */
    @Override
    protected boolean hasPermissions(OutlookSessionFactory<?, ?> sessionFactory) {
        // warnings gathers Graph scope failures for mail, calendar and contacts, which are later
        // merged into one error316 text. warningsIntoSession is keyed by notification id, so a
        // second put under the same id replaces the earlier text.
        Set<String> warnings = new HashSet<>();
        ConcurrentMap<NotificationService.ID, String> warningsIntoSession = new ConcurrentHashMap<>();

        // Each value doubles as its own session cache key for the on/off state. The array order
        // also sets the order in which the loops further down test the flags.
        int[] requiredFlags = {8, 16, 32, 128, 64, 256, 16384, 1024};
        int flags = ProtobufUtil.getRequestFlags(sessionFactory);
        boolean[] backupFlagItems = new boolean[requiredFlags.length];

        for (int i = 0; i < requiredFlags.length; i++) {
            int requiredFlag = requiredFlags[i];
            // Bit test against the requested mask: with flags = 24 (8 | 16), 24 & 8 = 8, so flag 8
            // is on, while 24 & 32 = 0, so flag 32 is off.
            boolean enabled = 0 != (flags & requiredFlag);

            // OneNote backup is forced off regardless of the requested flags.
            if (requiredFlag == 128) {
                enabled = false;
                sessionFactory.info("Backup OneNote disabled by MS limitations");
            }

            // Every later peekCachedValue(n) in this class reads the value stored here, or the
            // value a later check writes over it.
            sessionFactory.putCachedValue(requiredFlag, enabled);
            backupFlagItems[i] = enabled;
        }

        sessionFactory.info("Determine the type of items to backup");
        // Refuses the run before any token is requested when no requested flag is on.
        if (!ArrayUtils.search(backupFlagItems, true)) {
            sessionFactory.info("At least one of the types must be selected");
            return false;
        }

        // Graph token from the client-credentials grant, with a null resource. The mail, calendar,
        // contact and OneNote scope checks all reuse it.
        String graphToken = ((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate()
                .authorizationToken(false, null, GrantType.CLIENT_CREDENTIALS);

        sessionFactory.info("Check email message permission");
        // Only when flag 8 is on and the check against the two mail scopes fails is mail turned
        // off and "mail" added to warnings; the run goes on with the other kinds.
        if (sessionFactory.<Boolean>peekCachedValue(8)
                && !((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate().hasPermissions(graphToken, "Mail.Read", "Mail.ReadWrite")) {
            sessionFactory.info("Canceled backup email messages...");
            sessionFactory.putCachedValue(8, false);
            warnings.add("mail");
        }

        // Activity details and counter handling take the mail flag only after its check is
        // settled, so a kind dropped above is reported as off.
        sessionFactory.addActivityDetails("mail", sessionFactory.<Boolean>peekCachedValue(8));
        SessionUtil.disableInfos(sessionFactory.<Boolean>peekCachedValue(8),
                sessionFactory.getDetailedMailFolders(),
                sessionFactory.getDetailedMessages(),
                sessionFactory.getDetailedMessageAttachments());

        // A second token is issued for the EWS resource, because the full_access_as_app check
        // below is made against that token rather than the Graph one.
        String psToken = ((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate()
                .authorizationToken(false, EwsUtil.getPsResource(), GrantType.CLIENT_CREDENTIALS);

        sessionFactory.info("Check EWS permission");
        boolean ewsNeededBase = sessionFactory.<Boolean>peekCachedValue(32)
                || sessionFactory.<Boolean>peekCachedValue(64)
                || sessionFactory.<Boolean>peekCachedValue(256)
                || sessionFactory.<Boolean>peekCachedValue(16384);

        boolean hasEwsFullAccess = ((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate().hasPermissions(psToken, "full_access_as_app");
        // Unlike the Graph checks, missing EWS access is not settled by turning a flag off: the
        // whole run is refused. For example, requesting flags 8 | 64 without full_access_as_app
        // returns false even though mail alone could have run.
        boolean ewsAccessMissing = ewsNeededBase && !hasEwsFullAccess;
        if (ewsAccessMissing) {
            sessionFactory.info("Not enough permission for backup info via EWS API");
            return false;
        }

        // Resolves the mailbox user through the child handler. The folder probes, the litigation
        // hold check and the OneNote probe all need its external id.
        UserRow userRow = getBackupItem(sessionFactory);

        // May turn flag 16384 off and record error371. The activity details and counters below
        // then read the settled value.
        accessibleFolder(sessionFactory, 16384, NotificationService.ID.error371, FolderType.PUBLIC_FOLDER, "PublicFolders", userRow, warningsIntoSession);
        sessionFactory.addActivityDetails("public folders", sessionFactory.<Boolean>peekCachedValue(16384));
        SessionUtil.disableInfos(sessionFactory.<Boolean>peekCachedValue(16384),
                sessionFactory.getDetailedPublicFolderFolders(),
                sessionFactory.getDetailedPublicFolderItems(),
                sessionFactory.getDetailedPublicFolderAttachments());

        // Same probe for flag 64. A disabled archive is recorded under error360.
        accessibleFolder(sessionFactory, 64, NotificationService.ID.error360, FolderType.IN_PLACE, "In-Place Archive", userRow, warningsIntoSession);
        sessionFactory.addActivityDetails("in-place archive", sessionFactory.<Boolean>peekCachedValue(64));
        SessionUtil.disableInfos(sessionFactory.<Boolean>peekCachedValue(64),
                sessionFactory.getDetailedInPlaceFolders(),
                sessionFactory.getDetailedInPlaceItems(),
                sessionFactory.getDetailedInPlaceAttachments());

        // Same probe for flag 256. A disabled hold is recorded under error366.
        accessibleFolder(sessionFactory, 256, NotificationService.ID.error366, FolderType.IN_PLACE_HOLD, "In-Place Hold", userRow, warningsIntoSession);
        sessionFactory.addActivityDetails("in-place hold", sessionFactory.<Boolean>peekCachedValue(256));
        SessionUtil.disableInfos(sessionFactory.<Boolean>peekCachedValue(256),
                sessionFactory.getDetailedInPlaceHoldFolders(),
                sessionFactory.getDetailedInPlaceHoldItems(),
                sessionFactory.getDetailedInPlaceHoldAttachments());

        // Runs the licence and DiscoveryHolds checks first, which may already turn flag 1024 off.
        // The full-access test below only applies when the flag survived them.
        checkLitigationHold(sessionFactory, userRow, warningsIntoSession);

        // If both this check and checkLitigationHold disable litigation hold, the second put under
        // error369 replaces the first with the same text.
        if (sessionFactory.<Boolean>peekCachedValue(1024)
                && !hasEwsFullAccess) {
            sessionFactory.info("Canceled backup Litigation Hold... (no EWS Full Access)");
            sessionFactory.putCachedValue(1024, false);
            warningsIntoSession.put(NotificationService.ID.error369, "Litigation Hold is disabled");
        }

        sessionFactory.addActivityDetails("litigation hold", sessionFactory.<Boolean>peekCachedValue(1024));
        SessionUtil.disableInfos(sessionFactory.<Boolean>peekCachedValue(1024),
                sessionFactory.getDetailedLitigationHoldFolders(),
                sessionFactory.getDetailedLitigationHoldItems(),
                sessionFactory.getDetailedLitigationHoldAttachments());

        sessionFactory.info("Check calendar event permission");
        // Same pattern as mail: the calendar scopes are checked with the Graph token, and a
        // failure turns flag 16 off and adds "calendar" to warnings.
        if (sessionFactory.<Boolean>peekCachedValue(16)
                && !((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate().hasPermissions(graphToken, "Calendars.Read", "Calendars.ReadWrite")) {
            sessionFactory.info("Canceled backup calendar events...");
            sessionFactory.putCachedValue(16, false);
            warnings.add("calendar");
        }

        sessionFactory.addActivityDetails("calendar", sessionFactory.<Boolean>peekCachedValue(16));
        SessionUtil.disableInfos(sessionFactory.<Boolean>peekCachedValue(16),
                sessionFactory.getDetailedCalendarFolders(),
                sessionFactory.getDetailedCalendars(),
                sessionFactory.getDetailedCalendarAttachments());

        sessionFactory.info("Check contact permission");
        if (sessionFactory.<Boolean>peekCachedValue(32)
                && !((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate().hasPermissions(graphToken, "Contacts.Read", "Contacts.ReadWrite")) {
            sessionFactory.info("Canceled backup contacts...");
            sessionFactory.putCachedValue(32, false);
            warnings.add("contact");
        }

        sessionFactory.addActivityDetails("contact", sessionFactory.<Boolean>peekCachedValue(32));
        SessionUtil.disableInfos(sessionFactory.<Boolean>peekCachedValue(32),
                sessionFactory.getDetailedContactFolders(),
                sessionFactory.getDetailedContacts(),
                sessionFactory.getDetailedContactAttachments());

        sessionFactory.info("Check one note permission");
        // A missing OneNote scope is reported straight under error396 instead of joining the
        // merged warnings text.
        if (sessionFactory.<Boolean>peekCachedValue(128) &&
                !((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate().hasPermissions(graphToken, "Notes.Read.All", "Notes.ReadWrite.All")) {
            warningsIntoSession.put(NotificationService.ID.error396, "Permissions are missing to back up OneNotes items");
            sessionFactory.putCachedValue(128, false);
        }

        // Probes the notebooks endpoint of this user and reads at most one element, so access
        // problems surface here rather than during the backup.
        if (sessionFactory.<Boolean>peekCachedValue(128)) {
            try {
                IteratorGate<OneNote> iterator = ((OutlookGateFactory) sessionFactory.getGateFactory()).getOneNoteGate().bind(Office365Util.createCriteriaV1(
                        String.join("/", "users", userRow.getExternalId(), "onenote", OutlookUtil.getOneNotePath(OneNoteType.NOTEBOOKS)), 1));
                if (iterator.hasNext()) {
                    iterator.next();
                }
            } catch (CommonException ex) {
                // A CommonException with code MS_GRAPH_INTERNAL_ERROR turns OneNote off without a
                // warning. Any other code records its message under error396, and the flag is
                // turned off in both cases.
                if (!Objects.equals(ex.getCode(), ExceptionCode.MS_GRAPH_INTERNAL_ERROR)) {
                    warningsIntoSession.put(NotificationService.ID.error396, ex.getMessage());
                }

                sessionFactory.putCachedValue(128, false);
            }
        }

        sessionFactory.addActivityDetails("one-note", sessionFactory.<Boolean>peekCachedValue(128));
        SessionUtil.disableInfos(sessionFactory.<Boolean>peekCachedValue(128),
                sessionFactory.getDetailedNotebooks(),
                sessionFactory.getDetailedSections(),
                sessionFactory.getDetailedPages(),
                sessionFactory.getDetailedResources());

        // Returns true at the first flag that is still on. Merged Graph warnings are published
        // only on this path.
        for (int requiredFlag : requiredFlags) {
            if (sessionFactory.<Boolean>peekCachedValue(requiredFlag)) {
                if (!warnings.isEmpty()) {
                    // Merges the entries in the set's iteration order. For example, {"mail",
                    // "calendar", "contact"} becomes "mail, calendar, contact".
                    String warning = String.join(", ", warnings);
                    // With a single entry there is no comma, lastIndexOf gives -1 and the text
                    // stays as it is.
                    int lastCommaIndex = warning.lastIndexOf(",");
                    if (lastCommaIndex > 0) {
                        // Replaces only the last ", " with " and ", skipping the comma and the
                        // space through the + 2. For example, "mail, calendar, contact" (last
                        // comma at 14) becomes "mail, calendar and contact".
                        warning = String.join(" and ", warning.substring(0, lastCommaIndex), warning.substring(lastCommaIndex + 2));
                    }

                    if (StringUtils.notEmpty(warning)) {
                        warningsIntoSession.put(NotificationService.ID.error316, warning);
                    }
                }

                // Publishes every collected warning before the run is accepted.
                escapeWarningsIntoSession(sessionFactory, warningsIntoSession);
                return true;
            }
        }

        if (warningsIntoSession.containsKey(NotificationService.ID.error369) && !ArrayUtils.search(backupFlagItems, true)) {
            escapeWarningsIntoSession(sessionFactory, warningsIntoSession);
            return true;
        }

        // Scans the settled flags once more to see whether any kind is still on.
        boolean anyEnabled = false;
        for (int requiredFlag : requiredFlags) {
            if (sessionFactory.<Boolean>peekCachedValue(requiredFlag)) {
                anyEnabled = true;
                break;
            }
        }

        // When every flag is off but the litigation hold warning error369 was recorded, the
        // warnings are still published and the run is accepted.
        if (!anyEnabled && warningsIntoSession.containsKey(NotificationService.ID.error369)) {
            escapeWarningsIntoSession(sessionFactory, warningsIntoSession);
            return true;
        }

        // Every other outcome ends here. Warnings collected in warningsIntoSession are not
        // published on this path.
        throw CommonException.newBuilder()
                .setMessage("No types for backup. " +
                        "Messages, Calendars, Contacts, OneNotes, In-Place Archive, In-Place Hold and Litigation Hold can be automatically disabled from backup if permissions are not enough.")
                .setId(PrimaryProtocolExtender.ErrorCode.NO_ITEMS_FOR_BACKUP.getCode())
                .build();
    }

    /**
     * Public and static so that other handlers can rerun the litigation hold check.
     * Boolean.TRUE.equals makes a missing cache entry count as off. The method turns flag 1024 off
     * on a missing licence, a missing DiscoveryHolds folder or a no-access error, and retries
     * transient EWS failures.
     */
    public static void checkLitigationHold(
            OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow, ConcurrentMap<NotificationService.ID,
            String> warningsIntoSession) {
        String name = "Litigation Hold";
        if (!Boolean.TRUE.equals(sessionFactory.<Boolean>peekCachedValue(1024))) {
            return;
        }

        // A missing licence is recorded under error355, separate from the error369 used for folder
        // access, and no EWS call is made.
        if (!checkUserLicenseToRead(sessionFactory, userRow)) {
            sessionFactory.info("{} is disabled! No license \"Exchange Online (Plan 2)\".", name);
            sessionFactory.info("Canceled backup {}...", name);
            sessionFactory.putCachedValue(1024, false);
            warningsIntoSession.put(NotificationService.ID.error355, String.format("%s is disabled", name));
            return;
        }

        // attempts counts failed EWS attempts. It also sets the timeout of the next attempt
        // through RestUtil.getTimeoutByAttempt.
        int attempts = 0;

        while (true) {
            sessionFactory.isAborted();
            // Each attempt opens a fresh ExchangeService, which try-with-resources closes on every
            // exit, including the early returns.
            try (ExchangeService service = EwsUtil.getEwsService(sessionFactory, userRow)) {
                service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));

                // One call lists up to 100 child folders of RecoverableItemsRoot, and only that
                // page is searched for DiscoveryHolds.
                FindFoldersResults results = service.findFolders(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.RecoverableItemsRoot), new FolderView(100));
                Folder discoveryHolds = null;
                for (Folder f : results.getFolders()) {
                    if ("DiscoveryHolds".equals(f.getDisplayName())) {
                        discoveryHolds = f;
                        break;
                    }
                }

                if (discoveryHolds != null) {
                    try {
                        // Loading the folder and asking for one item proves read access. On
                        // success the flag stays on and the method returns.
                        discoveryHolds.load(PropertySet.FirstClassProperties);
                        service.findItems(discoveryHolds.getId(), new ItemView(1));
                        sessionFactory.info("{} (DiscoveryHolds) detected and accessible", name);
                        return;
                    } catch (ServiceResponseException ex) {
                        // A no-access error code disables litigation hold under error369. Any
                        // other ServiceResponseException is rethrown to the outer catch and goes
                        // through the same retry rule as other failures.
                        if (EwsUtil.NO_ACCESS_TO_FOLDER_ERROR_CODES.contains(ex.getErrorCode())) {
                            sessionFactory.info("{} is disabled (no access)!", name);
                            sessionFactory.info("Canceled backup {}...", name);
                            sessionFactory.putCachedValue(1024, false);
                            warningsIntoSession.put(NotificationService.ID.error369, String.format("%s is disabled", name));
                            return;
                        }

                        throw ex;
                    }
                }

                // Reached when no child named DiscoveryHolds was found. It gives the same outcome
                // as a no-access error.
                sessionFactory.info("{} is disabled!", name);
                sessionFactory.info("Canceled backup {}...", name);
                sessionFactory.putCachedValue(1024, false);
                warningsIntoSession.put(NotificationService.ID.error369, String.format("%s is disabled", name));
                return;
            } catch (Exception ex) {
                // The last EWS failure is kept in the session cache under "EWS_EXCEPTION", and
                // each failure overwrites the one before.
                sessionFactory.putCachedValue("EWS_EXCEPTION", ex);
                // Checked before the retry decision, so a failure it recognises ends the loop at
                // once, whatever the attempt count.
                EwsUtil.throwIfEwsDisabled(ex);

                // The comparison uses the value before the increment: failures 1 through 21 see 0
                // to 20 and retry, and the 22nd failure sees 21 and throws. A non-repeatable error
                // throws on its first occurrence.
                if (attempts++ > 20 || !EwsUtil.isRepeatableError(ex)) {
                    throw CommonException.build(ex, "Failed to check if %s is enabled.", name);
                }

                sessionFactory.info("Retry attempt to check if {} is enabled. {}", name, attempts);
            }
        }
    }

    /**
     * Asks Graph for only the assignedLicenses of the user. A null user or a null licence list
     * counts as not licensed.
     */
    private static boolean checkUserLicenseToRead(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId()))
                .setParam("$select", "assignedLicenses");
        User user = ((OutlookGateFactory) sessionFactory.getGateFactory()).getUserGate().get(criteria);

        if (user == null || user.getAssignedLicenses() == null) {
            return false;
        }

        boolean licensedToRead = false;
        // Returns true as soon as any assigned SKU id equals one of the five fixed ids below;
        // duplicates or other licences change nothing.
        for (AssignedLicense assignedLicense : user.getAssignedLicenses()) {
            if (Objects.equals(assignedLicense.getSkuId(), "05e9a617-0261-4cee-bb44-138d3ef5d965")
                    || Objects.equals(assignedLicense.getSkuId(), "f30db892-07e9-47e9-837c-80727f46fd3d")
                    || Objects.equals(assignedLicense.getSkuId(), "19ec0d23-8335-4cbd-94ac-6050e30712fa")
                    || Objects.equals(assignedLicense.getSkuId(), "98b6e773-24d4-4c0d-a968-6e787a1f8204")
                    || Objects.equals(assignedLicense.getSkuId(), "4b590615-0888-425a-a965-b3bf7789848d")) {
                licensedToRead = true;
                break;
            }
        }

        return licensedToRead;
    }

    /**
     * Probes the well-known folder that EwsUtil maps to folderType. The method returns at once
     * when flag type is off, and otherwise either leaves the flag on, turns it off with a warning
     * under errorId, or throws.
     */
    private static void accessibleFolder(OutlookSessionFactory<?, ?> sessionFactory, int type,
                                         NotificationService.ID errorId, FolderType folderType,
                                         String name, UserRow userRow, ConcurrentMap<NotificationService.ID, String> warningsIntoSession) {
        if (!sessionFactory.<Boolean>peekCachedValue(type)) {
            return;
        }

        sessionFactory.info("Check {} is enabled", name);
        int attempts = 0;

        while (true) {
            // Called at the start of every attempt, including retries.
            sessionFactory.isAborted();
            try (ExchangeService service = EwsUtil.getEwsService(sessionFactory, userRow)) {
                service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));
                // FolderView(1, 0) asks for one folder from offset 0. Only a successful call
                // matters here, not the result.
                service.findFolders(FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(folderType)), new FolderView(1, 0));
                sessionFactory.info("{} is enabled!", name);
                return;
            } catch (Exception ex) {
                // The failure is stored in the cache before it is classified, so the cache holds
                // the last exception even when the method then throws.
                sessionFactory.putCachedValue("EWS_EXCEPTION", ex);
                sessionFactory.info("Failed check accessible folder, \"{}\"", ex.getMessage());
                // A no-access error code, or a message that EwsUtil reads as an unlicensed
                // mailbox, is treated as a disabled folder rather than a failure. That is why this
                // check comes before throwIfEwsDisabled and the retry rule.
                if (ex instanceof ServiceResponseException
                        && (
                        EwsUtil.NO_ACCESS_TO_FOLDER_ERROR_CODES.contains(((ServiceResponseException) ex).getErrorCode())
                                || EwsUtil.isMailboxWithoutLicense(ex.getMessage()))
                ) {
                    sessionFactory.info("{} is disabled!", name);
                    sessionFactory.info("Canceled backup {}...", name);
                    sessionFactory.putCachedValue(type, false);
                    warningsIntoSession.put(errorId, String.format("%s is disabled", name));
                    return;
                }

                // May end the loop by throwing before the attempt count is looked at.
                EwsUtil.throwIfEwsDisabled(ex);

                // Same retry budget as checkLitigationHold: the 22nd consecutive failure throws,
                // and a non-repeatable error throws at once.
                if (attempts++ > 20 || !EwsUtil.isRepeatableError(ex)) {
                    throw CommonException.build(ex, "Failed to check if %s is enabled.", name);
                }

                sessionFactory.info("Retry attempt to check if {} is enabled. {}", name, attempts);
            }
        }
    }

    /**
     * Publishes each collected warning as an online session warning. The order follows
     * ConcurrentHashMap iteration, which is not defined.
     */
    public static void escapeWarningsIntoSession(OutlookSessionFactory<?, ?> sessionFactory,
                                                 ConcurrentMap<NotificationService.ID, String> warningsIntoSession) {
        for (Map.Entry<NotificationService.ID, String> entry : warningsIntoSession.entrySet()) {
            sessionFactory.addWarning(entry.getKey(), entry.getValue()).setOnline(true);
        }
    }

    @Override
    protected UserRow getBackupItem(OutlookSessionFactory<?, ?> sessionFactory) {
        // Takes the mailbox id at index 0 from the request and resolves it to a UserRow through
        // the child handler.
        String userGuid = ProtobufUtil.getSourceOffice365Mailbox(sessionFactory, 0);
        return handleChild(new ObtainUserHandler<>(userGuid));
    }

    @Override
    protected String getBackupName(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        // The backup is named after the display name of the user.
        return userRow.getDisplayName();
    }

    @Override
    protected String getPointName(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        // The point name is the external id of the user rather than the display name.
        return userRow.getExternalId();
    }

    @Override
    protected Long getBackupSize(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        // The size comes from calcBackupSize. The discovered counts logged below are read after it
        // returns, so they reflect that calculation.
        Long totalSize = calcBackupSize(userRow);

        // Only kinds whose flag is still on after hasPermissions are logged.
        if (sessionFactory.<Boolean>peekCachedValue(8)) {
            sessionFactory.info("Discovered {} message folders.", sessionFactory.getDetailedMailFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} messages.", sessionFactory.getDetailedMessages().getDiscoveredCount().get());
        }

        if (sessionFactory.<Boolean>peekCachedValue(32)) {
            sessionFactory.info("Discovered {} contact folders.", sessionFactory.getDetailedContactFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} contacts.", sessionFactory.getDetailedContacts().getDiscoveredCount().get());
        }

        if (sessionFactory.<Boolean>peekCachedValue(16)) {
            sessionFactory.info("Discovered {} calendar folders.", sessionFactory.getDetailedCalendarFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} calendars.", sessionFactory.getDetailedCalendars().getDiscoveredCount().get());
        }

        if (sessionFactory.<Boolean>peekCachedValue(128)) {
            sessionFactory.info("Discovered {} notebooks.", sessionFactory.getDetailedNotebooks().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} sections.", sessionFactory.getDetailedSections().getDiscoveredCount().get());
        }

        if (sessionFactory.<Boolean>peekCachedValue(64)) {
            sessionFactory.info("Discovered {} In-Place archive folders.", sessionFactory.getDetailedInPlaceFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} In-Place archive items.", sessionFactory.getDetailedInPlaceItems().getDiscoveredCount().get());
        }

        if (sessionFactory.<Boolean>peekCachedValue(256)){
            sessionFactory.info("Discovered {} In-Place hold folders.", sessionFactory.getDetailedInPlaceHoldFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} In-Place hold items.", sessionFactory.getDetailedInPlaceHoldItems().getDiscoveredCount().get());
        }

        if (sessionFactory.<Boolean>peekCachedValue(16384)) {
            sessionFactory.info("Discovered {} PublicFolders folders.", sessionFactory.getDetailedPublicFolderFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} PublicFolders items.", sessionFactory.getDetailedPublicFolderItems().getDiscoveredCount().get());
        }

        if (sessionFactory.<Boolean>peekCachedValue(1024)) {
            sessionFactory.info("Discovered {} Litigation hold folders.", sessionFactory.getDetailedLitigationHoldFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} Litigation hold items.", sessionFactory.getDetailedLitigationHoldItems().getDiscoveredCount().get());
        }

        return totalSize;
    }

    /**
     * Sets the CBT stuck key to FALSE only for the duration of CalculateItemsHandler. The finally
     * block removes it even when the child throws, so the key never outlives the size calculation.
     */
    private Long calcBackupSize(UserRow userRow) {
        try {
            ((OutlookSessionFactory) getSessionFactory()).putCachedValue(SessionUtil.getCbtStuckKey(), Boolean.FALSE);
            return handleChild(new CalculateItemsHandler(userRow));
        } finally {
            ((OutlookSessionFactory) getSessionFactory()).pullCachedValue(SessionUtil.getCbtStuckKey());
        }
    }

    /**
     * Builds an ObjectRow holding only the point's object id. ConvertRepoV1ToV2 receives that row,
     * while the other conversions take just the id and the user.
     */
    @Override
    protected void backupItems(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, UserRow userRow) {
        ObjectRow objectRow = new ObjectRow();
        objectRow.setId(pointRow.getObjectId());

        // Bring data from earlier repository formats up to date before backing up.
        handleChild(new ConvertToImmutableId(objectRow.getId(), userRow));
        handleChild(new ConvertEventToImmutableId(objectRow.getId(), userRow));
        handleChild(new ConvertRepoV1ToV2<>(objectRow));
        handleChild(new ConvertMessageChecksumWithoutSize(objectRow.getId()));

        // Runs only after all four conversion handlers have returned.
        backup(userRow, pointRow);
    }

    private void backup(UserRow userRow, PointRow pointRow) {
        // applyEwsApi lists the kinds that must go through EWS ("messages", "contacts", "events").
        // useDeltaApi follows the request's CBT setting.
        List<String> applyEwsApi = SessionUtil.applyEwsApi(getSessionFactory());
        boolean useDeltaApi = ProtobufUtil.isCbtEnabled(getSessionFactory());

        // The user record is backed up first, whatever the flags.
        handleChild(new UserBackupHandler<>(pointRow, userRow));

        if (((OutlookSessionFactory) getSessionFactory()).<Boolean>peekCachedValue(8)) {
            // For each kind the folder handler runs before the item handler. Item routing takes
            // EWS first, then delta, then the standard handler.
            handleChild(new FolderBackupHandler(pointRow, FolderType.MAIL));

            if (applyEwsApi.contains("messages")) {
                handleChild(new EwsItemBackupHandler(pointRow, FolderType.MAIL, EwsIdType.REST));
            } else if (useDeltaApi) {
                handleChild(new MessageDeltaBackupHandler(pointRow));
            } else {
                handleChild(new MessageBackupHandler(pointRow, FolderType.MAIL));
            }
        } else {
            // When mail is off, the earlier points' mail root folders are marked deleted in this
            // point.
            cleanupRootFolders(pointRow, FolderType.MAIL);
        }

        if (((OutlookSessionFactory) getSessionFactory()).<Boolean>peekCachedValue(32)) {
            handleChild(new FolderBackupHandler(pointRow, FolderType.CONTACT));

            if (applyEwsApi.contains("contacts")) {
                handleChild(new EwsItemBackupHandler(pointRow, FolderType.CONTACT, EwsIdType.REST));
            } else if (useDeltaApi) {
                handleChild(new ContactDeltaBackupHandler(pointRow));
            } else {
                handleChild(new ContactBackupHandler(pointRow, FolderType.CONTACT));
            }
        } else {
            cleanupRootFolders(pointRow, FolderType.CONTACT);
        }

        if (((OutlookSessionFactory) getSessionFactory()).<Boolean>peekCachedValue(16)) {
            handleChild(new FolderBackupHandler(pointRow, FolderType.CALENDAR));

            if (applyEwsApi.contains("events")) {
                handleChild(new EwsItemBackupHandler(pointRow, FolderType.CALENDAR, EwsIdType.REST));
            } else if (useDeltaApi) {
                handleChild(new CalendarDeltaBackupHandler(pointRow));
            } else {
                handleChild(new CalendarBackupHandler(pointRow, FolderType.CALENDAR));
            }
        } else {
            cleanupRootFolders(pointRow, FolderType.CALENDAR);
        }

        // In-place archive, in-place hold, public folders and litigation hold always use the EWS
        // item handler, with no delta or REST alternative.
        if (((OutlookSessionFactory) getSessionFactory()).<Boolean>peekCachedValue(64)) {
            handleChild(new FolderBackupHandler(pointRow, FolderType.IN_PLACE));
            handleChild(new EwsItemBackupHandler(pointRow, FolderType.IN_PLACE));
        } else {
            cleanupRootFolders(pointRow, FolderType.IN_PLACE);
        }

        if (((OutlookSessionFactory) getSessionFactory()).<Boolean>peekCachedValue(256)) {
            handleChild(new FolderBackupHandler(pointRow, FolderType.IN_PLACE_HOLD));
            handleChild(new EwsItemBackupHandler(pointRow, FolderType.IN_PLACE_HOLD));
        } else {
            cleanupRootFolders(pointRow, FolderType.IN_PLACE_HOLD);
        }

        if (((OutlookSessionFactory) getSessionFactory()).<Boolean>peekCachedValue(16384)) {
            handleChild(new FolderBackupHandler(pointRow, FolderType.PUBLIC_FOLDER));
            handleChild(new EwsItemBackupHandler(pointRow, FolderType.PUBLIC_FOLDER));
        } else {
            cleanupRootFolders(pointRow, FolderType.PUBLIC_FOLDER);
        }

        if (((OutlookSessionFactory) getSessionFactory()).<Boolean>peekCachedValue(1024)) {
            handleChild(new FolderBackupHandler(pointRow, FolderType.LITIGATION_HOLD));
            handleChild(new EwsItemBackupHandler(pointRow, FolderType.LITIGATION_HOLD));
        } else {
            cleanupRootFolders(pointRow, FolderType.LITIGATION_HOLD);
        }


        // OneNote has no cleanup branch, so turning it off leaves earlier OneNote data unmarked in
        // this point.
        if (((OutlookSessionFactory) getSessionFactory()).<Boolean>peekCachedValue(128)) {
            handleChild(new BackupOneNoteHandler<>(pointRow, "users", 13, 0, 10,
                    ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getUserDao()));
        }
    }

    /**
     * Marks, in the given point, every root folder of one type from the earlier points as deleted.
     * It queries folder ids with column 6 null, column 7 in the point id list and a matching type,
     * grouped on column 3, then loads those rows by id.
     */
    private void cleanupRootFolders(PointRow pointRow, FolderType folderType) {
        // The point id list comes from getAllParentIds of the current point and also feeds the
        // column 7 filter below.
        List<String> pointIds = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory())
                .getPointDao().getAllParentIds(pointRow.getId());

        // With no point ids there is nothing to mark.
        if (pointIds.isEmpty()) {
            return;
        }

        FolderRow folderFilter = new FolderRow();
        folderFilter.setColumnValue(6, Row.NULL_VALUE);
        // Column 7 is filtered against the whole point id list, so the first query can return
        // folder ids from any of those points.
        folderFilter.setColumnValue(7, pointIds);
        folderFilter.setType(folderType);

        List<String> folderIds = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory())
                .getSystemDao().queryList(RowUtils.createSelect(folderFilter, DaoCriteria.newBuilder()
                                .setMaxColumns(RowUtils.buildColumns(FolderRow.class, 0))
                                .setFilterColumns(RowUtils.buildColumns(
                                        FolderRow.class, 7, 6, 4))
                                .setGroupColumns(RowUtils.buildColumns(FolderRow.class, 3))
                                .setOrderColumns(RowUtils.buildColumns(FolderRow.class))
                                .build()),
                        RowUtils.mapSqlParameters(folderFilter), String.class);

        // Keeps folderIds non-empty before it becomes the id filter of the second query.
        if (folderIds.isEmpty()) {
            folderIds.add("fake_root_folder_id");
        }

        // Reuses the same filter row: from here on only column 0 is filtered, through the
        // DaoCriteria below.
        folderFilter.setColumnValue(0, folderIds);

        List<FolderRow> folderRows = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory())
                .getFolderDao().getRows(folderFilter, DaoCriteria.newBuilder()
                        .setFilterColumns(RowUtils.buildColumns(FolderRow.class, 0))
                        .build());
        // Rows already in DELETE status are skipped, so a folder's deletion is not written again.
        folderRows.removeIf(n -> Objects.equals(Status.DELETE, n.getStatus()));

        for (FolderRow folderRow : folderRows) {
            // Each copy gets a new id and the current point id before it is saved with DELETE
            // status.
            folderRow.generateId(getSessionFactory());
            folderRow.setPointId(pointRow.getId());
            folderRow.setStatus(Status.DELETE);
        }

        ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory())
                .getFolderDao().save(folderRows);
    }

    /**
     * Logs the detailed counters only for kinds that are still on. OneNote also logs pages and
     * resources, and each other kind logs folders, items and attachments.
     */
    @Override
    protected void logBackupDetails(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        if (sessionFactory.<Boolean>peekCachedValue(8)) {
            logDetails("Message folders", sessionFactory.getDetailedMailFolders());
            logDetails("Message items", sessionFactory.getDetailedMessages());
            logDetails("Message attachments", sessionFactory.getDetailedMessageAttachments());
        }

        if (sessionFactory.<Boolean>peekCachedValue(32)) {
            logDetails("Contact folders", sessionFactory.getDetailedContactFolders());
            logDetails("Contact items", sessionFactory.getDetailedContacts());
            logDetails("Contact attachments", sessionFactory.getDetailedContactAttachments());
        }

        if (sessionFactory.<Boolean>peekCachedValue(16)) {
            logDetails("Calendar folders", sessionFactory.getDetailedCalendarFolders());
            logDetails("Calendar items", sessionFactory.getDetailedCalendars());
            logDetails("Calendar attachments", sessionFactory.getDetailedCalendarAttachments());
        }

        if (sessionFactory.<Boolean>peekCachedValue(128)) {
            logDetails("Notebooks", sessionFactory.getDetailedNotebooks());
            logDetails("Sections", sessionFactory.getDetailedSections());
            logDetails("Pages", sessionFactory.getDetailedPages());
            logDetails("Resources", sessionFactory.getDetailedResources());
        }

        if (sessionFactory.<Boolean>peekCachedValue(64)) {
            logDetails("In-Place archive folders", sessionFactory.getDetailedInPlaceFolders());
            logDetails("In-Place archive items", sessionFactory.getDetailedInPlaceItems());
            logDetails("In-Place archive attachments", sessionFactory.getDetailedInPlaceAttachments());
        }

        if (sessionFactory.<Boolean>peekCachedValue(256)) {
            logDetails("In-Place hold folders", sessionFactory.getDetailedInPlaceHoldFolders());
            logDetails("In-Place hold items", sessionFactory.getDetailedInPlaceHoldItems());
            logDetails("In-Place hold attachments", sessionFactory.getDetailedInPlaceHoldAttachments());
        }

        if (sessionFactory.<Boolean>peekCachedValue(16384)) {
            logDetails("PublicFolder folders", sessionFactory.getDetailedPublicFolderFolders());
            logDetails("PublicFolder items", sessionFactory.getDetailedPublicFolderItems());
            logDetails("PublicFolder attachments", sessionFactory.getDetailedPublicFolderAttachments());
        }

        if (sessionFactory.<Boolean>peekCachedValue(1024)) {
            logDetails("Litigation hold folders", sessionFactory.getDetailedLitigationHoldFolders());
            logDetails("Litigation hold items", sessionFactory.getDetailedLitigationHoldItems());
            logDetails("Litigation hold attachments", sessionFactory.getDetailedLitigationHoldAttachments());
        }
    }

    /**
     * Stores two point attributes: ITEM_COUNT with what this run saved, and ITEM_COUNT_FULL with
     * what getAllItemsCount finds across the points listed by getAllParentIds.
     */
    protected void createPointAttributes(PointRow pointRow) {
        long savedItemsCount = getSavedItemsCount();

        PointAttributeRow itemsAttribute = RepositoryUtil
                .createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.ITEM_COUNT, savedItemsCount);

        ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory())
                .getPointAttributeDao()
                .save(itemsAttribute);

        // Computed after the first attribute is saved. It reads the repository rather than the
        // session counters.
        long existedItemsCount = getAllItemsCount(pointRow);

        PointAttributeRow itemsFullAttribute = RepositoryUtil
                .createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.ITEM_COUNT_FULL, existedItemsCount);

        ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory())
                .getPointAttributeDao()
                .save(itemsFullAttribute);
    }

    /**
     * Sums the saved counts of all 25 detailed counters whatever the flags, so a disabled kind
     * adds whatever its counter holds. For synthetic runs, acquireItemsCount is called on every
     * counter before any value is read.
     */
    private long getSavedItemsCount() {
        if (BackupUtil.isSyntheticType(getSessionFactory())) {
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedMailFolders());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedMessages());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedMessageAttachments());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedContactFolders());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedContacts());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedContactAttachments());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedCalendarFolders());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedCalendars());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedCalendarAttachments());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedNotebooks());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedSections());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedPages());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedResources());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedLitigationHoldFolders());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedLitigationHoldItems());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedLitigationHoldAttachments());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedPublicFolderFolders());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedPublicFolderItems());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedPublicFolderAttachments());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceFolders());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceItems());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceAttachments());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceHoldFolders());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceHoldItems());
            SessionUtil.acquireItemsCount(((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceHoldAttachments());
        }

        // Plain sum. For example, 3 mail folders, 120 messages and 15 attachments, with everything
        // else at 0, gives 138.
        long count = 0;
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedMailFolders().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedMessages().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedMessageAttachments().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedContactFolders().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedContacts().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedContactAttachments().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedCalendarFolders().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedCalendars().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedCalendarAttachments().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedNotebooks().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedSections().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedPages().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedResources().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedLitigationHoldFolders().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedLitigationHoldItems().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedLitigationHoldAttachments().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedPublicFolderFolders().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedPublicFolderItems().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedPublicFolderAttachments().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceFolders().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceItems().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceAttachments().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceHoldFolders().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceHoldItems().getSavedCount().get();
        count += ((OutlookSessionFactory) getSessionFactory()).getDetailedInPlaceHoldAttachments().getSavedCount().get();
        return count;
    }

    /**
     * Adds folders counted per user with non-DELETE status to messages, message attachments,
     * events, event attachments and contacts counted once over all point ids. OneNote, archive,
     * hold and public folder items are not counted here.
     */
    private long getAllItemsCount(PointRow pointRow) {

        List<String> allPointIds = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory())
                .getPointDao().getAllParentIds(pointRow.getId());
        long count = 0;

        // Loads the user rows under the point, and only those whose status is not DELETE
        // contribute folders.
        List<UserRow> userRows = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getUserDao().getRecursiveFull(pointRow, Dao.EMPTY_CRITERIA);
        for (UserRow userRow : userRows) {
            if (Objects.equals(Status.DELETE, userRow.getStatus())) {
                continue;
            }

            FolderRow folderFilter = new FolderRow();
            // Column 9 gets a Condition built from Status.DELETE, and column 7 the point id list,
            // together with the user id set below.
            folderFilter.setColumnValue(9, Condition.create(Status.DELETE));
            folderFilter.setColumnValue(7, allPointIds);
            folderFilter.setUserId(userRow.getId());
            long countAllAliveFolders = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory())
                    .getDaoFactory()).getFolderDao().getRecursiveCount(folderFilter);
            count += countAllAliveFolders;
        }

        MessageRow messageFilter = new MessageRow();
        // Messages are filtered once for all users, on column 22 with the DELETE condition and
        // column 20 with the point ids.
        messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
        messageFilter.setColumnValue(20, allPointIds);
        long countAllAliveMessages = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getMessageDao().getRecursiveCount(messageFilter);
        count += countAllAliveMessages;

        // Message attachments are counted by point ids alone, with no status filter.
        long countMessageAttachments = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getMailAttachmentDao().getRecursiveCount(allPointIds);
        count += countMessageAttachments;

        CalendarRow calendarFilter = new CalendarRow();
        // Events use column 20 for the status condition and column 8 for the point ids.
        calendarFilter.setColumnValue(20, Condition.create(Status.DELETE));
        calendarFilter.setColumnValue(8, allPointIds);
        long countAllAliveEvents = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getCalendarDao().getRecursiveCount(calendarFilter);
        count += countAllAliveEvents;

        long countEventAttachments = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getCalendarAttachmentDao().getRecursiveCount(allPointIds);
        count += countEventAttachments;

        ContactRow contactFilter = new ContactRow();
        // Contacts use column 15 for the status condition and column 8 for the point ids. No
        // contact attachment count is added.
        contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(8, allPointIds);
        long countAllAliveContacts = ((OutlookDaoFactory) ((OutlookSessionFactory) getSessionFactory()).getDaoFactory()).getContactDao().getRecursiveCount(contactFilter);
        count += countAllAliveContacts;

        return count;
    }
}
