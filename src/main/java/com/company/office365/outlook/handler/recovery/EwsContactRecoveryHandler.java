/*
 * Restores backed-up Outlook contacts into a folder of a target Exchange mailbox through EWS.
 * restoreAllContacts pages through the stored contact rows of a source folder, builds one handler
 * per row and offers each handler to a concurrent queue. Each handler later runs
 * executeConcurrentProcess, which loads the recovery point and calls restoreData. restoreData
 * looks for an existing copy in the target folder and applies the overwrite behaviour once. It
 * then converts the stored contact into an EWS Contact through prepareContactItem and
 * doConvertContactToItem and saves it, retrying on failure. The overwrite behaviour, the point row
 * and the photo flag are instance state, set before or during restoreData and read by the helpers
 * it calls.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Address;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Phone;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.company.controller.data.ExtendedInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey;
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ContactSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.joda.time.DateTime;

/**
 * One instance restores one contact row. The concurrent worker runs it through
 * executeConcurrentProcess, and the private helpers below read the instance fields rather than
 * taking them as arguments.
 */
public class EwsContactRecoveryHandler extends VoidHandler<OutlookSessionFactory<?, ?>> implements ConcurrentHandler {

    /**
     * Mailbox whose well-known Contacts folder is the intermediate save location when saving
     * straight into the target folder fails.
     */
    private final String targetMailbox;
    private final UserRow userRow;
    /**
     * Folder the contact was backed up from. Its type decides public-folder handling, and its
     * display name and full path go into logs and warnings.
     */
    private final FolderRow sourceParentFolderRow;
    /**
     * Destination folder. An item bound by id is compared against it, and
     * findEwsItemByOriginalExternalIdProperty searches it.
     */
    private final FolderId targetParentFolderId;
    /**
     * Row being restored. tryToGetOriginalItem may replace its external id and the RENAME
     * behaviour may replace its display name; the replaced values are the ones written to the new
     * contact.
     */
    private final ContactRow contactRow;
    /**
     * Loaded in executeConcurrentProcess and null until then; both blob reads for this contact
     * need it.
     */
    private PointRow pointRow;
    /**
     * Read from the session in executeConcurrentProcess and used by checkBehavior.
     */
    private OverwriteBehaviour overwriteBehaviour;
    /**
     * Starts true. It is switched off after an error that EwsUtil classifies as an attachment
     * failure, so the next retry builds the contact without its picture.
     */
    private boolean restoreContactPhoto = true;

    public EwsContactRecoveryHandler(String targetMailbox,
                                     UserRow userRow,
                                     FolderRow sourceParentFolderRow,
                                     FolderId targetParentFolderId,
                                     ContactRow contactRow) {
        this.targetMailbox = targetMailbox;
        this.userRow = userRow;
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.targetParentFolderId = targetParentFolderId;
        this.contactRow = contactRow;
    }

    @Override
    public void executeConcurrentProcess() {
        // The session holds the behaviour as a name, and valueOf throws if it is not an
        // OverwriteBehaviour constant.
        overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
        PointRow pointFilter = new PointRow();
        pointFilter.setId(contactRow.getPointId());
        // The point row has to be loaded before restoreData, because prepareContactItem and
        // tryToSetContactPhoto read blobs for this point.
        pointRow = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getPointDao().get(pointFilter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", contactRow.getPointId());
        }
        restoreData();
    }

    public static void restoreAllContacts(OutlookSessionFactory<?, ?> sessionFactory,
                                          String targetMailbox,
                                          UserRow userRow,
                                          PointRow pointRow,
                                          List<String> allPointIds,
                                          FolderRow sourceParentFolderRow,
                                          FolderId targetParentFolderId,
                                          BlockingQueue<ConcurrentHandler> queue) {
        // The filter is limited to the source folder. A Status.DELETE condition and the list of
        // point ids are set on DAO columns by index.
        ContactRow contactFilter = new ContactRow();
        contactFilter.setFolderId(sourceParentFolderRow.getId());
        contactFilter.setColumnValue(15, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(8, allPointIds);
        int count = 0;

        // Each pass reads up to 500 rows and then moves the offset on by the limit; the loop stops
        // at the first empty page. For 1200 matching rows the offsets are 0, 500, 1000 and 1500,
        // the pages hold 500, 500, 200 and 0 rows, and count ends at 1200.
        DaoCriteria.Builder builder = DaoCriteria.newBuilder().setOffset(0).setLimit(500);
        List<ContactRow> contactRows;
        do {
            contactRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getContactDao().getRecursive(contactFilter, builder);
            builder.setOffset(builder.getOffset() + builder.getLimit());
            // For stream repositories the contact and photo blobs of the whole page are prepared
            // before the handlers are queued. Each handler deletes its own prepared blobs in the
            // finally block of restoreData.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                RepositoryUtil.prepareBlobsForRows(sessionFactory, contactRows, pointRow, BlobPrefix.OFFICE365_CONTACT);
                RepositoryUtil.prepareBlobsForRows(sessionFactory, contactRows, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
            }
            for (ContactRow contactRow : contactRows) {
                // Each handler gets the shared target settings plus its own row, and does no
                // restoring until the queue's consumer runs it.
                EwsContactRecoveryHandler handler = new EwsContactRecoveryHandler(targetMailbox, userRow,
                        sourceParentFolderRow, targetParentFolderId, contactRow);
                Handler.handle(handler, sessionFactory);
                QueueUtils.offer(handler, queue);
            }
            count += contactRows.size();
        } while (!contactRows.isEmpty());
        // count is the number of queued handlers, not the number of contacts restored
        // successfully.
        sessionFactory.info("Run recovery for {} contacts", count);
    }

    /**
     * Restores one contact inside a retry loop. The loop returns on the first successful save or
     * when checkBehavior decides to skip. It throws when the retry limit is reached again on the
     * fallback save path.
     */
    private void restoreData() {
        getSessionFactory().info("Contact original item: id=\"{}\", display name=\"{}\"",
                contactRow.getExternalId(), contactRow.getDisplayName());
        // Once true, checkBehavior is not called on later retries, so a RENAME or an OVERWRITE
        // delete happens at most once per contact.
        boolean needApplyBehavior = false;
        // Counts failed passes. It drives the timeout, the back-off sleep and the retry limit, and
        // is not reset when the loop switches to the fallback save path.
        int attempts = 0;
        // When false, the contact is first saved into the mailbox's Contacts folder and then
        // moved, instead of being saved straight into the target folder.
        boolean useDirectSaveToTargetFolder = true;
        try {
            // try-with-resources closes the EWS service on every exit from the loop, including
            // return and throw.
            try (ExchangeService service = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
                while (true) {
                    // The session's abort state is consulted on every pass, retries included.
                    getSessionFactory().isAborted();
                    try {
                        // The timeout grows with the number of failed attempts counted so far.
                        service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));
                        // An existing copy is looked for first by its original id and, if that
                        // finds nothing, by the OriginalExternalId property stamped on earlier
                        // restores.
                        Item item = tryToGetOriginalItem(service);
                        if (item == null) {
                            item = findEwsItemByOriginalExternalIdProperty(service, targetParentFolderId);
                        }
                        // checkBehavior returns true when the contact must not be written: SKIP, a
                        // public-folder source under OVERWRITE, or a delete that failed.
                        if (!needApplyBehavior && checkBehavior(item)) {
                            return;
                        }
                        needApplyBehavior = true;
                        // A fresh EWS Contact is built on every pass, so a change such as dropping
                        // the photo takes effect on the retry.
                        Contact contact = prepareEwsItem(service);
                        if (useDirectSaveToTargetFolder) {
                            contact.save(targetParentFolderId);
                        } else {
                            // Fallback path: the contact is saved into the Contacts well-known
                            // folder of targetMailbox and then moved into the target folder.
                            FolderId calendarsRootFolder = EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, WellKnownFolderName.Contacts);
                            contact.save(calendarsRootFolder);
                            getSessionFactory().info("Move to \"{}\"", targetParentFolderId.getUniqueId());
                            try {
                                // A failed move is only logged. The contact then stays in the
                                // Contacts folder, and the restore is still logged and counted as
                                // successful.
                                Item itemContact = contact.move(targetParentFolderId);
                                if (Objects.nonNull(itemContact)) {
                                    // The move result replaces the reference, so the id logged
                                    // below is that of the moved item.
                                    contact = (Contact) itemContact;
                                }
                            } catch (Exception ex) {
                                getSessionFactory().warn("Failed to move contact item to \"{}\": {}",
                                        targetParentFolderId.getUniqueId(), ex.getMessage());
                                CommonException.ignore(ex);
                            }
                        }
                        getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"",
                                contact.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
                        // Successes are counted per source folder type.
                        OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType())
                                .getProcessedCount().incrementAndGet();
                        return;
                    } catch (Exception ex) {
                        // The most recent exception is left in the session cache under
                        // EWS_EXCEPTION.
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        // On an attachment failure a warning is recorded, the photo is dropped for
                        // later passes, and the loop sleeps and retries without raising attempts.
                        if (EwsUtil.isCannotRestoreAttachmentError(ex)) {
                            getSessionFactory().info("Cannot restore contact with photo: \"{}\". Will skip photo. Error: {}",
                                    contactRow.getDisplayName(), ex.getMessage());
                            getSessionFactory().addWarning(NotificationService.ID.error390, new ExtendedInfo()
                                    .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                    .setInternalId(contactRow.getExternalId())
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(CommonUtils.valueOrDefault(contactRow.getDisplayName(),
                                            contactRow.getExternalId()))
                                    .setSystemErrorCode(NotificationService.ID.error390.name())
                                    .setErrorDescription(ex.getMessage()));
                            restoreContactPhoto = false;
                        } else if (attempts++ > 20 || !EwsUtil.isRepeatableError(ex)) {
                            if (useDirectSaveToTargetFolder) {
                                getSessionFactory().info("Failed direct save contact, \"{}\"", ex.getMessage());
                                useDirectSaveToTargetFolder = false;
                                continue;
                            }
                            throw CommonException.build(ex, "Failed to recover contact");
                        }
                        // The back-off sleep grows with the already incremented attempt count.
                        ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                        getSessionFactory().info("Retry attempt to recover contact \"{}\". Attempt {}, error: {}",
                                contactRow.getDisplayName(), attempts, ex.getMessage());
                    }
                }
            }
        } finally {
            // Prepared blobs for this row are removed whether the restore succeeded, was skipped
            // or threw.
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(contactRow),
                    BlobPrefix.OFFICE365_CONTACT);
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(contactRow),
                    BlobPrefix.OFFICE365_CONTACT_PHOTO);
        }
    }

    /**
     * Binds the item by the row's stored external id and returns it only when it lives in the
     * target folder. The lookup runs only for ORIGINAL recovery or for public-folder sources;
     * otherwise it returns null at once. Item-not-found, a malformed id that cannot be converted,
     * or an item in another folder also give null.
     */
    private Item tryToGetOriginalItem(ExchangeService service) {
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        if (!Objects.equals(recoveryType, RecoveryType.ORIGINAL)
                && !FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())) {
            getSessionFactory().debug("Skip attempt to find original contact, RecoveryType: \"{}\", FolderRow: \"{}\"",
                    recoveryType, sourceParentFolderRow);
            return null;
        }
        int attempts = 0;
        while (true) {
            try {
                // Every bind uses the timeout for the fixed attempt value 5, not the local
                // attempts counter.
                service.setTimeout(RestUtil.getTimeoutByAttempt(5));
                // The header token is added before each bind, including retries.
                EwsUtil.addHeaderToken(getSessionFactory(), service);
                Item item = service.bindToItem(EwsUtil.convertToEwsId(contactRow.getExternalId()),
                        PropertySet.getFirstClassProperties());
                // A null item, or one found in a different folder, counts as absent, so the caller
                // goes on to the property search in the target folder.
                if (!Objects.nonNull(item) || !item.getParentFolderId().getUniqueId()
                        .equals(targetParentFolderId.getUniqueId())) {
                    break;
                } else {
                    return item;
                }
            } catch (Exception ex) {
                getSessionFactory().info("Failed to bind contact item with external id \"{}\". Attempt {}, error: ({})=>{}",
                        contactRow.getExternalId(), attempts, ex.getClass(), ex.getMessage());
                // On a malformed-id error EwsUtil tries to convert the id under the users/<user
                // external id> path. If that succeeds, the row's external id is replaced and the
                // bind is retried without counting an attempt; otherwise the lookup ends with
                // null.
                if (ex instanceof ServiceResponseException &&
                        EwsUtil.isInvalidIdMalformedError((ServiceResponseException) ex)) {
                    String basePath = String.join("/", "users", userRow.getExternalId());
                    String externalId = EwsUtil.tryToConvertMalformedId((ServiceResponseException) ex,
                            getSessionFactory(), basePath, contactRow.getExternalId());
                    if (Objects.nonNull(externalId)) {
                        contactRow.setExternalId(externalId);
                    } else {
                        break;
                    }
                } else if (ex instanceof ServiceResponseException && Objects.equals(ServiceError.ErrorItemNotFound,
                        ((ServiceResponseException) ex).getErrorCode())) {
                    break;
                } else if (attempts++ > EwsUtil.MAX_RETRY_COUNT_BIND_ATTEMPTS || !EwsUtil.isRepeatableError(ex)) {
                    throw CommonException.build(ex, "Failed to bind contact item");
                } else if (ex instanceof ServiceRequestException && ex.getMessage().contains("Read timed out")) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                    getSessionFactory().info("Retry bind contact item after read timed out.");
                } else {
                    ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                    getSessionFactory().info("Retry bind contact item");
                }
            }
        }
        return null;
    }

    /**
     * Applies overwriteBehaviour to an existing destination item. It returns true when the contact
     * must be skipped. It returns false when restoring should go on: no item exists, the item was
     * deleted, the name was changed, or the behaviour falls to the default branch and the contact
     * is restored beside the existing item.
     */
    private boolean checkBehavior(Item item) throws ServiceLocalException {
        if (Objects.nonNull(item)) {

            String itemClass = item.getItemClass();
            getSessionFactory().info("Destination {} exists!", itemClass);

            switch (overwriteBehaviour) {
                case SKIP:
                    getSessionFactory().info("Skip {}!", itemClass);
                    return true;
                case OVERWRITE:
                    // For public-folder sources OVERWRITE does not delete; it skips instead.
                    if (!Objects.equals(sourceParentFolderRow.getType(), FolderType.PUBLIC_FOLDER)) {
                        try {
                            getSessionFactory().info("Remove {}!", itemClass);
                            // The existing item is hard-deleted so that the restored one takes its
                            // place.
                            item.delete(DeleteMode.HardDelete);
                        } catch (Throwable th) {
                            // Any failure while deleting becomes a warning and a skip rather than
                            // a failed restore.
                            CommonException.ignore(th);
                            String errorDescription;
                            String errorLog;
                            // An "Object cannot be deleted" message gets a fixed description for
                            // the user; any other error passes its own message through.
                            if (th.getMessage().contains("Object cannot be deleted")) {
                                errorDescription = "Some items could not be recovered because Microsoft does not allow " +
                                        "removing existing items for the specific overwrite behaviour";
                                errorLog = String.format("Skip \"%s\" contact because Microsoft does not allow removing " +
                                        "inside the specific folder", contactRow.getDisplayName());
                            } else {
                                errorDescription = th.getMessage();
                                errorLog = String.format("Failed to remove existing contact \"%s\": %s",
                                        contactRow.getDisplayName(), th.getMessage());
                            }
                            getSessionFactory().warn(errorLog);
                            getSessionFactory().addWarning(NotificationService.ID.error390, new ExtendedInfo()
                                    .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                    .setInternalId(contactRow.getExternalId())
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(sourceParentFolderRow.getDisplayName())
                                    .setSystemErrorCode(NotificationService.ID.error390.name())
                                    .setErrorDescription(errorDescription));
                            return true;
                        }
                    } else {
                        getSessionFactory().info("Skip {}!", itemClass);
                        return true;
                    }
                    break;
                case RENAME:
                    // The renamed value, capped at 255 characters, is written to the row. The
                    // restored contact takes that name, and prepareContactItem then sees a name
                    // that differs from the stored one.
                    String newDisplayName = Office365Util.rename(contactRow.getDisplayName(), 255);
                    getSessionFactory().info("Rename {} \"{}\" => \"{}\"!", itemClass,
                            contactRow.getDisplayName(), newDisplayName);
                    contactRow.setDisplayName(newDisplayName);
                    break;
                default:
                    break;
            }
        } else {
            getSessionFactory().info("Destination item NOT exists!");
        }
        return false;
    }

    /**
     * Builds the EWS Contact from the prepared item in three steps: display name and generation,
     * then the full field mapping, then the photo if restoreContactPhoto is still true.
     */
    private Contact prepareEwsItem(ExchangeService service) throws Exception {
        com.company.office365.outlook.gate.model.item.Contact contactRestoreItem = prepareContactItem(contactRow);
        Contact contact = new Contact(service);
        contact.setDisplayName(contactRestoreItem.getDisplayName());
        contact.setGeneration(contactRestoreItem.getGeneration());
        doConvertContactToItem(contactRestoreItem, contact);
        if (restoreContactPhoto) {
            tryToSetContactPhoto(contact);
        }
        return contact;
    }

    @SuppressWarnings("java:S1643")
    private void tryToSetContactPhoto(Contact contact) throws Exception {
        File file = ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao()
                .getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
        if (file.exists() && file.length() > 0) {
            getSessionFactory().info("Try to upload contact photo \"{}\"", file.getAbsolutePath());
            byte[] photoBytes = Files.readAllBytes(file.toPath());
            if (photoBytes.length > 0) {
                getSessionFactory().info("Upload contact photo, size {} bytes", photoBytes.length);
                contact.setContactPicture(photoBytes);
            }
        }
    }

    @SuppressWarnings({"java:S3776", "PRFT: Too long", "PRFT: Too complex"})
    private com.company.office365.outlook.gate.model.item.Contact prepareContactItem(ContactRow contactRow) {
        com.company.office365.outlook.gate.model.item.Contact contact =
                ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getFileDao().read(
                        ((OutlookDaoFactory) getSessionFactory().getDaoFactory()).getContactDao().get(contactRow.getId()),
                        pointRow, com.company.office365.outlook.gate.model.item.Contact.class,
                        SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_CONTACT);
        // When the row's name differs from the stored name, the part the row's name adds is
        // appended to generation. Example: with a stored name "Ann" and a row name "Ann (2)",
        // replace leaves " (2)", which is appended to the generation, and the display name becomes
        // "Ann (2)".
        if (!Objects.equals(contact.getDisplayName(), contactRow.getDisplayName())) {
            contact.setGeneration(CommonUtils.valueOrEmpty(contact.getGeneration()) + contactRow.getDisplayName().trim()
                    .replace(contact.getDisplayName(), ""));
            contact.setDisplayName(contactRow.getDisplayName());
        }
        // A null given name is replaced by an empty string.
        if (Objects.isNull(contact.getGivenName())) {
            contact.setGivenName("");
        }
        // Single-value extended properties are kept except the item-size tag, and an empty result
        // is stored as null.
        List<ExtendedProperty> singleProperties = new ArrayList<>();
        if (Objects.nonNull(contact.getSingleValueExtendedProperties())) {
            for (ExtendedProperty property : contact.getSingleValueExtendedProperties()) {
                if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), property.getId())) {
                    continue;
                }
                singleProperties.add(property);
            }
        }
        if (singleProperties.isEmpty()) {
            singleProperties = null;
        }

        if (Objects.isNull(contact.getEmailAddresses())) {
            contact.setEmailAddresses(new ArrayList<>());
        }
        // Email entries with an empty address are dropped before mapping.
        contact.getEmailAddresses().removeIf(n -> StringUtils.isEmpty(n.getAddress()));
        contact.setSingleValueExtendedProperties(singleProperties);
        // Timestamps, parent folder, change key and id belong to the old item and are cleared.
        contact.setLastModifiedDateTime(null);
        contact.setCreatedDateTime(null);
        contact.setParentFolderId(null);
        contact.setChangeKey(null);
        contact.setId(null);

        /* home, business and mobile phones are moved into the phones list */
        List<Phone> phones = new ArrayList<>();
        // The phones list replaces the contact's own only when at least one number is left after
        // filtering. The separate phone fields are cleared either way.
        processPhones(contact.getHomePhones(), phones, PhoneNumberKey.HomePhone);
        processPhones(contact.getBusinessPhones(), phones, PhoneNumberKey.BusinessPhone);
        processPhones(Stream.of(contact.getMobilePhone()).collect(Collectors.toList()), phones, PhoneNumberKey.MobilePhone);
        if (!phones.isEmpty()) {
            contact.setPhones(phones);
        }
        contact.setHomePhones(null);
        contact.setBusinessPhones(null);
        contact.setMobilePhone(null);


        /* non-empty business, home and other addresses are moved into postalAddresses */
        Address businessAddress = null;
        Address homeAddress = null;
        Address otherAddress = null;

        // An address is kept only when checkingAllNullPropertiesInAddress returns true for it. It
        // is tagged with the type string that doConvertContactToItem switches on.
        if (checkingAllNullPropertiesInAddress(contact.getBusinessAddress())) {
            businessAddress = contact.getBusinessAddress();
            businessAddress.setType("business");
        }
        if (checkingAllNullPropertiesInAddress(contact.getHomeAddress())) {
            homeAddress = contact.getHomeAddress();
            homeAddress.setType("home");
        }
        if (checkingAllNullPropertiesInAddress(contact.getOtherAddress())) {
            otherAddress = contact.getOtherAddress();
            otherAddress.setType("other");
        }
        List<Address> addresses = Stream.of(businessAddress, homeAddress, otherAddress).filter(
                Objects::nonNull).collect(Collectors.toList());
        if (!addresses.isEmpty()) {
            contact.setPostalAddresses(addresses);
        }
        // These are cleared so that doConvertContactToItem sees the addresses only through
        // postalAddresses.
        contact.setBusinessAddress(null);
        contact.setHomeAddress(null);
        contact.setOtherAddress(null);

        // The business home page is cleared, so the EWS contact is saved without one.
        if (Objects.nonNull(contact.getBusinessHomePage())) {
            contact.setBusinessHomePage(null);
        }

        getSessionFactory().log("prepared", contactRow);
        return contact;
    }

    /**
     * Removes empty entries from source itself, then appends one Phone per remaining number, each
     * typed by getPhoneType for key. A null source adds nothing.
     */
    private void processPhones(List<String> source, List<Phone> target, PhoneNumberKey key) {
        if (Objects.isNull(source)) {
            return;
        }
        source.removeIf(StringUtils::isEmpty);
        source.forEach(item -> {
            Phone phone = new Phone();
            phone.setType(getPhoneType(key));
            phone.setNumber(item);
            target.add(phone);
        });
    }

    /**
     * Maps a key to the type string that getPhoneKeyFromType reads back. Keys not listed, such as
     * BusinessPhone2, become "other".
     */
    private String getPhoneType(PhoneNumberKey key) {
        switch (key) {
            case Telex:
                return "telex";
            case Callback:
                return "callback";
            case MobilePhone:
                return "mobile";
            case TtyTddPhone:
                return "tty";
            case BusinessPhone:
                return "business";
            case CompanyMainPhone:
                return "organizationMain";
            case OtherFax:
                return "otherFax";
            case HomePhone:
                return "home";
            case AssistantPhone:
                return "assistant";
            case HomeFax:
                return "homeFax";
            case BusinessFax:
                return "businessFax";
            case Pager:
                return "pager";
            case RadioPhone:
                return "radio";
            case CarPhone:
                return "car";
            default:
                return "other";
        }
    }

    /**
     * Returns true when the address serializes to JSON longer than three characters. A null
     * address, a serialization failure, or output such as "{}" (two characters) give false.
     */
    private Boolean checkingAllNullPropertiesInAddress(Address address) {
        try {
            if (Objects.nonNull(address)) {
                return ApplicationContextProvider.getObjectMapper().writeValueAsString(address).length() > 3;
            }
        } catch (JsonProcessingException e) {
            CommonException.ignore(e);
        }
        return false;
    }

    @SuppressWarnings("java:S3776")
    private void doConvertContactToItem(com.company.office365.outlook.gate.model.item.Contact contactRestoreItem, Contact contact) throws Exception {
        // The display name falls back to generation when it is absent.
        contact.setDisplayName(Objects.nonNull(contactRestoreItem.getDisplayName()) ? contactRestoreItem.getDisplayName() : contactRestoreItem.getGeneration());
        // Dates are copied into new Date objects.
        contact.setBirthday(Objects.nonNull(contactRestoreItem.getBirthday()) ? new Date(contactRestoreItem.getBirthday().getTime()) : null);
        contact.setCompanyName(contactRestoreItem.getCompanyName());
        contact.setBusinessHomePage(contactRestoreItem.getBusinessHomePage());
        contact.setDepartment(contactRestoreItem.getDepartment());
        contact.setJobTitle(contactRestoreItem.getJobTitle());
        contact.setNickName(contactRestoreItem.getNickName());
        contact.setGivenName(contactRestoreItem.getGivenName());
        contact.setMiddleName(contactRestoreItem.getMiddleName());
        contact.setSpouseName(contactRestoreItem.getSpouseName());
        contact.setAssistantName(contactRestoreItem.getAssistantName());
        contact.setManager(contactRestoreItem.getManager());
        contact.setOfficeLocation(contactRestoreItem.getOfficeLocation());
        contact.setProfession(contactRestoreItem.getProfession());
        contact.setSurname(contactRestoreItem.getSurname());
        contact.setWeddingAnniversary(Objects.nonNull(contactRestoreItem.getWeddingAnniversary()) ?
                new Date(contactRestoreItem.getWeddingAnniversary().getTime()) : null);
        contact.setFileAs(contactRestoreItem.getFileAs());


        if (!StringUtils.isEmpty(contactRestoreItem.getGender())) {
            // Written only for a non-empty gender: "Male" stores 2, "Female" stores 1, and any
            // other value stores 3.
            ExtendedPropertyDefinition extendedPropertyDefinition = new ExtendedPropertyDefinition(14925, MapiPropertyType.Short);
            switch (contactRestoreItem.getGender()) {
                case "Male":
                    contact.setExtendedProperty(extendedPropertyDefinition, 2);
                    break;
                case "Female":
                    contact.setExtendedProperty(extendedPropertyDefinition, 1);
                    break;
                default:
                    contact.setExtendedProperty(extendedPropertyDefinition, 3);
            }
        }

        if (!StringUtils.isEmpty(contactRestoreItem.getTitle())) {
            ExtendedPropertyDefinition extendedPropertyDefinition = new ExtendedPropertyDefinition(14917, MapiPropertyType.String);
            contact.setExtendedProperty(extendedPropertyDefinition, contactRestoreItem.getTitle());
        }
        if (!StringUtils.isEmpty(contactRestoreItem.getSuffix())) {
            ExtendedPropertyDefinition extendedPropertyDefinition = new ExtendedPropertyDefinition(14853, MapiPropertyType.String);
            contact.setExtendedProperty(extendedPropertyDefinition, contactRestoreItem.getSuffix());
        }

        // Property set shared by the two yomi name properties below.
        UUID propertySetId = UUID.fromString("00062004-0000-0000-C000-000000000046");
        if (!StringUtils.isEmpty(contactRestoreItem.getYomiGivenName())) {
            ExtendedPropertyDefinition extendedPropertyDefinitionSpecial = new ExtendedPropertyDefinition(propertySetId, 32812, MapiPropertyType.String);
            contact.setExtendedProperty(extendedPropertyDefinitionSpecial, contactRestoreItem.getYomiGivenName());
        }
        if (!StringUtils.isEmpty(contactRestoreItem.getYomiSurname())) {
            ExtendedPropertyDefinition extendedPropertyDefinitionSpecial = new ExtendedPropertyDefinition(propertySetId, 32813, MapiPropertyType.String);
            contact.setExtendedProperty(extendedPropertyDefinitionSpecial, contactRestoreItem.getYomiSurname());
        }

        // Every restored contact carries its source external id, so a later restore can find it
        // with findEwsItemByOriginalExternalIdProperty. The id is the row's current one, which
        // tryToGetOriginalItem may already have converted.
        contact.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, "OriginalExternalId", MapiPropertyType.String), this.contactRow.getExternalId());

        if (!StringUtils.isEmpty(contactRestoreItem.getPersonalNotes())) {
            // The notes become the body, with each newline replaced by a <br/> tag.
            contact.setBody(new MessageBody(contactRestoreItem.getPersonalNotes().replaceAll("\n", "<br/>")));
        }

        List<Phone> phones = contactRestoreItem.getPhones();
        if (Objects.nonNull(phones)) {
            for (Phone phone : phones) {
                // A number holding commas is split, and each part is written under the key mapped
                // from the phone's type.
                List<String> pNumbers = Arrays.stream(phone.getNumber().split(",")).collect(Collectors.toList());
                for (String pNumber : pNumbers) {
                    contact.getPhoneNumbers().setPhoneNumber(getPhoneKeyFromType(phone.getType()), pNumber);
                }
            }
        }

        List<EmailAddress> emailAddresses = contactRestoreItem.getEmailAddresses();
        if (Objects.nonNull(emailAddresses)) {
            // Keys handed out in order, one per email whose name equals its address. Two such
            // emails get EmailAddress1 and EmailAddress2.
            LinkedList<EmailAddressKey> emailAddressKeyList = new LinkedList<>();
            emailAddressKeyList.add(EmailAddressKey.EmailAddress1);
            emailAddressKeyList.add(EmailAddressKey.EmailAddress2);
            emailAddressKeyList.add(EmailAddressKey.EmailAddress3);

            for (EmailAddress emailAddress : emailAddresses) {
                microsoft.exchange.webservices.data.property.complex.EmailAddress emailAddressItem = new microsoft.exchange.webservices.data.property.complex.EmailAddress();
                emailAddressItem.setAddress(emailAddress.getAddress());
                emailAddressItem.setName(emailAddress.getAddress());
                /* the name equals the address: take the next free email address key as the name */
                if (emailAddress.getName().equalsIgnoreCase(emailAddress.getAddress())) {
                    emailAddress.setName(emailAddressKeyList.poll().name());
                }
                try {
                    // The name, possibly replaced by a key name above, has to be an
                    // EmailAddressKey constant; otherwise valueOf throws, and the email is logged
                    // and left out.
                    contact.getEmailAddresses().setEmailAddress(EmailAddressKey.valueOf(emailAddress.getName()), emailAddressItem);

                } catch (Exception ex) {
                    CommonException.ignore(ex);
                    getSessionFactory().error(String.format("Cannot convert out-date data with EmailAddressKey: \"%s\"",
                            emailAddress.getName()), ex);
                }
            }
        }

        // prepareContactItem has set these three fields to null, so the postalAddresses loop below
        // is what sets the home, business and other entries.
        Address homeAddress = contactRestoreItem.getHomeAddress();
        if (Objects.nonNull(homeAddress)) {
            PhysicalAddressEntry physicalAddress = new PhysicalAddressEntry();
            physicalAddress.setCity(homeAddress.getCity());
            physicalAddress.setStreet(homeAddress.getStreet());
            physicalAddress.setState(homeAddress.getState());
            physicalAddress.setPostalCode(homeAddress.getPostalCode());
            physicalAddress.setCountryOrRegion(homeAddress.getCountryOrRegion());
            contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Home, physicalAddress);
        }

        Address businessAddress = contactRestoreItem.getBusinessAddress();
        if (Objects.nonNull(businessAddress)) {
            PhysicalAddressEntry physicalAddress = new PhysicalAddressEntry();
            physicalAddress.setCity(businessAddress.getCity());
            physicalAddress.setStreet(businessAddress.getStreet());
            physicalAddress.setState(businessAddress.getState());
            physicalAddress.setPostalCode(businessAddress.getPostalCode());
            physicalAddress.setCountryOrRegion(businessAddress.getCountryOrRegion());
            contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Business, physicalAddress);
        }

        Address otherAddress = contactRestoreItem.getOtherAddress();
        if (Objects.nonNull(otherAddress)) {
            PhysicalAddressEntry physicalAddress = new PhysicalAddressEntry();
            physicalAddress.setCity(otherAddress.getCity());
            physicalAddress.setStreet(otherAddress.getStreet());
            physicalAddress.setState(otherAddress.getState());
            physicalAddress.setPostalCode(otherAddress.getPostalCode());
            physicalAddress.setCountryOrRegion(otherAddress.getCountryOrRegion());
            contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Other, physicalAddress);
        }

        // Each postal address lands under the key that matches its type. Types other than home,
        // business and other are not written.
        List<Address> postalAddresses = contactRestoreItem.getPostalAddresses();
        if (Objects.nonNull(postalAddresses) && !postalAddresses.isEmpty()) {
            for (Address postalAddress : postalAddresses) {
                PhysicalAddressEntry physicalAddress = new PhysicalAddressEntry();
                physicalAddress.setCity(postalAddress.getCity());
                physicalAddress.setStreet(postalAddress.getStreet());
                physicalAddress.setState(postalAddress.getState());
                physicalAddress.setPostalCode(postalAddress.getPostalCode());
                physicalAddress.setCountryOrRegion(postalAddress.getCountryOrRegion());

                switch (postalAddress.getType()) {
                    case "home":
                        contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Home, physicalAddress);
                        break;
                    case "business":
                        contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Business, physicalAddress);
                        break;
                    case "other":
                        contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Other, physicalAddress);
                        break;
                }
            }
        }

        // Categories are set only when at least one is present.
        List<String> categories = contactRestoreItem.getCategories();
        if (Objects.nonNull(categories)) {
            StringList categoriesItems = new StringList();
            for (String category : categories) {
                categoriesItems.add(category);
            }
            if (categoriesItems.getSize() > 0) {
                contact.setCategories(categoriesItems);
            }
        }

        // Up to three IM addresses are written, in order, to ImAddress1, ImAddress2 and
        // ImAddress3; any further ones are dropped.
        List<String> imAddresses = contactRestoreItem.getImAddresses();
        if (Objects.nonNull(imAddresses)) {
            List<ImAddressKey> keys = new ArrayList<>(Arrays.asList(ImAddressKey.ImAddress1, ImAddressKey.ImAddress2, ImAddressKey.ImAddress3));
            ListIterator<ImAddressKey> imAddressKeyListIterator = keys.listIterator();
            for (String imAddress : imAddresses) {
                if (imAddressKeyListIterator.hasNext()) {
                    contact.getImAddresses().setImAddressKey(imAddressKeyListIterator.next(), imAddress);
                }
            }
        }
    }

    /**
     * Reverses getPhoneType and also accepts "business2" and "home2". "other" and any unknown type
     * map to OtherTelephone.
     */
    private PhoneNumberKey getPhoneKeyFromType(String typePhone) {
        switch (typePhone) {
            case "telex":
                return PhoneNumberKey.Telex;
            case "callback":
                return PhoneNumberKey.Callback;
            case "mobile":
                return PhoneNumberKey.MobilePhone;
            case "tty":
                return PhoneNumberKey.TtyTddPhone;
            case "business":
                return PhoneNumberKey.BusinessPhone;
            case "business2":
                return PhoneNumberKey.BusinessPhone2;
            case "organizationMain":
                return PhoneNumberKey.CompanyMainPhone;
            case "otherFax":
                return PhoneNumberKey.OtherFax;
            case "home":
                return PhoneNumberKey.HomePhone;
            case "home2":
                return PhoneNumberKey.HomePhone2;
            case "assistant":
                return PhoneNumberKey.AssistantPhone;
            case "homeFax":
                return PhoneNumberKey.HomeFax;
            case "businessFax":
                return PhoneNumberKey.BusinessFax;
            case "pager":
                return PhoneNumberKey.Pager;
            case "radio":
                return PhoneNumberKey.RadioPhone;
            case "car":
                return PhoneNumberKey.CarPhone;
            case "other":
            default:
                return PhoneNumberKey.OtherTelephone;
        }
    }

    /**
     * Searches the given folder for an item whose OriginalExternalId property equals the row's
     * external id and whose display name equals the row's display name. The two conditions are
     * combined with And, and only the first match is returned. No results give null.
     */
    private Item findEwsItemByOriginalExternalIdProperty(ExchangeService service, FolderId orgFolderId) throws Exception {
        getSessionFactory().log("attempt to find original contact", contactRow);
        ExtendedPropertyDefinition externalIdProp = new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings,
                "OriginalExternalId", MapiPropertyType.String);
        SearchFilter filterExternalId = new SearchFilter.IsEqualTo(externalIdProp, contactRow.getExternalId());
        SearchFilter filterDisplayName = new SearchFilter.IsEqualTo(ContactSchema.DisplayName, contactRow.getDisplayName());
        SearchFilter.SearchFilterCollection filters = new SearchFilter.SearchFilterCollection(LogicalOperator.And,
                filterExternalId, filterDisplayName);
        FindItemsResults<Item> findResults = CommonUtils.valueOrDefault(
                service.findItems(orgFolderId, filters, new ItemView(1)), FindItemsResults::new);
        return CommonUtils.valueOrEmpty(findResults.getItems()).stream().findFirst().orElse(null);
    }
}
