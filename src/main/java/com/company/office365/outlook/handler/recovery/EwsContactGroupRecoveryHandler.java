/*
 * Restores one backed-up Outlook contact group, kept as a FolderRow, into a destination contacts
 * folder through EWS, together with its description and members. restoreData first looks for an
 * existing destination group. It tries the original item ID when restoring into the original
 * parent folder, then an exact display-name search. An existing group gets its body resynced; a
 * missing one is created with the backup description. Members come from the contact DAO and are
 * written only when lastItem is set, either straight into a new group or merged into an existing
 * one by restoreContactGroupMembers. Each EWS round opens its own ExchangeService and retries
 * repeatable errors, with timeouts and sleeps chosen by attempt number.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RestUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ContactGroupSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.GroupMember;
import microsoft.exchange.webservices.data.property.complex.GroupMemberCollection;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

/**
 * Handler for one contact group restore, split by lastItem. With lastItem false, doHandle restores
 * synchronously and writes no members. With lastItem true, doHandle returns null and asyncEnabled
 * reports true, so the restore, including members, runs when executeConcurrentProcess calls
 * restoreData.
 */
public class EwsContactGroupRecoveryHandler extends AbstractHandler<ContactGroup, OutlookSessionFactory<?, ?>>
    implements ConcurrentHandler {

  /**
   * Mailbox whose well-known Contacts folder receives the group when saving directly into
   * targetParentFolder fails.
   */
  private final String targetMailbox;
  private final UserRow userRow;
  /**
   * Restore point IDs used to filter the contact query, so only contacts of these points become
   * members.
   */
  private final List<String> allPointIds;
  private final Folder targetParentFolder;
  /**
   * Backup row of the original parent folder; its external ID decides whether lookup by the
   * original item ID is attempted.
   */
  private final FolderRow sourceParentFolderRow;
  /**
   * Backup row of the group itself: its ID is the folder ID its member contacts are stored under,
   * and its display name and description are restored.
   */
  private final FolderRow sourceContactGroup;
  private final boolean lastItem;

  public EwsContactGroupRecoveryHandler(
      String targetMailbox,
      UserRow userRow,
      List<String> allPointIds,
      Folder targetParentFolder,
      FolderRow sourceParentFolderRow,
      FolderRow sourceContactGroup,
      boolean lastItem) {
    this.targetMailbox = targetMailbox;
    this.userRow = userRow;
    this.allPointIds = allPointIds;
    this.targetParentFolder = targetParentFolder;
    this.sourceParentFolderRow = sourceParentFolderRow;
    this.sourceContactGroup = sourceContactGroup;
    this.lastItem = lastItem;
  }

  @Override
  public ContactGroup doHandle() {
    // In lastItem mode the work is left to executeConcurrentProcess, so nothing is restored or
    // returned here.
    if (lastItem) {
      return null;
    }
    return restoreData();
  }

  /**
   * Runs the same restore as doHandle; within this class it is the only path on which restoreData
   * runs with lastItem true and therefore restores members.
   */
  public void executeConcurrentProcess() {
    restoreData();
  }

  public boolean asyncEnabled() {
    return lastItem;
  }

  /**
   * Merges backed-up contacts into an existing destination group according to the configured
   * overwrite behaviour. It binds a fresh copy of the group on each attempt, so retries start from
   * the server state. Changes to existing members are saved first; then the group is rebound, new
   * members are appended, and a second update saves them. Example with OVERWRITE and rows A (same
   * name), B (new name), C (absent): A adds 1 to the processed count at once, B is replaced in
   * place, C is queued; each update then adds 1.
   */
  public static void restoreContactGroupMembers(
      OutlookSessionFactory<?, ?> sessionFactory,
      UserRow userRow,
      FolderRow sourceContactGroup,
      ContactGroup targetContactGroup,
      List<ContactRow> contactRows) {
    sessionFactory.info("Run recovery for {} contact group members", contactRows.size());
    // An empty row list returns before any EWS connection is opened.
    if (contactRows.isEmpty()) {
      return;
    }

    OverwriteBehaviour overwriteBehaviour = OverwriteBehaviour.valueOf(
        ProtobufUtil.getRecoveryOverwriteBehavior(sessionFactory));
    int attempts = 0;
    while (true) {
      sessionFactory.isAborted();
      try (ExchangeService service = EwsUtil.getEwsService(sessionFactory, userRow)) {
        service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));
        EwsUtil.addHeaderToken(sessionFactory, service);
        ContactGroup contactGroup = (ContactGroup) service.bindToItem(
            targetContactGroup.getId(), PropertySet.getFirstClassProperties());
        int contactGroupUpdatedCount = 0;
        List<GroupMember> newMembers = new ArrayList<>();
        // Identity-based set: GroupMember objects are tracked by reference, so each destination
        // member is claimed by at most one backup row even when several members share an address
        // and name.
        Set<GroupMember> matchedMembers = Collections.newSetFromMap(new IdentityHashMap<>());
        GroupMemberCollection members = contactGroup.getMembers();
        for (ContactRow contactRow : contactRows) {
          Optional<GroupMember> groupMember = findGroupMember(
              members, contactRow, overwriteBehaviour, matchedMembers);
          if (groupMember.isPresent()) {
            sessionFactory.info(
                "Destination contact group member with email {} exists!",
                contactRow.getEmailAddress());
            switch (overwriteBehaviour) {
              // SKIP leaves the existing member untouched and changes no counter.
              case SKIP -> sessionFactory.info("Skip {}!", contactRow.getEmailAddress());
              case RENAME -> {
                String newDisplayName = Office365Util.rename(contactRow.getDisplayName());
                sessionFactory.info(
                    "Rename contact group member \"{}\" => \"{}\"!",
                    contactRow.getDisplayName(),
                    newDisplayName);
                // RENAME keeps the existing member and queues a second member with the same
                // address under a renamed display name.
                newMembers.add(new GroupMember(newDisplayName, contactRow.getEmailAddress()));
              }
              case OVERWRITE -> {
                sessionFactory.info(
                    "Overwrite contact group member with email {}!",
                    groupMember.get().getAddressInformation().getAddress());
                // Claiming the member before the name check keeps a later row with the same
                // address from matching it again.
                matchedMembers.add(groupMember.get());
                if (Objects.equals(
                    contactRow.getDisplayName(),
                    groupMember.get().getAddressInformation().getName())) {
                  sessionFactory.info(
                      "Contact group member with email {} has the same display name {}, skip update, increase number!",
                      contactRow.getEmailAddress(),
                      contactRow.getDisplayName());
                  // An identical member counts as processed without any write.
                  sessionFactory.getDetailedContacts().getProcessedCount().incrementAndGet();
                  continue;
                }
                sessionFactory.info(
                    "Update contact group member with email {} display name from {} to {}!",
                    contactRow.getEmailAddress(),
                    groupMember.get().getAddressInformation().getName(),
                    contactRow.getDisplayName());
                // The member is replaced rather than edited: the old entry is removed, and a new
                // one built from the backup row is added and claimed.
                members.remove(groupMember.get());
                GroupMember groupMemberUpd =
                    new GroupMember(
                        contactRow.getDisplayName(), contactRow.getEmailAddress());
                members.add(groupMemberUpd);
                matchedMembers.add(groupMemberUpd);
                contactGroupUpdatedCount++;
              }
            }
          } else {
            sessionFactory.info(
                "Destination contact group member {} NOT exists!", contactRow.getEmailAddress());
            GroupMember member = new GroupMember(contactRow.getDisplayName(), contactRow.getEmailAddress());
            newMembers.add(member);
          }
        }
        if (contactGroupUpdatedCount > 0) {
          // AlwaysOverwrite makes this update win over changes made on the server since the bind.
          contactGroup.update(ConflictResolutionMode.AlwaysOverwrite);
          sessionFactory.getDetailedContacts().getProcessedCount().addAndGet(contactGroupUpdatedCount);
          // Rebinding after the first update gives a member collection that reflects the saved
          // state before new members are appended.
          contactGroup = (ContactGroup) service.bindToItem(contactGroup.getId(), PropertySet.getFirstClassProperties());
        }
        if (!newMembers.isEmpty()) {
          // Members are read again because contactGroup may now be the rebound instance.
          members = contactGroup.getMembers();
          for (GroupMember groupMember : newMembers) {
            members.add(groupMember);
          }
          contactGroup.update(ConflictResolutionMode.AlwaysOverwrite);
          sessionFactory.getDetailedContacts().getProcessedCount().addAndGet(newMembers.size());
        }
        if (contactGroupUpdatedCount == 0 && newMembers.isEmpty()) {
          sessionFactory.info("No contact group members were added or updated, skip saving!");
        }
        break;
      } catch (Exception ex) {
        sessionFactory.putCachedValue("EWS_EXCEPTION", ex);
        // attempts is compared before it is incremented, so the values 0 through 20 allow a retry.
        // That gives up to 21 retries; the 22nd failure, or any non-repeatable error, throws.
        if (attempts++ <= 20 && EwsUtil.isRepeatableError(ex)) {
          ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
          sessionFactory.info("Retry attempt to discover destination folder {}", attempts);
        } else {
          throw CommonException.build(
              ex,
              "Failed to create contact group member \"%s\"",
              sourceContactGroup.getDisplayName());
        }
      }
    }
  }

  /**
   * Finds the destination member a backup row maps to, matching on email address. With OVERWRITE,
   * unclaimed members are searched first for one with the same address and display name, then for
   * any with the same address. Example: members (a@x,"Ann") and (a@x,"A") with rows (a@x,"A") then
   * (a@x,"Ann"): each row claims its exact twin, so neither is rewritten. Without the exact pass,
   * the first row could claim "Ann" and rename it.
   */
  private static Optional<GroupMember> findGroupMember(
      GroupMemberCollection members,
      ContactRow contactRow,
      OverwriteBehaviour overwriteBehaviour,
      Set<GroupMember> matchedMembers) {
    if (overwriteBehaviour == OverwriteBehaviour.OVERWRITE) {
      Optional<GroupMember> exactMember = members.getItems().stream()
          .filter(member -> !matchedMembers.contains(member))
          .filter(
              member ->
                  Objects.equals(
                      member.getAddressInformation().getAddress(), contactRow.getEmailAddress()))
          .filter(
              member ->
                  Objects.equals(
                      member.getAddressInformation().getName(), contactRow.getDisplayName()))
          .findAny();
      if (exactMember.isPresent()) {
        return exactMember;
      }
    }
    // In SKIP and RENAME modes matchedMembers is not consulted, so several rows may map to the
    // same member.
    return members.getItems().stream()
        .filter(
            member -> overwriteBehaviour != OverwriteBehaviour.OVERWRITE
                || !matchedMembers.contains(member))
        .filter(
            member ->
                Objects.equals(
                    member.getAddressInformation().getAddress(), contactRow.getEmailAddress()))
        .findAny();
  }

  /**
   * Finds or creates the destination group and returns it. An existing group is kept, its body
   * synced and, in lastItem mode, its members merged. A new group gets its name, description and,
   * in lastItem mode, all members before the first save.
   */
  private ContactGroup restoreData() {
    getSessionFactory().log("Recovery ContactGroup (folder): {}", sourceContactGroup);
    int attempts = 0;
    // Cleared after the first failure that is not retried, which selects the Contacts-root save
    // and move for later rounds.
    boolean useDirectSaveToTargetFolder = true;
    while (true) {
      getSessionFactory().isAborted();
      try (ExchangeService service = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
        service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));
        EwsUtil.addHeaderToken(getSessionFactory(), service);
        // The path is used only for the log line below.
        String folderPath = getFolderPath(targetParentFolder, sourceContactGroup);
        getSessionFactory().info("Item path: \"{}\"", folderPath);
        // Lookup order: original item ID first, then an exact display-name search in the target
        // folder.
        ContactGroup contactGroup = tryToGetOriginalItem(service, sourceContactGroup);
        if (Objects.isNull(contactGroup)) {
          contactGroup = tryToGetItemByName(service, sourceContactGroup);
        }
        if (Objects.nonNull(contactGroup)) {
          getSessionFactory().info(
              "Destination ContactGroup \"{}\"(ID:{}) exist in parent folderID: \"{}\"",
              sourceContactGroup.getDisplayName(),
              contactGroup.getId().getUniqueId(),
              targetParentFolder.getId().getUniqueId());
          contactGroup = restoreContactGroupDescriptionIfNeeded(service, contactGroup, sourceContactGroup);
          if (lastItem) {
            restoreContactGroupMembers(
                getSessionFactory(), userRow, sourceContactGroup, contactGroup,
                getContactRows(sourceContactGroup));
          }
          // Reusing an existing group does not increment the contact-folder counter here; only a
          // description change does.
          return contactGroup;
        }
        ContactGroup contactGroupRestoreItem = new ContactGroup(service);
        contactGroupRestoreItem.setDisplayName(sourceContactGroup.getDisplayName());
        if (lastItem) {
          // Members are put on the unsaved item so the single save writes them together with the
          // group.
          fillContactGroupWithData(contactGroupRestoreItem, sourceContactGroup);
        }
        String description = sourceContactGroup.getDescription();
        // A null description yields a Text body with null content, since isHtml returns false for
        // null.
        contactGroupRestoreItem.setBody(
            new MessageBody(isHtml(description) ? BodyType.HTML : BodyType.Text, description));
        if (useDirectSaveToTargetFolder) {
          contactGroupRestoreItem.save(targetParentFolder.getId());
          getSessionFactory().info(
              "Successfully created ContactGroup \"{}\"(ID:{}) in parent folderID: \"{}\"",
              sourceContactGroup.getDisplayName(),
              contactGroupRestoreItem.getId().getUniqueId(),
              targetParentFolder.getId().getUniqueId());
        } else {
          // Fallback: save into the mailbox's Contacts root, then move to the target folder
          FolderId contactsRootFolder = EwsUtil.getFolderIdLinkedToMailbox(
              targetMailbox, WellKnownFolderName.Contacts);
          contactGroupRestoreItem.save(contactsRootFolder);
          getSessionFactory().info(
              "Successfully created ContactGroup \"{}\"(ID:{}) in 'root' folderID: \"{}\"",
              sourceContactGroup.getDisplayName(),
              contactGroupRestoreItem.getId().getUniqueId(),
              contactsRootFolder);
          getSessionFactory().info("Move to \"{}\"", targetParentFolder.getId().getUniqueId());
          try {
            // move may return null; the saved instance is kept in that case.
            Item item = contactGroupRestoreItem.move(targetParentFolder.getId());
            if (Objects.nonNull(item)) {
              contactGroupRestoreItem = (ContactGroup) item;
            }
          } catch (Exception ex) {
            getSessionFactory().warn(
                "Failed to move contact group to \"{}\": {}",
                targetParentFolder.getId().getUniqueId(),
                ex.getMessage());
            // A failed move is not retried: the group stays in the Contacts root and is still
            // counted and returned.
            CommonException.ignore(ex);
          }
        }
        getSessionFactory().getDetailedContactFolders().getProcessedCount().incrementAndGet();
        return contactGroupRestoreItem;
      } catch (Exception ex) {
        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
        // Both save modes share the attempt counter. Because attempts is incremented even for a
        // non-repeatable error, the fallback starts with the count already used.
        if (attempts++ <= 20 && EwsUtil.isRepeatableError(ex)) {
          ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
          getSessionFactory().info(
              "Retry attempt to recover contact group \"{}\". Attempt {}, error: {}",
              sourceContactGroup.getDisplayName(),
              attempts,
              ex.getMessage());
        } else if (useDirectSaveToTargetFolder) {
          // Reached for a non-repeatable error, or once retries run out, while still in
          // direct-save mode; the loop then repeats using the fallback.
          getSessionFactory().info("Failed direct save contact group, \"{}\"", ex.getMessage());
          useDirectSaveToTargetFolder = false;
        } else {
          throw CommonException.build(
              ex, "Failed to create contact group \"%s\"", sourceContactGroup.getDisplayName());
        }
      }
    }
  }

  /**
   * Adds one member per backup contact of the given row. The parameter shadows the field of the
   * same name, and the caller passes the group row, not its parent.
   */
  private void fillContactGroupWithData(ContactGroup contactGroupRestoreItem, FolderRow sourceParentFolderRow) throws Exception {
    List<ContactRow> contactRows = getContactRows(sourceParentFolderRow);
    GroupMemberCollection members = contactGroupRestoreItem.getMembers();
    for (ContactRow contactRow : contactRows) {
      GroupMember member = new GroupMember(contactRow.getDisplayName(), contactRow.getEmailAddress());
      members.add(member);
    }
  }

  private List<ContactRow> getContactRows(FolderRow sourceParentFolderRow) {
    ContactRow contactFilter = new ContactRow();
    // Contacts belonging to a group are looked up with the group row's ID as their folder ID.
    contactFilter.setFolderId(sourceParentFolderRow.getId());
    // Column 15 gets a condition built from Status.DELETE and column 8 gets the restore point IDs;
    // getRecursive receives an empty criteria builder.
    contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
    contactFilter.setColumnValue(8, allPointIds);
    return ((OutlookDaoFactory) getSessionFactory().getDaoFactory())
        .getContactDao()
        .getRecursive(contactFilter, DaoCriteria.newBuilder());
  }

  /**
   * Returns the group under its original ID only when restoring into the same parent folder, the
   * item still sits in that folder, and its display name matches ignoring case; otherwise it
   * returns null.
   */
  private ContactGroup tryToGetOriginalItem(ExchangeService service, FolderRow folderRow) {
    if (!EwsUtil.convertToEwsFormat(sourceParentFolderRow.getExternalId()).equals(targetParentFolder.getId().getUniqueId())) {
      return null;
    }
    try {
      ContactGroup group = ContactGroup.bind(service, EwsUtil.convertToEwsId(folderRow.getExternalId()));
      if (!Objects.nonNull(group)
          || !group.getParentFolderId().getUniqueId().equals(targetParentFolder.getId().getUniqueId())
          || !group.getDisplayName().equalsIgnoreCase(folderRow.getDisplayName())) {
        return null;
      }
      return group;
    } catch (Exception ex) {
      // Bind errors are logged and turned into null so the name search runs next.
      getSessionFactory().warn("Cannot bind original ContactGroup \"{}\"", folderRow.getDisplayName());
      CommonException.ignore(ex);
      return null;
    }
  }

  /**
   * Looks in the target folder for an item whose display name exactly equals the group name. The
   * view returns at most one item, so if that item is not a ContactGroup, null is returned without
   * checking further matches.
   */
  private ContactGroup tryToGetItemByName(ExchangeService service, FolderRow folderRow) {
    try {
      SearchFilter searchFilter = new SearchFilter.IsEqualTo(
          ContactGroupSchema.DisplayName, folderRow.getDisplayName());
      FindItemsResults<Item> results =
          service.findItems(targetParentFolder.getId(), searchFilter, new ItemView(1));
      if (!Objects.nonNull(results) || results.getItems().isEmpty()) {
        return null;
      }
      Item item = results.getItems().get(0);
      if (!(item instanceof ContactGroup)) {
        return null;
      }
      return (ContactGroup) item;
    } catch (Exception ex) {
      getSessionFactory().warn("Cannot bind by name ContactGroup \"{}\"", folderRow.getDisplayName());
      CommonException.ignore(ex);
      return null;
    }
  }

  /**
   * Builds "parent/name" for logging; "root" stands in for the parent when there is no parent
   * folder or its display name is not available locally.
   */
  private static String getFolderPath(Folder parentFolder, FolderRow folderRow) {
    String parentFolderName;
    if (parentFolder != null) {
      try {
        parentFolderName = parentFolder.getDisplayName();
      } catch (ServiceLocalException e) {
        parentFolderName = "root";
      }
    } else {
      parentFolderName = "root";
    }
    return String.join("/", parentFolderName, folderRow.getDisplayName());
  }

  /**
   * True when the text contains a tag-like run: a '<', one or more characters other than '>', then
   * '>'; (?s) lets the match span lines. "a<b>c" is true; "x < y", "<>" and null are false.
   */
  private static boolean isHtml(String text) {
    if (text == null) {
      return false;
    }
    return text.matches("(?s).*<[^>]+>.*");
  }

  /**
   * Makes the destination body equal to the backup description, treating a null description as
   * empty. The group is loaded with Body added to its first-class properties before the
   * comparison. On a difference it updates, counts one processed contact folder and rebinds. Any
   * failure in that step is swallowed, and the passed-in instance is returned carrying the local
   * body change.
   */
  private ContactGroup restoreContactGroupDescriptionIfNeeded(
      ExchangeService service,
      ContactGroup contactGroup,
      FolderRow sourceContactGroup) throws Exception {
    String backupDescription = sourceContactGroup.getDescription();
    if (backupDescription == null) {
      backupDescription = "";
    }
    PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties);
    propertySet.add(ItemSchema.Body);
    contactGroup.load(propertySet);
    String current = "";
    if (contactGroup.getBody() != null) {
      current = contactGroup.getBody().toString();
    }
    if (!Objects.equals(current, backupDescription)) {
      try {
        contactGroup.setBody(new MessageBody(isHtml(backupDescription) ? BodyType.HTML : BodyType.Text, backupDescription));
        contactGroup.update(ConflictResolutionMode.AlwaysOverwrite);
        getSessionFactory().info("Restored contact group \"{}\" description from backup", sourceContactGroup.getDisplayName());
        getSessionFactory().getDetailedContactFolders().getProcessedCount().incrementAndGet();
        contactGroup = (ContactGroup) service.bindToItem(
            contactGroup.getId(),
            PropertySet.getFirstClassProperties());
      } catch (Exception ignore) {
        CommonException.ignore(ignore);
      }
    }
    return contactGroup;
  }
}
