/*
 * Restores backed-up Outlook contacts from a recovery point into a target mailbox folder through
 * Microsoft Graph, with one concurrent handler per contact. The static restoreAllContacts pages
 * through the contact rows of a source folder filtered by Status.DELETE and point ids, optionally
 * prepares their blobs, and queues a handler for each. executeConcurrentProcess then loads the
 * recovery point, runs restoreData and deletes the prepared blobs. restoreData looks for an
 * existing copy in the target folder, applies the overwrite behaviour, rebuilds the contact from
 * its stored blob and creates it, then restores oversized personal notes and the photo with
 * separate requests.
 */
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Address;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Phone;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.MessageProcessHelper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.controller.data.ExtendedInfo;

import java.io.File;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.springframework.http.HttpMethod;

public class MGContactRecoveryHandler extends VoidHandler<OutlookSessionFactory<?, ?>> implements ConcurrentHandler {

    /**
     * Graph phone type strings kept from the stored phones list; processContactPhones drops
     * entries with any other type, or none, before it merges in the legacy home, business and
     * mobile numbers.
     */
    private static final List<String> ALLOWED_PHONE_TYPES = List.of(
        "home",
        "business",
        "mobile",
        "assistant",
        "homeFax",
        "businessFax",
        "otherFax",
        "pager",
        "radio");

    private final String targetMailboxId;
    /**
     * Source folder of the backup; its type gates the direct id lookup, and it supplies the
     * location and source object in warnings.
     */
    private final FolderRow sourceParentFolderRow;
    /**
     * Destination folder; its id builds every request path and is the folder an existing contact
     * must be in to count as a match.
     */
    private final Folder targetParentFolder;
    private final ContactRow contactRow;

    /**
     * Loaded in executeConcurrentProcess and needed by prepareContactItem and the photo file
     * lookup, so restoreData must not run before it is set.
     */
    private PointRow pointRow;
    /**
     * Set by checkBehavior for RENAME; prepareContactItem then leaves out the original external id
     * property, so a later property lookup does not match the renamed copy.
     */
    private boolean renamed = false;

    public MGContactRecoveryHandler(String targetMailboxId,
                                    FolderRow sourceParentFolderRow, Folder targetParentFolder,
                                    ContactRow contactRow) {
        super();
        this.targetMailboxId = targetMailboxId;
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.targetParentFolder = targetParentFolder;
        this.contactRow = contactRow;
    }

    @Override
    public void executeConcurrentProcess() {
        PointRow pointFilter = new PointRow();
        pointFilter.setId(contactRow.getPointId());
        this.pointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
        // A missing recovery point aborts the handler with an exception before any Graph request
        // is made.
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", contactRow.getPointId());
        }
        restoreData();
        // The contact and photo blobs are deleted only after restoreData returns normally; an
        // exception from it skips both deletions.
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(contactRow),
            BlobPrefix.OFFICE365_CONTACT);
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(contactRow),
            BlobPrefix.OFFICE365_CONTACT_PHOTO);
    }

    /**
     * Only builds and queues handlers; each contact is restored later, when its queued handler
     * runs executeConcurrentProcess.
     */
    public static void restoreAllContacts(OutlookSessionFactory<?, ?> sessionFactory,
                                          String targetMailboxId, PointRow pointRow, List<String> allPointIds,
                                          FolderRow sourceParentFolderRow,
                                          Folder targetFolder, BlockingQueue<ConcurrentHandler> queue,
                                          boolean specificLegacyRecovery) {
        final ContactRow contactFilter = new ContactRow();
        contactFilter.setFolderId(sourceParentFolderRow.getId());
        // status and point id columns
        contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(8, allPointIds);
        // Pages hold 500 rows, and the offset grows by the limit after each fetch. For example,
        // 1200 matching rows are read as 500, 500 and 200; a fourth fetch returns nothing, which
        // ends the loop with count 1200.
        DaoCriteria.Builder builder = DaoCriteria.newBuilder()
            .setOffset(0)
            .setLimit(500);
        int count = 0;
        List<ContactRow> contactRows;
        do {
            contactRows = sessionFactory.getDaoFactory().getContactDao().getRecursive(contactFilter, builder);
            builder.setOffset(builder.getOffset().longValue() + builder.getLimit().longValue());
            // The legacy root folder is resolved on the first non-empty page and reused for every
            // later page, because targetFolder is no longer null after that.
            if (targetFolder == null && specificLegacyRecovery && !contactRows.isEmpty()) {
                targetFolder = OutlookUtil.getOrCreateLegacyRootFolder(sessionFactory, targetMailboxId,
                    MessageProcessHelper.getDetailedInfoItems(sessionFactory, sourceParentFolderRow.getType()),
                    "contactFolders",
                    OutlookUtil.getSpecificLegacyFolder(
                        (String) sessionFactory.peekCachedValue("SOURCE_MAILBOX_NAME_CACHE_KEY"),
                        sourceParentFolderRow));
            }
            // For stream repositories the contact and photo blobs of the whole page are prepared
            // before the handlers that read them are queued; each handler deletes its own
            // afterwards.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                RepositoryUtil.prepareBlobsForRows(sessionFactory, contactRows, pointRow, BlobPrefix.OFFICE365_CONTACT);
                RepositoryUtil.prepareBlobsForRows(sessionFactory, contactRows, pointRow,
                    BlobPrefix.OFFICE365_CONTACT_PHOTO);
            }
            for (ContactRow contactRow : contactRows) {
                MGContactRecoveryHandler handler = new MGContactRecoveryHandler(targetMailboxId,
                    sourceParentFolderRow, targetFolder, contactRow);
                Handler.handle(handler, sessionFactory);
                QueueUtils.offer(handler, queue);
            }
            count += contactRows.size();
        } while (!contactRows.isEmpty());
        sessionFactory.info("Run recovery for {} contacts", count);
    }

    private void restoreData() {
        getSessionFactory().info("Original item: id=\"{}\", display name=\"{}\"",
            contactRow.getExternalId(), contactRow.getDisplayName());
        // Collection path shared by the create, delete, notes and photo requests, e.g.
        // users/<mailbox>/contactFolders/<folder>/contacts; path adds the converted external id
        // for the direct lookup.
        final String basePath = String.join("/", "users", targetMailboxId,
            "contactFolders", targetParentFolder.getId(), "contacts");
        final String path = String.join("/", basePath,
            EwsUtil.convertToMsGraphFormat(contactRow.getExternalId()));
        GateCriteria criteria = Office365Util.createCriteriaV1(path);
        Contact contact = tryToFindContact(criteria);
        // A true result means the existing contact stays (SKIP, or a failed delete), so nothing is
        // created. checkBehavior must run before prepareContactItem, because RENAME changes the
        // row's display name and the renamed flag that prepareContactItem reads.
        if (checkBehavior(basePath, contact)) return;
        Contact contactRestoreItem = prepareContactItem(contactRow);
        String originalPersonalNotes = CommonUtils.valueOrEmpty(contactRestoreItem.getPersonalNotes());
        // notes over the request size limit are restored separately after creation
        if (originalPersonalNotes.getBytes().length > 4194304) {
            contactRestoreItem.setPersonalNotes("");
        }
        // The create request goes to the beta endpoint with a one-minute read timeout, while the
        // direct lookup above used v1.
        criteria = Office365Util.createCriteriaBeta(basePath)
            .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
            .setBody(contactRestoreItem, BodyFormat.OBJECT);
        contact = createContact(criteria, contactRestoreItem);
        getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
        getSessionFactory().info("Successfully saved contact \"{}\" to folder \"{}\":ID=\"{}\"", contact.getId(),
            targetParentFolder.getDisplayName(), targetParentFolder.getId());
        // True both when the notes were cleared before the request and when createContact cleared
        // them on a LARGE_PAYLOAD retry; false when the contact had no notes.
        if (StringUtils.notEmpty(originalPersonalNotes) && StringUtils.isEmpty(contactRestoreItem.getPersonalNotes())) {
            restorePersonalNotes(basePath, contact.getId(), originalPersonalNotes);
        }
        File file = getSessionFactory().getDaoFactory().getFileDao()
            .getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
        // The photo is uploaded only from an existing, non-empty blob file, by PATCH on
        // photo/$value with the timeouts for attempt 2.
        if (file.exists() && file.length() > 0) {
            getSessionFactory().info("Try to upload contact photo \"{}\"", file.getAbsolutePath());
            criteria = Office365Util.createCriteriaV1(String.join("/", basePath,
                contact.getId(), "photo", "$value"))
                .setHttpMethod(HttpMethod.PATCH)
                .setBody(file, BodyFormat.FILE)
                .setReadTimeout(RestUtil.getTimeoutByAttempt(2))
                .setConnectTimeout(RestUtil.getTimeoutByAttempt(2))
                .setUpload(true);
            getSessionFactory().getGateFactory().getContactGate().createPhoto(criteria);
        }
    }

    /**
     * Returns an existing contact in the target folder, or null. The direct id lookup runs only
     * for ORIGINAL recovery from a CONTACT-type source folder. Otherwise, or when that lookup
     * finds nothing in the target folder, the extended property search is used, and the final
     * folder check applies to either result.
     */
    private Contact tryToFindContact(GateCriteria criteria) {
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        Contact contact = null;
        if (recoveryType == RecoveryType.ORIGINAL && FolderType.CONTACT.equals(sourceParentFolderRow.getType())) {
            contact = getSessionFactory().getGateFactory().getContactGate().get(criteria);
            if (Objects.nonNull(contact) && !Objects.equals(targetParentFolder.getId(), contact.getParentFolderId())) {
                contact = null;
            }
        }
        if (Objects.isNull(contact)) {
            contact = findContactByOriginalExternalIdProperty();
        }
        if (Objects.nonNull(contact) && !Objects.equals(targetParentFolder.getId(), contact.getParentFolderId())) {
            contact = null;
        }
        return contact;
    }

    /**
     * Builds an OData $filter that matches the original-id extended property against the converted
     * external id. Only the first batch returned by the gate is examined, and the first contact in
     * it that lies in the target folder is returned.
     */
    private Contact findContactByOriginalExternalIdProperty() {
        getSessionFactory().info("Try to find original contact by \"pid\" property: {}",
            contactRow.getExternalId());
        final String path = String.join("/", "users", targetMailboxId,
            "contactFolders", targetParentFolder.getId(), "contacts");
        final String filter = "singleValueExtendedProperties/Any(ep: ep/id eq " +
            "'" + OutlookUtil.getOriginalExternalIdPropertyId() + "' " +
            "and ep/value eq " +
            "'" + EwsUtil.convertToMsGraphFormat(contactRow.getExternalId()) + "')";
        GateCriteria criteria = Office365Util.createCriteriaV1(path)
            .setParam("$filter", filter);
        IteratorGate<Contact> gate = getSessionFactory().getGateFactory().getContactGate().bind(criteria);
        if (!gate.hasNext()) {
            return null;
        }
        for (Contact c : gate.next()) {
            if (Objects.equals(targetParentFolder.getId(), c.getParentFolderId())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Applies the overwrite behaviour only when a destination contact exists, and returns whether
     * restoration must stop. SKIP returns true. A successful OVERWRITE delete and RENAME both
     * return false, so a new contact is created; any other value also falls through to false.
     */
    private boolean checkBehavior(String basePath, Contact contact) {
        OverwriteBehaviour overwriteBehaviour;
        if (Objects.nonNull(contact)) {
            getSessionFactory().info("Destination contact exists!");
            overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
            switch (overwriteBehaviour) {
                case SKIP:
                    getSessionFactory().info("Skip contact!");
                    return true;
                case OVERWRITE:
                    try {
                        getSessionFactory().info("Remove contact!");
                        // permanentDelete is sent through the gate's create call with a one-minute
                        // read timeout.
                        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                            basePath, contact.getId(), "permanentDelete"))
                            .setReadTimeout((int) Constants.MILLIS_IN_MINUTE);
                        getSessionFactory().getGateFactory().getContactGate().create(criteria);
                        break;
                    } catch (Exception ex) {
                        CommonException.ignore(ex);
                        String errorDescription;
                        String errorLog;
                        // A refusal whose message contains this text gets a fixed user-facing
                        // description, while other failures pass their own message through. Both
                        // paths record warning error390 and return true, so the existing contact
                        // stays and no new one is created.
                        if (ex.getMessage().contains("Object cannot be deleted")) {
                            errorDescription =
                                "Some items could not be recovered because Microsoft does not allow removing existing items for the specific overwrite behaviour";
                            errorLog = String.format(
                                "Skip \"%s\" contact because Microsoft does not allow removing inside the specific folder",
                                contactRow.getDisplayName());
                        } else {
                            errorDescription = ex.getMessage();
                            errorLog = String.format("Failed to remove existing contact \"%s\": %s",
                                contactRow.getDisplayName(), ex.getMessage());
                        }
                        getSessionFactory().warn("Unable to delete contact, go to rename");
                        getSessionFactory().warn(errorLog);
                        getSessionFactory().addWarning(NotificationService.ID.error390,
                            new ExtendedInfo().setLocation(
                                    OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                .setInternalId(contactRow.getExternalId())
                                .setDateTime(DateTime.now())
                                .setSourceObject(sourceParentFolderRow.getDisplayName())
                                .setSystemErrorCode(NotificationService.ID.error390.name())
                                .setErrorDescription(errorDescription)
                        );
                        return true;
                    }
                case RENAME:
                    // Office365Util.rename limits the new name to 255 characters. Writing it into
                    // contactRow makes prepareContactItem copy it onto the restored item.
                    String newContactDisplayName = Office365Util.rename(contactRow.getDisplayName(), 255);
                    getSessionFactory().info("Rename contact \"{}\" => \"{}\"!",
                        contactRow.getDisplayName(), newContactDisplayName);
                    contactRow.setDisplayName(newContactDisplayName);
                    renamed = true;
                    break;
                default:
                    break;
            }
        } else {
            getSessionFactory().info("Destination contact NOT exists!");
        }
        return false;
    }

    /**
     * Passes true when the item has no notes, so a LARGE_PAYLOAD failure is rethrown at once,
     * since removing notes cannot shrink that payload.
     */
    private Contact createContact(GateCriteria criteria, Contact contactRestoreItem) {
        return createContact(criteria, contactRestoreItem, StringUtils.isEmpty(contactRestoreItem.getPersonalNotes()));
    }

    /**
     * Retries at most once. On LARGE_PAYLOAD with notes present it clears them and calls itself
     * with true, and a second LARGE_PAYLOAD is rethrown; any other error code is rethrown
     * unchanged. Clearing the notes also makes restoreData send them afterwards through
     * restorePersonalNotes.
     */
    private Contact createContact(GateCriteria criteria, Contact contactRestoreItem, boolean personalNotesWasCleared) {
        try {
            return getSessionFactory().getGateFactory().getContactGate().create(criteria);
        } catch (CommonException ex) {
            if (!Objects.equals(ex.getCode(), ExceptionCode.LARGE_PAYLOAD)) {
                throw ex;
            }
            CommonException.ignore(ex);
            if (personalNotesWasCleared) {
                getSessionFactory().warn(
                    "Failed to create contact \"{}\": {}, payload is still too large without personal notes, giving up",
                    contactRow.getDisplayName(), ex.getMessage());
                throw ex;
            }
            getSessionFactory().warn("Failed to create full contact \"{}\": {}, retry without personal notes",
                contactRow.getDisplayName(), ex.getMessage());
            contactRestoreItem.setPersonalNotes("");
            return createContact(criteria, contactRestoreItem, true);
        }
    }

    /**
     * Sends only the notes field to the beta contact path through the gate's update call. A
     * LARGE_PAYLOAD failure is logged and recorded as warning error3901 without failing the
     * already created contact; other errors propagate.
     */
    private void restorePersonalNotes(String basePath, String contactId, String personalNotes) {
        Contact patch = new Contact();
        patch.setPersonalNotes(personalNotes);
        GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", basePath, contactId))
            .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
            .setBody(patch, BodyFormat.OBJECT);
        try {
            getSessionFactory().getGateFactory().getContactGate().update(criteria);
        } catch (CommonException ex) {
            if (!Objects.equals(ex.getCode(), ExceptionCode.LARGE_PAYLOAD)) {
                throw ex;
            }
            CommonException.ignore(ex);
            getSessionFactory().warn(
                "Unable to restore personal notes for contact \"{}\": {}, notes exceed Microsoft Graph's request size limit",
                contactRow.getDisplayName(), ex.getMessage());
            getSessionFactory().addWarning(NotificationService.ID.error3901,
                new ExtendedInfo().setLocation(
                        OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                    .setInternalId(contactRow.getExternalId())
                    .setDateTime(DateTime.now())
                    .setSourceObject(contactRow.getDisplayName())
                    .setSystemErrorCode(NotificationService.ID.error3901.name())
                    .setErrorDescription(
                        "Personal notes exceed Microsoft Graph's maximum request size and could not be restored"));
        }
    }

    /**
     * Reads the stored contact blob for the row fetched again by id at this recovery point and
     * turns it into a create body. It takes the display name from the row, adjusts extended
     * properties, clears read-back fields and merges phones and addresses into their list forms.
     */
    private Contact prepareContactItem(ContactRow contactRow) {
        final Contact contact = getSessionFactory().getDaoFactory().getFileDao()
            .read(getSessionFactory().getDaoFactory().getContactDao().get(contactRow.getId()),
                pointRow, Contact.class, true, BlobPrefix.OFFICE365_CONTACT);
        // The row's name wins, so a RENAME from checkBehavior reaches the restored item.
        if (!Objects.equals(contact.getDisplayName(), contactRow.getDisplayName())) {
            contact.setDisplayName(contactRow.getDisplayName());
        }
        if (Objects.isNull(contact.getGivenName())) {
            contact.setGivenName("");
        }
        List<ExtendedProperty> singleProperties = new ArrayList<>();
        if (Objects.nonNull(contact.getSingleValueExtendedProperties())) {
            for (ExtendedProperty property : contact.getSingleValueExtendedProperties()) {
                // Properties with this id are not copied to the new contact.
                if (Objects.equals(OutlookUtil.pidTagHex(0xE08), property.getId())) {
                    continue;
                }
                singleProperties.add(property);
            }
        }
        // A restore without rename carries the original external id, so tryToFindContact can find
        // it on a later run; a renamed restore drops any stored copy of that property.
        if (!renamed) {
            singleProperties.add(new ExtendedProperty(OutlookUtil.getOriginalExternalIdPropertyId(),
                EwsUtil.convertToMsGraphFormat(contactRow.getExternalId())));
        } else {
            singleProperties.removeIf(property ->
                (Objects.equals(OutlookUtil.getOriginalExternalIdPropertyId(), property.getId())));
        }
        // An empty property list is stored as null rather than as an empty list.
        if (singleProperties.isEmpty()) {
            singleProperties = null;
        }
        contact.setSingleValueExtendedProperties(singleProperties);
        if (Objects.isNull(contact.getEmailAddresses())) {
            contact.setEmailAddresses(new ArrayList<>());
        }
        //remove empty email address
        contact.getEmailAddresses().removeIf(n -> StringUtils.isEmpty(n.getAddress()));
        // Ids, timestamps, change key, status and similar values read from the blob are set to
        // null before the item is used as the create body.
        contact.setLastModifiedDateTime(null);
        contact.setCreatedDateTime(null);
        contact.setParentFolderId(null);
        contact.setChangeKey(null);
        contact.setEmailAddress(null);
        contact.setRemoved(null);
        contact.setId(null);
        contact.setType(null);
        contact.setStatus(null);
        contact.setProposedNewTime(null);
        contact.setPhoto(null);
        contact.setNotes(null);
        contact.setError(null);
        contact.setSuffix(null);
        // Dates on or before 1950-01-01 are dropped: 1950-01-01 becomes null, while 1950-01-02 is
        // kept.
        if (isDefaultDate(contact.getBirthday())) {
            contact.setBirthday(null);
        }
        if (isDefaultDate(contact.getWeddingAnniversary())) {
            contact.setWeddingAnniversary(null);
        }
        processContactPhones(contact);
        processContactAddresses(contact);
        if (Objects.nonNull(contact.getBusinessHomePage())) {
            contact.setBusinessHomePage(null);
        }
        return contact;
    }

    /**
     * Compares calendar dates taken from toLocalDateTime, which uses the JVM default time zone; a
     * null value never counts as a default date.
     */
    private static boolean isDefaultDate(Timestamp value) {
        return value != null && !value.toLocalDateTime().toLocalDate().isAfter(LocalDate.of(1950, 1, 1));
    }

    private void processContactPhones(Contact contact) {
        // Existing phones are filtered to allowed, non-null types, and then the legacy lists are
        // appended with duplicate checks. The list is written back only if the contact already had
        // one or the merge produced entries, so a null list with nothing added stays null.
        List<Phone> phones = (contact.getPhones() != null && !contact.getPhones().isEmpty()) ? contact.getPhones() : new ArrayList<>();
        phones = phones.stream()
            .filter(phone -> phone.getType() != null && ALLOWED_PHONE_TYPES.contains(phone.getType()))
            .collect(Collectors.toList());
        processPhones(contact.getHomePhones(), phones, "home");
        processPhones(contact.getBusinessPhones(), phones, "business");
        // The single mobile number is wrapped in a one-element list, so it passes through the same
        // empty-string filter and duplicate check.
        processPhones(Stream.of(contact.getMobilePhone()).collect(Collectors.toList()), phones, "mobile");
        if (contact.getPhones() != null || !phones.isEmpty()) {
            contact.setPhones(phones);
        }
        contact.setHomePhones(null);
        contact.setBusinessPhones(null);
        contact.setMobilePhone(null);
    }

    /**
     * Removes empty strings from source itself, then adds each remaining number as a Phone of
     * phoneType unless targetList already holds that number with that type. Example: source
     * ["555", ""] with an existing home 555 adds nothing for type home.
     */
    private void processPhones(List<String> source, List<Phone> targetList, String phoneType) {
        if (Objects.isNull(source)) {
            return;
        }
        source.removeIf(StringUtils::isEmpty);
        source.forEach(item -> {
            Phone phone = new Phone();
            phone.setType(phoneType);
            phone.setNumber(item);
            boolean isDuplicate = targetList.stream()
                .anyMatch(target -> target.getNumber() != null &&
                    target.getNumber().equals(item) &&
                    target.getType().equals(phoneType));
            if (!isDuplicate) {
                targetList.add(phone);
            }
        });
    }

    private void processContactAddresses(Contact contact) {
        // The legacy business, home and other addresses are appended to postalAddresses, and the
        // legacy fields are then cleared.
        List<Address> addresses = (contact.getPostalAddresses() != null) ? contact.getPostalAddresses() : new ArrayList<>();
        addAddress(contact.getBusinessAddress(), addresses, "business");
        addAddress(contact.getHomeAddress(), addresses, "home");
        addAddress(contact.getOtherAddress(), addresses, "other");
        if (!addresses.isEmpty()) {
            contact.setPostalAddresses(addresses);
        }
        contact.setBusinessAddress(null);
        contact.setHomeAddress(null);
        contact.setOtherAddress(null);
    }

    /**
     * The duplicate check compares existing types with the address's own type before it is
     * retyped. For example, a stored business entry blocks a businessAddress whose type is
     * business.
     */
    private void addAddress(Address address, List<Address> addresses, String updatedType) {
        if (address == null) {
            return;
        }
        boolean isDuplicate = addresses.stream()
            .anyMatch(item -> item.getType().equals(address.getType()));
        if (!isDuplicate) {
            address.setType(updatedType);
            addresses.add(address);
        }
    }
}
