/*
 * Backs up one Office 365 user's mailbox through the Microsoft Graph API, plugged into the generic
 * backup flow of AbstractBackupHandler. hasPermissions runs first: it reads the requested
 * item-type flags, stores one Boolean per flag in the session cache, and turns flags off when
 * Graph permissions, licenses or folders are missing, collecting warnings as it goes. backupItems
 * later reads those same cached flags to decide which child handlers to run. Each type not backed
 * up is added to a cleanup list, and CommonBackupHandler then clears its root folders.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.AssignedLicense;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.outlook.handler.DeleteBackupV2Handler;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.office365.outlook.handler.backup.CommonBackupHandler;
import com.company.office365.outlook.handler.backup.UserBackupHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.util.ArrayUtils;
import com.company.product.util.StringUtils;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MGBackupHandler extends AbstractBackupHandler<Void, OutlookSessionFactory<?, ?>, UserRow> {

  /**
   * Root folder types that are cleaned up after every backup. Contact groups and public folders
   * are never backed up here, so they start in the list, and backupItems appends each type whose
   * flag is off.
   */
  private final List<FolderType> folderTypesToCleanup = new ArrayList<FolderType>() {{
    add(FolderType.CONTACT_GROUP);
    add(FolderType.PUBLIC_FOLDER);
  }};

  public MGBackupHandler() {
    super(new DeleteBackupV2Handler<>());
  }

  /**
   * Returns true when at least one item type stays enabled after every check. Returns false when
   * no type was requested or a delegated permission is missing. Throws NO_ITEMS_FOR_BACKUP when
   * every requested type ended up disabled. Every flag in requiredFlags is cached by the first
   * loop, so the later unboxing casts on peekCachedValue do not meet a missing key.
   */
  @Override
  protected boolean hasPermissions(OutlookSessionFactory<?, ?> sessionFactory) {

    Set<String> warnings = new HashSet<>();
    // Maps each notification ID to a set of details. These are only pushed to the session by
    // escapeWarningsIntoSession, once, just before the method returns or throws. The sets drop
    // duplicate details.
    ConcurrentMap<NotificationService.ID, Set<String>> warningsIntoSession = new ConcurrentHashMap<>();

    final int[] requiredFlags = {
      8,
      16,
      32,
      128,
      64,
      256,
      16384,
      1024
    };

    // Each required flag is one bit of the request flags, tested with a bitwise AND. For example,
    // with flags = 24, the flags 8 and 16 are enabled and all the others are not.
    int flags = ProtobufUtil.getRequestFlags(sessionFactory);
    boolean[] backupFlagItems = new boolean[requiredFlags.length];
    for (int i = 0; i < requiredFlags.length; i++) {
      int requiredFlag = requiredFlags[i];
      boolean enabled = 0 != (flags & requiredFlag);
      // This type is forced off whatever the request says, and only a log line records it.
      if (requiredFlag == 128) {
        enabled = false;
        sessionFactory.info("Backup OneNote disabled by MS limitations");
      }
      // If the user asked for this type, an error431 "Public Folders" warning is recorded. It is
      // then forced off in every case, so the public-folder handlers in the later part of this
      // method only see false.
      if (requiredFlag == 16384) {
        if (enabled) {
          warningsIntoSession.computeIfAbsent(NotificationService.ID.error431, k -> ConcurrentHashMap.newKeySet()).add("Public Folders");
        }
        enabled = false;
        sessionFactory.info("Backup Public folders disabled by MS limitations");
      }
      sessionFactory.putCachedValue(requiredFlag, enabled);
      backupFlagItems[i] = enabled;
    }

    sessionFactory.info("Determine the type of items to backup");
    // Stops early, without warnings or an exception, when the request enabled no type at all,
    // including when the only requested types were the two forced off above.
    if (!ArrayUtils.search(backupFlagItems, true)) {
      sessionFactory.info("At least one of the types must be selected");
      return false;
    }

    sessionFactory.info("Check mailbox permission");
    // Checks the delegated OAuth2 permissions through getSessionFactory(). If any of the three is
    // absent, the whole backup is refused rather than single types being disabled.
    OAuth2Gate<TokenInfo> oAuth2Gate = ((OutlookGateFactory) getSessionFactory().getGateFactory()).getOAuth2Gate();
    boolean existPermissions = oAuth2Gate.hasPermission("Mail.ReadWrite")
      && oAuth2Gate.hasPermission("Calendars.ReadWrite")
      && oAuth2Gate.hasPermission("Contacts.ReadWrite");
    if (!existPermissions) {
      return false;
    }

    // Gets an application token with the client-credentials grant. The per-type checks below test
    // that token's permissions, separately from the delegated check above.
    String graphToken = ((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate().authorizationToken(false, null, GrantType.CLIENT_CREDENTIALS);
    sessionFactory.info("Check email message permission");
    // Only a type that is still enabled is checked. On a missing permission the type is disabled
    // and named in warnings, which later become one combined error316 message.
    if ((Boolean) sessionFactory.peekCachedValue(8) && !((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate().hasPermissions(graphToken, "Mail.ReadWrite")) {
      sessionFactory.info("Canceled backup email messages...");
      sessionFactory.putCachedValue(8, Boolean.FALSE);
      warnings.add("mail");
    }
    getSessionFactory().addActivityDetails("mail", sessionFactory.peekCachedValue(8));
    // Passes the final mail flag to SessionUtil.disableInfos along with the detailed mail folder,
    // message and attachment infos. The same pattern repeats below for each type.
    SessionUtil.disableInfos((Boolean) sessionFactory.peekCachedValue(8),
      getSessionFactory().getDetailedMailFolders(),
      getSessionFactory().getDetailedMessages(),
      getSessionFactory().getDetailedMessageAttachments()
    );

    sessionFactory.info("Check calendar event permission");
    if ((Boolean) sessionFactory.peekCachedValue(16) && !((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate().hasPermissions(graphToken, "Calendars.ReadWrite")) {
      sessionFactory.info("Canceled backup calendar events...");
      sessionFactory.putCachedValue(16, Boolean.FALSE);
      warnings.add("calendar");
    }
    getSessionFactory().addActivityDetails("calendar", sessionFactory.peekCachedValue(16));
    SessionUtil.disableInfos((Boolean) sessionFactory.peekCachedValue(16),
      getSessionFactory().getDetailedCalendarFolders(),
      getSessionFactory().getDetailedCalendars(),
      getSessionFactory().getDetailedCalendarAttachments()
    );

    sessionFactory.info("Check contact permission");
    if ((Boolean) sessionFactory.peekCachedValue(32) && !((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate().hasPermissions(graphToken, "Contacts.ReadWrite")) {
      sessionFactory.info("Canceled backup contacts...");
      sessionFactory.putCachedValue(32, Boolean.FALSE);
      warnings.add("contact");
    }
    getSessionFactory().addActivityDetails("contact", sessionFactory.peekCachedValue(32));
    SessionUtil.disableInfos((Boolean) sessionFactory.peekCachedValue(32),
      getSessionFactory().getDetailedContactFolders(),
      getSessionFactory().getDetailedContacts(),
      getSessionFactory().getDetailedContactAttachments()
    );

    UserRow userRow = getBackupItem(sessionFactory);
    // Litigation hold needs a matching license as well as an existing root folder. With errorId
    // null, a folder failure disables the type without a session warning, but a license failure
    // still adds error355.
    checkSpecificFolder(sessionFactory, userRow, warningsIntoSession, 1024, FolderType.LITIGATION_HOLD, null, null);
    getSessionFactory().addActivityDetails("litigation hold", sessionFactory.peekCachedValue(1024));
    SessionUtil.disableInfos((Boolean) sessionFactory.peekCachedValue(1024),
      getSessionFactory().getDetailedLitigationHoldFolders(),
      getSessionFactory().getDetailedLitigationHoldItems(),
      getSessionFactory().getDetailedLitigationHoldAttachments()
    );

    // In-Place Archive goes through the same license and folder checks. If its folder is not
    // accessible, error431 "In-Place Archive" is added.
    checkSpecificFolder(sessionFactory, userRow, warningsIntoSession, 64, FolderType.IN_PLACE, NotificationService.ID.error431, "In-Place Archive");
    getSessionFactory().addActivityDetails("In-Place archive", sessionFactory.peekCachedValue(64));
    SessionUtil.disableInfos((Boolean) sessionFactory.peekCachedValue(64),
      getSessionFactory().getDetailedInPlaceFolders(),
      getSessionFactory().getDetailedInPlaceItems(),
      getSessionFactory().getDetailedInPlaceAttachments()
    );

    // In-Place Hold skips the license check and goes straight to the folder probe. That probe runs
    // even when the flag was not requested, and it can only switch the flag off, never on.
    checkAccessibilitySpecificFolder(sessionFactory, userRow, warningsIntoSession, 256, FolderType.IN_PLACE_HOLD, null, null);
    getSessionFactory().addActivityDetails("In-Place hold", sessionFactory.peekCachedValue(256));
    SessionUtil.disableInfos((Boolean) sessionFactory.peekCachedValue(256),
      getSessionFactory().getDetailedInPlaceHoldFolders(),
      getSessionFactory().getDetailedInPlaceHoldItems(),
      getSessionFactory().getDetailedInPlaceHoldAttachments()
    );

    getSessionFactory().addActivityDetails("public folders", sessionFactory.peekCachedValue(16384));
    SessionUtil.disableInfos((Boolean) sessionFactory.peekCachedValue(16384),
      getSessionFactory().getDetailedPublicFolderFolders(),
      getSessionFactory().getDetailedPublicFolderItems(),
      getSessionFactory().getDetailedPublicFolderAttachments()
    );

    // Returns at the first flag still enabled. The cancelled-type warning is built only on this
    // path. For warnings {mail, contact, calendar} in HashSet order, the join gives "mail,
    // contact, calendar". The last comma is at the index before " calendar", so the result becomes
    // "mail, contact and calendar". A single entry has no comma, so lastIndexOf is -1 and it stays
    // unchanged.
    for (int requiredFlag : requiredFlags) {
      if ((Boolean) sessionFactory.peekCachedValue(requiredFlag)) {
        if (!warnings.isEmpty()) {
          String warning = String.join(", ", warnings);
          int lastCommaIndex = warning.lastIndexOf(",");
          if (lastCommaIndex > 0) {
            warning = String.join(" and ", warning.substring(0, lastCommaIndex), warning.substring(lastCommaIndex + 2));
          }
          if (StringUtils.notEmpty(warning)) {
            warningsIntoSession.computeIfAbsent(NotificationService.ID.error316, k -> ConcurrentHashMap.newKeySet()).add(warning);
          }
        }
        escapeWarningsIntoSession(sessionFactory, warningsIntoSession);
        return true;
      }
    }
    // Reached only when every flag is false after the checks. Warnings gathered so far are still
    // pushed before the exception, so the user sees why each type was dropped.
    escapeWarningsIntoSession(sessionFactory, warningsIntoSession);
    throw CommonException
      .newBuilder()
      .setMessage("No types for backup. Messages, Calendars, Contacts, OneNotes, In-Place Archive, In-Place Hold and Litigation Hold can be automatically disabled from backup if permissions are not enough.")
      .setId(PrimaryProtocolExtender.ErrorCode.NO_ITEMS_FOR_BACKUP.getCode())
      .build();
  }

  /**
   * Does nothing unless the folder flag is cached as exactly Boolean.TRUE. A missing license
   * disables the flag and always adds an error355 warning, whatever errorId is. Only a licensed
   * user goes on to the folder accessibility check.
   */
  public static void checkSpecificFolder(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow, ConcurrentMap<NotificationService.ID, Set<String>> warningsIntoSession, Object folderFlag, FolderType folderType, NotificationService.ID errorId, String containerName) {
    if (!Boolean.TRUE.equals(sessionFactory.peekCachedValue(folderFlag))) {
      return;
    }
    if (!checkUserLicenseToRead(sessionFactory, userRow)) {
      sessionFactory.info("{} is disabled! No license \"Exchange Online (Plan 2)\".", folderType.name());
      sessionFactory.info("Canceled backup {}...", folderType.name());
      sessionFactory.putCachedValue(folderFlag, Boolean.FALSE);
      warningsIntoSession.computeIfAbsent(NotificationService.ID.error355, k -> ConcurrentHashMap.newKeySet()).add(String.format("%s is disabled", folderType.name()));
      return;
    }
    checkAccessibilitySpecificFolder(sessionFactory, userRow, warningsIntoSession, folderFlag, folderType, errorId, containerName);
  }

  /**
   * Disables the flag when the probe finds no root folder of the type or the Graph call fails with
   * CommonException. A warning is added under errorId with containerName only when errorId is not
   * null.
   */
  public static void checkAccessibilitySpecificFolder(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow, ConcurrentMap<NotificationService.ID, Set<String>> warningsIntoSession, Object folderFlag, FolderType folderType, NotificationService.ID errorId, String containerName) {
    if (!checkIsSpecificMailFolderAccessible(sessionFactory, userRow, folderType)) {
      sessionFactory.info("{} is disabled (ArchiveRecoverableItemsRoot folder not found)!", folderType.name());
      sessionFactory.info("Canceled backup {}...", folderType.name());
      sessionFactory.putCachedValue(folderFlag, Boolean.FALSE);
      if (errorId != null) {
        warningsIntoSession.computeIfAbsent(errorId, k -> ConcurrentHashMap.newKeySet()).add(containerName);
      }
    }
  }

  /**
   * Returns <i>true</i>, if the user's root folders of the given type can be read
   * and at least one of them exists.
   *
   * @param userRow user representation
   * @return <i>true</i>, if the user's root folders of the given type are available
   */
  private static boolean checkIsSpecificMailFolderAccessible(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow, FolderType folderType) {
    // Only CommonException is caught and treated as "not accessible". Any other runtime exception
    // from getRootFolders propagates to the caller.
    try {
      List<Folder> folders = OutlookUtil.getRootFolders(sessionFactory, userRow.getExternalId(), folderType);
      if (folders.isEmpty()) {
        return false;
      }
      sessionFactory.info("{} detected and accessible", folderType);
      return true;
    } catch (CommonException ex) {
      sessionFactory.info("{} not accessible for \"{}\": {}", folderType, userRow.getPrincipalName(), ex.getMessage());
      return false;
    }
  }

  private static boolean checkUserLicenseToRead(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
    // Requests only the assignedLicenses property of users/{externalId} to keep the Graph response
    // small.
    GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId())).setParam("$select", "assignedLicenses");
    User user = ((OutlookGateFactory) sessionFactory.getGateFactory()).getUserGate().get(criteria);
    // A missing user or a null license list counts as unlicensed, not as an error.
    if (user == null || user.getAssignedLicenses() == null) {
      return false;
    }
    boolean licensedToRead = false;
    // Scans the licenses and stops at the first SKU id that matches one of the fixed ids. An empty
    // list gives false.
    for (AssignedLicense assignedLicense : user.getAssignedLicenses()) {
      if (Objects.equals(assignedLicense.getSkuId(), "05e9a617-0261-4cee-bb44-138d3ef5d965")
        || Objects.equals(assignedLicense.getSkuId(), "f30db892-07e9-47e9-837c-80727f46fd3d")
        || Objects.equals(assignedLicense.getSkuId(), "19ec0d23-8335-4cbd-94ac-6050e30712fa")
        || Objects.equals(assignedLicense.getSkuId(), "98b6e773-24d4-4c0d-a968-6e787a1f8204")
        || Objects.equals(assignedLicense.getSkuId(), "4b590615-0888-425a-a965-b3bf7789848d")
      ) {
        licensedToRead = true;
        break;
      }
    }
    return licensedToRead;
  }

  /**
   * Turns each collected detail into its own session warning under its notification ID and marks
   * it online. An ID with three details yields three warnings.
   */
  public static void escapeWarningsIntoSession(OutlookSessionFactory<?, ?> sessionFactory, ConcurrentMap<NotificationService.ID, Set<String>> warningsIntoSession) {
    for (Map.Entry<NotificationService.ID, Set<String>> entry : warningsIntoSession.entrySet()) {
      for (String detail : entry.getValue()) {
        sessionFactory.addWarning(entry.getKey(), detail).setOnline(true);
      }
    }
  }

  @Override
  protected UserRow getBackupItem(OutlookSessionFactory<?, ?> sessionFactory) {
    // Only the first source mailbox in the request, index 0, is backed up. The ObtainUserHandler
    // child resolves its id to a UserRow.
    String userGuid = ProtobufUtil.getSourceOffice365Mailbox(sessionFactory, 0);
    return handleChild(new ObtainUserHandler<>(userGuid));
  }

  @Override
  protected String getBackupName(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
    return userRow.getDisplayName();
  }

  @Override
  protected String getPointName(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
    // The backup point is named by the user's external id, not the display name, so renaming the
    // user does not change the point name.
    return userRow.getExternalId();
  }

  @Override
  protected Long getBackupSize(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
    Long totalSize = calcBackupSize(userRow);
    CommonBackupHandler.logSizeInfo(getSessionFactory());
    return totalSize;
  }

  /**
   * Sets the session's CBT-stuck key to FALSE while MGCalculateItemsHandler counts the items. The
   * finally block removes the key again even when the calculation throws, so it does not leak into
   * later steps.
   */
  private Long calcBackupSize(UserRow userRow) {
    try {
      getSessionFactory().putCachedValue(SessionUtil.getCbtStuckKey(), Boolean.FALSE);
      return handleChild(new MGCalculateItemsHandler(userRow));
    } finally {
      getSessionFactory().pullCachedValue(SessionUtil.getCbtStuckKey());
    }
  }

  @Override
  protected void backupItems(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, UserRow userRow) {
    // User data is backed up first and every time, whatever the type flags are. The per-type
    // blocks below each run the folder handler before the item handler of the same type.
    handleChild(new UserBackupHandler<>(pointRow, userRow));

    if ((Boolean) getSessionFactory().peekCachedValue(8)) {
      handleChild(new MGFolderBackupHandler(pointRow, FolderType.MAIL));
      handleChild(new MGMessageBackupHandler(pointRow, FolderType.MAIL));
    } else {
      // A disabled or unrequested type is queued for cleanup instead of being backed up. Its root
      // folders are then cleared in the point by cleanupRootFolders.
      folderTypesToCleanup.add(FolderType.MAIL);
    }

    if ((Boolean) getSessionFactory().peekCachedValue(32)) {
      handleChild(new MGFolderBackupHandler(pointRow, FolderType.CONTACT));
      // Contacts and calendars use their own item handlers. Mail and the archive and hold types
      // all share MGMessageBackupHandler, which takes the folder type as a parameter.
      handleChild(new MGContactBackupHandler(pointRow));
    } else {
      folderTypesToCleanup.add(FolderType.CONTACT);
    }

    if ((Boolean) getSessionFactory().peekCachedValue(16)) {
      handleChild(new MGFolderBackupHandler(pointRow, FolderType.CALENDAR));
      handleChild(new MGCalendarBackupHandler(pointRow));
    } else {
      folderTypesToCleanup.add(FolderType.CALENDAR);
    }

    if ((Boolean) getSessionFactory().peekCachedValue(64)) {
      handleChild(new MGFolderBackupHandler(pointRow, FolderType.IN_PLACE));
      handleChild(new MGMessageBackupHandler(pointRow, FolderType.IN_PLACE));
    } else {
      folderTypesToCleanup.add(FolderType.IN_PLACE);
    }

    if ((Boolean) getSessionFactory().peekCachedValue(256)) {
      handleChild(new MGFolderBackupHandler(pointRow, FolderType.IN_PLACE_HOLD));
      handleChild(new MGMessageBackupHandler(pointRow, FolderType.IN_PLACE_HOLD));
    } else {
      folderTypesToCleanup.add(FolderType.IN_PLACE_HOLD);
    }

    if ((Boolean) getSessionFactory().peekCachedValue(1024)) {
      handleChild(new MGFolderBackupHandler(pointRow, FolderType.LITIGATION_HOLD));
      handleChild(new MGMessageBackupHandler(pointRow, FolderType.LITIGATION_HOLD));
    } else {
      folderTypesToCleanup.add(FolderType.LITIGATION_HOLD);
    }

    // if folder not selected for backup then do cleanup
    CommonBackupHandler.cleanupRootFolders(getSessionFactory(), pointRow, folderTypesToCleanup);
  }

  @Override
  protected void logBackupDetails(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
    CommonBackupHandler.logBackupDetails(sessionFactory);
  }

  /**
   * Saves a BACKUP_INFO string attribute marking the point as made through "MS_GRAPH_API" through
   * the Outlook point attribute DAO. It then adds the common Outlook point attributes.
   */
  protected void createPointAttributes(PointRow pointRow) {
    PointAttributeRow pointDetailsAttributeRow = RepositoryUtil
      .createStringPointAttribute(getSessionFactory(), pointRow, AttributeCode.BACKUP_INFO, "MS_GRAPH_API");
    ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getPointAttributeDao().save(pointDetailsAttributeRow);
    CommonBackupHandler.createPointAttributes(getSessionFactory(), pointRow);
  }
}
