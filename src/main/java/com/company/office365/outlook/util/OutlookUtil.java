/*
 * Helpers for backing up and restoring Outlook mailbox data. They turn stored rows and live Graph
 * items (contacts, calendar events, messages, OneNote items) into protocol builders, and they
 * build the filter and expand strings for extended-property queries. They also look up
 * incremental-backup attributes and mark rows that are left over from a parent point as deleted.
 * Target-mailbox folders are found or created through the session's folder gate, and the results
 * are cached in the session factory. The session factory passed into each method is the only
 * shared state, since every member here is static.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.LoggerUtils;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.AttendeeType;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Address;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.EventType;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.MessageHeader;
import com.company.office365.outlook.gate.model.item.Phone;
import com.company.office365.outlook.gate.model.item.WebSite;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.HtmlUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.controller.remote.protocol.JavaProtocol;
import com.company.controller.remote.protocol.OlrProtocol;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

import static com.company.product.util.CommonUtils.valueOrDefault;
import static com.company.product.util.CommonUtils.valueOrEmpty;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Cannot be instantiated. All fields are static constants and all methods are static, so any
 * per-run state comes from the session factory argument, for example its cached values and its
 * detailed counters.
 */
public final class OutlookUtil {

    /**
     * A compile-time constant fixed at false.
     */
    public static final boolean ONE_NOTE_ENABLED = false;

    /**
     * Marker text searched with contains(): inside BACKUP_INFO point attributes by
     * isBackupCreatedWithEwsApi, and inside the backup or recovery additional-parameter strings by
     * the needTo…WithMsGraphApiOnly checks.
     */
    public static final String MS_GRAPH_ATTRIBUTE = "MS_GRAPH_API";

    public static final String SOURCE_MAILBOX_NAME_CACHE_KEY = "SOURCE_MAILBOX_NAME_CACHE_KEY";
    public static final String SOURCE_MAILBOX_MAIL_CACHE_KEY = "SOURCE_MAILBOX_MAIL_CACHE_KEY";

    public static final String TARGET_MAILBOX_MAIL_CACHE_KEY = "TARGET_MAILBOX_MAIL_CACHE_KEY";
    public static final String TARGET_MAILBOX_NAME_CACHE_KEY = "TARGET_MAILBOX_NAME_CACHE_KEY";

    /**
     * Service error codes matched as substrings of exception messages. ERROR_FOLDER_EXISTS is how
     * getOrCreateMailFolder tells that a folder it tried to create already exists.
     */
    public static final String ERROR_ATTACHMENT_SIZE = "ErrorAttachmentSizeShouldNotBeLessThanMinimumSize";
    public static final String INVALID_GROUP = "ErrorInvalidGroup";
    public static final String ERROR_FOLDER_EXISTS = "ErrorFolderExists";
    public static final String MAILBOX_NOT_ENABLED_REST_API = "MailboxNotEnabledForRESTAPI";

    public static final String SYSTEM_TIME_TAG = "SystemTime";
    public static final String SINGLE_VALUE_EXTENDED_PROPERTIES = "singleValueExtendedProperties";

    /**
     * Every FAKE_* id below starts with this prefix. getFolderType matches ids with startsWith, so
     * an id may carry a suffix after one of these values and still resolve.
     */
    public static final String FAKE_PREFIX = "fake_";

    /**
     * Synthetic root id. wrapFakeFolder puts it on the wrapper folder, and getFolderIds returns it
     * alone when no folder id survives filtering. It is not in getFolderType's table, so passing
     * it there throws an unsupported exception.
     */
    public static final String FAKE_FOLDER_ID = "fake_root_folder_id";
    public static final String FAKE_MAIL_FOLDER_ID = "fake_mail_folder_id";
    public static final String FAKE_CONTACT_FOLDER_ID = "fake_contact_folder_id";
    public static final String FAKE_CALENDAR_FOLDER_ID = "fake_calendar_folder_id";
    public static final String FAKE_IN_PLACE_FOLDER_ID = "fake_in-place_folder_id";
    public static final String FAKE_IN_PLACE_HOLD_FOLDER_ID = "fake_in-place-hold_folder_id";
    public static final String FAKE_PUBLIC_FOLDER_ID = "fake_public_folder_id";
    public static final String FAKE_LITIGATION_HOLD_FOLDER_ID = "fake_litigation-hold_folder_id";
    public static final String FAKE_ONE_NOTES_FOLDER_ID = "fake_one_notes_folder_id";

    /**
     * Display names returned by getFolderName for each folder type. CONTACT and CONTACT_GROUP
     * share "Contacts". The Planner and OneNote names are not among getFolderName's results.
     */
    public static final String BASE_MAIL_FOLDER_NAME = "Mail";
    public static final String BASE_PLAN_FOLDER_NAME = "Planner";
    public static final String BASE_CONTACT_FOLDER_NAME = "Contacts";
    public static final String BASE_CALENDAR_FOLDER_NAME = "Calendar";
    public static final String BASE_ONE_NOTE_FOLDER_NAME = "OneNote";
    public static final String BASE_PUBLIC_FOLDER_NAME = "Public Folders";
    public static final String BASE_IN_PLACE_FOLDER_NAME = "In-Place Archive";
    public static final String BASE_IN_PLACE_HOLD_FOLDER_NAME = "In-Place Hold";
    public static final String BASE_LITIGATION_HOLD_FOLDER_NAME = "Litigation Hold";

    public static final String MS_GRAPH_MESSAGE_TYPE = "#microsoft.graph.message";
    public static final String EVENT_MESSAGE_TYPE = "#microsoft.graph.eventMessage";
    public static final String EVENT_MESSAGE_REQUEST_TYPE = "#microsoft.graph.eventMessageRequest";

    public static final String TARGET_RECOVERY_KEY_USER = "target_recovery_user";

    public static final String OUTBOX_FOLDER_NAME = "outbox";
    public static final String VALUE_PATH = "$value";

    /**
     * Exact, case-sensitive display names. The hold root lookups pick DISCOVERY_HOLDS_FOLDER for
     * in-place hold and PURGES_FOLDER for litigation hold from the children of the
     * recoverable-items root.
     */
    public static final String DISCOVERY_HOLDS_FOLDER = "DiscoveryHolds";
    public static final String DELETIONS_FOLDER = "Deletions";
    public static final String PURGES_FOLDER = "Purges";
    public static final String SUBSTRATE_HOLDS_FOLDER = "SubstrateHolds";
    public static final String VERSIONS_FOLDER = "Versions";

    /**
     * Names used as levels of the restore folder chain. CUSTOM_ROOT_LEGACY_ITEMS_FOLDER_NAME is
     * the first level in getOrCreateCustomMailFolderForContactGroups, and
     * CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME is both the last level and the session cache key
     * there.
     */
    public static final String CUSTOM_ROOT_LEGACY_ITEMS_FOLDER_NAME = "Recovered Legacy Items";
    public static final String CUSTOM_ROOT_PUBLIC_FOLDER_NAME = "Public Folder Content";
    public static final String CUSTOM_ROOT_IN_PLACE_FOLDER_NAME = "Archive Mailbox Content";
    public static final String CUSTOM_ROOT_IN_PLACE_HOLD_FOLDER_NAME = "In-Place Hold Content";
    public static final String CUSTOM_ROOT_LITIGATION_HOLD_FOLDER_NAME = "Litigation Hold Content";
    public static final String CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME = "Contact Groups";
    public static final String CUSTOM_ROOT_GROUP_MAILBOX_FOLDER_NAME = "Group Mailboxes";
    /**
     * Well-known folder names placed as the parent segment of mailFolders/{id}/childFolders paths,
     * for example users/{user}/mailFolders/MsgFolderRoot/childFolders for the mail root listing.
     */
    public static final String WELL_KNOWN_ROOT_FOLDER_MAIL = "MsgFolderRoot";
    public static final String WELL_KNOWN_ROOT_FOLDER_IN_PLACE = "ArchiveMsgFolderRoot";
    public static final String WELL_KNOWN_ROOT_FOLDER_HOLD_TYPE = "RecoverableItemsRoot";
    /**
     * Query parameter set to the string "true" on child-folder listings so that hidden folders are
     * returned as well.
     */
    public static final String INCLUDE_HIDDEN_FOLDERS_PARAM = "includeHiddenFolders";

    public static final String LICENSE_EXCHANGE_ONLINE_PLAN_2 = "19ec0d23-8335-4cbd-94ac-6050e30712fa";
    public static final String ENTERPRISEPACKPLUS_STUDENT = "98b6e773-24d4-4c0d-a968-6e787a1f8204";
    public static final String M365EDU_A3_FACULTY = "4b590615-0888-425a-a965-b3bf7789848d";
    public static final String LICENSE_MS365_E3 = "05e9a617-0261-4cee-bb44-138d3ef5d965";
    public static final String LICENSE_MS365_E5 = "f30db892-07e9-47e9-837c-80727f46fd3d";
    public static final String EXCHANGE_S_ENTERPRISE = "EXCHANGE_S_ENTERPRISE";
    public static final String EXCHANGE_S_STANDARD = "EXCHANGE_S_STANDARD";
    public static final String EXCHANGE_S_DESKLESS = "EXCHANGE_S_DESKLESS";

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. The upload chunk size is defined as the same value, so
     * each uploaded chunk is as large as the small-attachment limit.
     */
    public static final int MAX_SIZE_SMALL_ATTACHMENT = 4 * 1024 * 1024;
    public static final int ATTACHMENT_UPLOAD_CHUNK_SIZE = MAX_SIZE_SMALL_ATTACHMENT;

    /**
     * Length limits. Of these, only the two OneNote limits are chosen by code in this class, in
     * getMaxOneNoteNameLength.
     */
    public static final int MAX_CALENDAR_ORGANIZER_LENGTH = 255;
    public static final int MAX_CALENDAR_LOCATION_LENGTH = 255;
    public static final int MAX_CALENDAR_SUBJECT_LENGTH = 255;
    public static final int MAX_CONTACT_NAME_LENGTH = 255;
    public static final int MAX_CONTACT_GENERATION_LENGTH = 64;
    public static final int MAX_MESSAGE_SUBJECT_LENGTH = 255;
    public static final int MAX_FOLDER_NAME_LENGTH = 255;
    public static final int MAX_IMMUTABLE_ID_LENGTH = 255;
    public static final int MAX_RECIPIENT_ADDRESS_LENGTH = 255;
    public static final int MAX_RECIPIENT_NAME_LENGTH = 255;
    public static final int MAX_EMAIL_ADDRESS_LENGTH = 255;
    public static final int MAX_ATTACHMENT_NAME_LENGTH = 255;
    public static final int MAX_CONTENT_ID_LENGTH = 1024;
    public static final int MAX_ONE_NOTE_NOTEBOOK_NAME_LENGTH = 128;
    public static final int MAX_ONE_NOTE_OTHER_NAME_LENGTH = 50;

    public static final String FILE_ATTACHMENT = "#microsoft.graph.fileAttachment";
    public static final String ITEM_ATTACHMENT = "#microsoft.graph.itemAttachment";
    public static final String REFERENCE_ATTACHMENT = "#microsoft.graph.referenceAttachment";

    /**
     * Property tags passed to pidTag and pidTagHex. A long constant yields a "Long" prefix and an
     * int yields "Integer" unless a class is given. For example, pidTag(PID_TAG_ITEM_SIZE) gives
     * "Long 3592", since 0x0E08 = 14*256 + 8 = 3592.
     */
    public static final long PID_TAG_ITEM_SIZE = 0x0E08;
    public static final long PID_TAG_CONTENT_COUNT = 0x3602;
    public static final int PID_TAG_MESSAGE_FLAGS = 0x0E07;
    public static final int PID_TAG_CLIENT_SUBMIT_TIME = 57;
    public static final int PID_TAG_MESSAGE_DELIVERY_TIME = 0x0E06;
    public static final int PID_TAG_CAR_TELEPHONE_NUMBER = 0x3A1E;
    public static final int PID_TAG_COMPANY_MAIN_TELEPHONE_NUMBER = 0x3A57;
    public static final int PID_TAG_CALLBACK_TELEPHONE_NUMBER = 0x3A02;
    public static final int PID_TAG_TELEX_NUMBER = 0x3A2C;
    public static final int PID_TAG_TELECOMMUNICATIONS_DEVICE_FOR_DEAF_TELEPHONE_NUMBER = 0x3A4B;

    public static final String PID_NAME_MEETING_DO_NOT_FORWARD_ID = "{00020329-0000-0000-C000-000000000046}";  // PidNameMeetingDoNotForward
    public static final String PID_NAME_MEETING_DO_NOT_FORWARD_NAME = "DoNotForward"; // PidNameMeetingDoNotForward
    public static final String PID_ORIGINAL_EXTERNAL_ID = "OriginalExternalId";
    public static final String PS_PUBLIC_STRINGS_ID = "{00020329-0000-0000-C000-000000000046}"; // PSPublicStrings
    public static final int PID_TAG_SEARCH_KEY = 0x300B;

    public static final int PID_TAG_EXTENDED_FOLDER_FLAGS = 0x36DA;

    public static final int PID_LID_NOTE_COLOR = 0x8B00;
    public static final String PID_LID_NOTE_COLOR_ID = "0006200e-0000-0000-c000-000000000046";
    public static final int PID_TAG_HAS_RULES = 0x663A;
    public static final int PR_FLAG_STATUS = 0x1090;

    /**
     * Used by createStickyNotesStubFolder: the lowercase value is both the id and the well-known
     * name of the stub, and the label is its display name.
     */
    public static final String STICKY_NOTE_LABEL = "Notes";
    public static final String STICKY_NOTE_ID = "notes";

    public static final String CUSTOM_TIMEZONE = "tzone://Microsoft/Custom";
    public static final String UTC_TIMEZONE = "tzone://Microsoft/Utc";
    public static final String UTC_LABEL = "UTC";

    /**
     * Zones for which applyTimeZone returns the timestamp unchanged. Membership is checked with
     * List.contains, so a zone must be the same enum constant to be skipped.
     */
    private static final List<MSTimeZone> SKIP_BIND_TIME_ZONES = Stream.of(
            MSTimeZone.BV_UTC,

            MSTimeZone.BF_GREENWICH_STANDARD_TIME,
            MSTimeZone.CI_GREENWICH_STANDARD_TIME,
            MSTimeZone.FO_GMT_STANDARD_TIME,
            MSTimeZone.GM_GREENWICH_STANDARD_TIME,
            MSTimeZone.GH_GREENWICH_STANDARD_TIME,
            MSTimeZone.GG_GMT_STANDARD_TIME,
            MSTimeZone.GN_GREENWICH_STANDARD_TIME,
            MSTimeZone.GW_GREENWICH_STANDARD_TIME,
            MSTimeZone.IS_GREENWICH_STANDARD_TIME,
            MSTimeZone.IE_GMT_STANDARD_TIME,
            MSTimeZone.JE_GMT_STANDARD_TIME,
            MSTimeZone.LR_GREENWICH_STANDARD_TIME,
            MSTimeZone.ML_GREENWICH_STANDARD_TIME,
            MSTimeZone.IM_GMT_STANDARD_TIME,
            MSTimeZone.MR_GREENWICH_STANDARD_TIME,
            MSTimeZone.MA_MOROCCO_STANDARD_TIME,
            MSTimeZone.PT_GMT_STANDARD_TIME,
            MSTimeZone.SH_GREENWICH_STANDARD_TIME,
            MSTimeZone.ST_GREENWICH_STANDARD_TIME,
            MSTimeZone.SN_GREENWICH_STANDARD_TIME,
            MSTimeZone.SL_GREENWICH_STANDARD_TIME,
            MSTimeZone.TG_GREENWICH_STANDARD_TIME,
            MSTimeZone.GB_GMT_STANDARD_TIME
    ).collect(Collectors.toList());

    private OutlookUtil() {
        // Utility class
    }

    /**
     * Row-only conversion: with no live Contact, only the fields stored on the row are filled.
     */
    public static OlrProtocol.ExchangeContact.Builder contactToProtobuf(ContactRow contactRow) {
        return contactToProtobuf(contactRow, null);
    }

    public static OlrProtocol.ExchangeContact.Builder contactToProtobuf(
            ContactRow contactRow,
            Contact contact) {
        // Base fields come from the stored row. Cell and car phone are joined with a space after
        // empties are dropped, so cell "111" with an empty car phone gives "111", and both present
        // give "111 222". The id is the row's vid.
        OlrProtocol.ExchangeContact.Builder builder = OlrProtocol.ExchangeContact.newBuilder()
                .setBusinessPhone(valueOrEmpty(contactRow.getBusinessPhone()))
                .setCellPhone(
                        Stream.of(
                                valueOrEmpty(contactRow.getCellPhone()),
                                valueOrEmpty(contactRow.getCarPhone())
                        )
                                .filter(StringUtils::notEmpty)
                                .collect(Collectors.joining(" "))
                )
                .setEmail(valueOrEmpty(contactRow.getEmailAddress()))
                .setName(valueOrEmpty(contactRow.getDisplayName()))
                .setId(contactRow.toVid());

        // With a live Contact, richer fields are added, and some base values set above, such as
        // email, are overwritten.
        if (nonNull(contact)) {
            List<Phone> phones = collectPhones(contactRow, contact);
            builder.addAllPhones(phones
                    .stream()
                    .map(n -> OlrProtocol.ExchangeContactProperty.newBuilder()
                            .setValue(n.getNumber())
                            .setType(n.getType())
                            .build())
                    .collect(Collectors.toList()));

            // A null address list is treated as empty, so no address entries are added rather than
            // failing.
            List<Address> addresses = valueOrDefault(contact.getPostalAddresses(), Collections::emptyList);
            builder.addAllAddresses(addresses
                    .stream()
                    .map(n -> OlrProtocol.ExchangeContactProperty.newBuilder()
                            .setValue(collectAddress(n))
                            .setType(n.getType())
                            .build())
                    .collect(Collectors.toList()));

            // Epoch seconds by integer division of milliseconds, so fractions of a second are
            // dropped; 1,500 ms becomes 1.
            if (nonNull(contact.getBirthday())) {
                builder.setBirthday(contact.getBirthday().getTime() / Constants.MILLIS_IN_SECOND);
            }

            if (nonNull(contact.getWeddingAnniversary())) {
                builder.setAnniversary(contact.getWeddingAnniversary().getTime() / Constants.MILLIS_IN_SECOND);
            }

            // Email precedence: all addresses from the list joined with spaces, else the single
            // emailAddress, else the row value set in the base builder stays.
            if (!CollectionUtils.isEmpty(contact.getEmailAddresses())) {
                builder.setEmail(contact.getEmailAddresses().stream()
                        .map(EmailAddress::getAddress)
                        .collect(Collectors.joining(" ")));
            } else if (nonNull(contact.getEmailAddress())) {
                builder.setEmail(valueOrEmpty(contact.getEmailAddress().getAddress()));
            }

            builder.setManager(valueOrEmpty(contact.getManager()));
            builder.setAssistant(valueOrEmpty(contact.getAssistantName()));
            builder.setFirstName(valueOrEmpty(contact.getGivenName()));
            builder.setLastName(valueOrEmpty(contact.getSurname()));
            builder.setMiddleName(valueOrEmpty(contact.getMiddleName()));
            builder.setTitle(valueOrEmpty(contact.getTitle()));
            builder.setSuffix(valueOrEmpty(contact.getGeneration()));
            builder.setYomiName(
                    Stream.of(
                            valueOrEmpty(contact.getYomiGivenName()),
                            valueOrEmpty(contact.getYomiSurname())
                    )
                            .filter(StringUtils::notEmpty)
                            .collect(Collectors.joining(" "))
            );
            builder.setYomiCompany(valueOrEmpty(contact.getYomiCompanyName()));
            builder.setNickname(valueOrEmpty(contact.getNickName()));
            builder.setSignificantOther(valueOrEmpty(contact.getSpouseName()));
            builder.setCompany(valueOrEmpty(contact.getCompanyName()));
            builder.setPosition(valueOrEmpty(contact.getJobTitle()));

            List<WebSite> websites = valueOrDefault(contact.getWebsites(), Collections::emptyList);
            builder.addAllWebSites(websites
                    .stream()
                    .map(n -> OlrProtocol.ExchangeContactProperty.newBuilder()
                            .setValue(n.getAddress())
                            .setType(n.getType())
                            .build())
                    .collect(Collectors.toList()));

            // IM addresses are joined with single spaces; a null list gives "".
            builder.setIm(String.join(" ", valueOrDefault(contact.getImAddresses(), Collections::emptyList)));
            builder.setNotes(valueOrEmpty(contact.getPersonalNotes()));

            // Protobuf string setters throw on null, which is why the other fields go through
            // valueOrEmpty and the description is set only when present.
            if (nonNull(contact.getDescription())) {
                builder.setDesc(contact.getDescription());
            }
        }

        return builder;
    }

    /**
     * Builds the phone list for the protobuf from the contact's own phones, the row's car phone
     * and four extended properties. Entries with empty numbers are removed at the end.
     */
    private static List<Phone> collectPhones(
            ContactRow contactRow,
            Contact contact) {

        List<Phone> phones = new ArrayList<>(valueOrDefault(contact.getPhones(), Collections::emptyList));

        // The car phone comes from the row and is typed "mobile". It is added even when the
        // contact already lists phones, and is removed again below if the row holds none.
        phones.add(createPhone("mobile", contactRow.getCarPhone()));

        List<ExtendedProperty> properties =
                valueOrDefault(contact.getSingleValueExtendedProperties(), Collections::emptyList);

        // Property ids are compared against the hex form, for example
        // pidTagHex(PID_TAG_TELEX_NUMBER, String.class) gives "String 0x3a2c". A property whose id
        // is written in another form does not match. A single property can match at most one
        // branch, since the four ids differ.
        for (ExtendedProperty property : properties) {
            if (Objects.equals(pidTagHex(PID_TAG_TELEX_NUMBER, String.class), property.getId())) {
                phones.add(createPhone("telex", property.getValue()));
            }
            if (Objects.equals(pidTagHex(PID_TAG_TELECOMMUNICATIONS_DEVICE_FOR_DEAF_TELEPHONE_NUMBER, String.class), property.getId())) {
                phones.add(createPhone("tty", property.getValue()));
            }
            if (Objects.equals(pidTagHex(PID_TAG_CALLBACK_TELEPHONE_NUMBER, String.class), property.getId())) {
                phones.add(createPhone("callback", property.getValue()));
            }
            if (Objects.equals(pidTagHex(PID_TAG_COMPANY_MAIN_TELEPHONE_NUMBER, String.class), property.getId())) {
                phones.add(createPhone("organizationMain", property.getValue()));
            }
        }

        // Drops every entry with a null or empty number, including the car phone entry when the
        // row has none and extended properties without a value.
        phones.removeIf(n -> StringUtils.isEmpty(n.getNumber()));

        return phones;
    }

    private static Phone createPhone(String type, String value) {
        Phone phone = new Phone();
        phone.setNumber(value);
        phone.setType(type);
        return phone;
    }

    /**
     * Joins the numbers of every phone whose type equals the given one, separated by spaces. No
     * match yields "". A null type matches phones whose type is null.
     */
    public static String getPhones(List<Phone> phones, String type) {
        return phones
                .stream()
                .filter(n -> Objects.equals(n.getType(), type))
                .map(Phone::getNumber)
                .collect(Collectors.joining(" "));
    }

    /**
     * Joins street, city, state, postal code and country in that order with single spaces,
     * skipping empty parts. A null address yields "".
     */
    private static String collectAddress(Address address) {
        List<String> strings = new ArrayList<>();

        if (nonNull(address)) {
            strings.add(address.getStreet());
            strings.add(address.getCity());
            strings.add(address.getState());
            strings.add(address.getPostalCode());
            strings.add(address.getCountryOrRegion());
        }

        strings.removeIf(StringUtils::isEmpty);
        return String.join(" ", strings);
    }

    /**
     * Converts a calendar row and, if given, the live event into a schedule item. The folder row
     * supplies the read-only flag and, with a live event, the calendar name. Attendees are picked
     * from the shared list by calendar id.
     */
    public static OlrProtocol.ExchangeScheduleItem.Builder calendarToProtobuf(
            CalendarRow calendarRow,
            Calendar calendar,
            List<AttendeeRow> attendeeRows,
            FolderRow folderRow) {

        // Base values from the row. Dates are epoch seconds, and size is truncated to int.
        // Organizer, location and subject are passed without valueOrEmpty, so the row must hold
        // non-null values for them.
        OlrProtocol.ExchangeScheduleItem.Builder builder = OlrProtocol.ExchangeScheduleItem.newBuilder()
                .setScheduled(calendarRow.getCreated().getTime() / Constants.MILLIS_IN_SECOND)
                .setStarDate(calendarRow.getStart().getTime() / Constants.MILLIS_IN_SECOND)
                .setEndDate(calendarRow.getEnd().getTime() / Constants.MILLIS_IN_SECOND)
                .setFlags(OutlookUtil.getCalendarFlags(calendarRow, folderRow))
                .setSize(calendarRow.getSize().intValue())
                .setOrganizer(calendarRow.getOrganizer())
                .setLocation(calendarRow.getLocation())
                .setSubject(calendarRow.getSubject())
                .setId(calendarRow.toVid());

        // With a live event, the HTML body, location, categories, reminder, calendar name and
        // re-derived start and end replace or extend the row values.
        if (nonNull(calendar)) {
            Body body = calendar.getBody();

            if (nonNull(body)) {
                builder.setHtml(body.getContent());
            }

            builder.setLocation(valueOrEmpty(calendar.getLocation().getDisplayName()));
            builder.addAllCategory(valueOrDefault(calendar.getCategories(), Collections::emptyList));

            // Reminder minutes are set only when the row marks a reminder; a null minutes value
            // becomes 0.
            if (calendarRow.isReminder()) {
                builder.setRemindMe(valueOrDefault(calendar.getReminderMinutesBeforeStart(), 0));
            }

            builder.setCalendar(valueOrEmpty(folderRow.getDisplayName()));

            // Each end is shifted back by its original zone's offset through unbindTimeZone. For a
            // zone whose getUtc() is "UTC+05:30", a 12:00 start is sent as 06:30. Skipped zones
            // leave the time as is.
            MSTimeZone startTimeZone = MSTimeZone.getUtcByTimezone(calendar.getOriginalStartTimeZone());
            MSTimeZone endTimeZone = MSTimeZone.getUtcByTimezone(calendar.getOriginalEndTimeZone());

            builder.setStarDate(unbindTimeZone(startTimeZone, calendarRow.getStart()).getTime() / Constants.MILLIS_IN_SECOND)
                    .setEndDate(unbindTimeZone(endTimeZone, calendarRow.getEnd()).getTime() / Constants.MILLIS_IN_SECOND);
        } else {
            // Without a live event, the row's stored categories string is added as one single
            // category entry.
            builder.addCategory(valueOrEmpty(calendarRow.getCategories()));
        }

        // Only attendees whose calendar id equals this row's id are kept, resource attendees are
        // excluded, and the attendee names are what is sent.
        builder.addAllAttendees(attendeeRows
                .stream()
                .filter(n -> Objects.equals(calendarRow.getId(), n.getCalendarId()))
                .filter(n -> !Objects.equals(n.getType(), AttendeeType.RESOURCE))
                .map(AttendeeRow::getName)
                .collect(Collectors.toList())
        );

        return builder;
    }

    /**
     * Row-only conversion: recipients come from the stored rows because no live Message is passed.
     */
    public static OlrProtocol.ExchangeMessage.Builder messageToProtobuf(
            MessageRow messageRow,
            List<RecipientRow> recipientRows) {
        return messageToProtobuf(messageRow, null, recipientRows);
    }

    /**
     * Creates a fresh builder with the row's vid and delegates to the four-argument form, which
     * fills the rest.
     */
    public static OlrProtocol.ExchangeMessage.Builder messageToProtobuf(
            MessageRow messageRow,
            Message message,
            List<RecipientRow> recipientRows) {
        OlrProtocol.ExchangeMessage.Builder builder = OlrProtocol.ExchangeMessage.newBuilder()
                .setId(messageRow.toVid());
        return messageToProtobuf(messageRow, message, recipientRows, builder);
    }

    /**
     * Fills a given builder from the row, the optional live message and the recipient rows. The
     * summary from/to/cc/bcc fields and the full recipient list come from the same per-type
     * recipient lists.
     */
    public static OlrProtocol.ExchangeMessage.Builder messageToProtobuf(
            MessageRow messageRow,
            Message message,
            List<RecipientRow> recipientRows,
            OlrProtocol.ExchangeMessage.Builder builder) {
        // Received time is in epoch seconds, size is truncated to int, and flags come from
        // getMessageFlags. The id is set again here so callers that pass their own builder also
        // get it.
        builder.setReceived(messageRow.getReceived().getTime() / Constants.MILLIS_IN_SECOND)
                .setSize(messageRow.getSize().intValue())
                .setSubject(messageRow.getSubject())
                .setFlags(getMessageFlags(messageRow))
                .setId(messageRow.toVid());

        if (nonNull(message)) {
            Body body = message.getBody();

            if (nonNull(body)) {
                // Only TEXT bodies go to the text field; every other content type, including null,
                // is sent as HTML.
                if (body.getContentType() == BodyType.TEXT) {
                    builder.setText(body.getContent());
                } else {
                    builder.setHtml(body.getContent());
                }
            }
            // The unique body, when present, is sent as the alternative text whatever its content
            // type.
            Body uniqueBody = message.getUniqueBody();

            if (nonNull(uniqueBody)) {
                builder.setTextAlternative(uniqueBody.getContent());
            }

            // The header list's toString() is stored as the header, so its format follows the list
            // and element toString implementations.
            List<MessageHeader> internetMessageHeaders = message.getInternetMessageHeaders();
            if (nonNull(internetMessageHeaders)) {
                builder.setHeader(internetMessageHeaders.toString());
            }
        }

        // Narrows the shared recipient rows to this message once, so each per-type lookup below
        // scans only its own rows.
        List<RecipientRow> messageRecipientRows = recipientRows.stream()
                .filter(n -> Objects.equals(messageRow.getId(), n.getMessageId()))
                .collect(Collectors.toList());

        // Each type fills its summary field from the joined names and appends its entries. The
        // recipient list therefore ends up ordered FROM, BCC, TO, CC, then SENDER.
        List<OlrProtocol.ExchangeRecipient> fromRecipient = getRecipient(messageRecipientRows, message, RecipientType.FROM);
        builder.setFrom(getRecipientName(fromRecipient));
        builder.addAllRecipients(fromRecipient);

        List<OlrProtocol.ExchangeRecipient> bccRecipient = getRecipient(messageRecipientRows, message, RecipientType.BCC);
        builder.setBcc(getRecipientName(bccRecipient));
        builder.addAllRecipients(bccRecipient);

        List<OlrProtocol.ExchangeRecipient> toRecipient = getRecipient(messageRecipientRows, message, RecipientType.TO);
        builder.setTo(getRecipientName(toRecipient));
        builder.addAllRecipients(toRecipient);

        List<OlrProtocol.ExchangeRecipient> ccRecipient = getRecipient(messageRecipientRows, message, RecipientType.CC);
        builder.setCc(getRecipientName(ccRecipient));
        builder.addAllRecipients(ccRecipient);

        // Sender entries are appended to the recipient list only; there is no summary field for
        // them.
        builder.addAllRecipients(getRecipient(messageRecipientRows, message, RecipientType.SENDER));

        // Builds a "CC:" line from the CC names joined with ";", e.g. "CC:first;second", and sets
        // it as the header. This replaces any value taken from the internet message headers above.
        String ccRecipients = getRecipientName(ccRecipient, ";");
        if (StringUtils.notEmpty(ccRecipients)) {
            builder.setHeader(String.join("\n", String.join(":", RecipientType.CC.name(), ccRecipients)));
        }

        return builder;
    }

    /**
     * Prefers recipients from the live message. It falls back to the stored rows of the same type
     * when the message is null or yields no contacts of that type, for example an empty or null CC
     * list.
     */
    private static List<OlrProtocol.ExchangeRecipient> getRecipient(
            List<RecipientRow> messageRecipients,
            Message message,
            RecipientType type) {
        List<Contact> contacts = getContacts(message, type);

        if (!CollectionUtils.isEmpty(contacts)) {
            return contacts.stream()
                    .map(n -> {
                        EmailAddress emailAddress = n.getEmailAddress();
                        return OutlookUtil.createRecipient(emailAddress.getName(), emailAddress.getAddress(), type);
                    })
                    .collect(Collectors.toList());
        }

        // The fallback builds recipients from the stored name and address of the rows whose type
        // matches.
        return messageRecipients.stream()
                .filter(n -> Objects.equals(n.getType(), type))
                .map(n -> OutlookUtil.createRecipient(n.getName(), n.getAddress(), type))
                .collect(Collectors.toList());
    }

    /**
     * Maps a recipient type to the live message's contacts. It returns null when the message is
     * null or FROM/SENDER is absent, which getRecipient treats like an empty list. Any other type
     * throws.
     */
    private static List<Contact> getContacts(
            Message message,
            RecipientType type) {
        if (nonNull(message)) {
            switch (type) {
                case CC:
                    return message.getCcRecipients();
                case TO:
                    return message.getToRecipients();
                case BCC:
                    return message.getBccRecipients();
                case FROM: {
                    Contact from = message.getFrom();
                    if (nonNull(from)) return Collections.singletonList(from);
                    break;
                }
                case SENDER: {
                    Contact sender = message.getSender();
                    if (nonNull(sender)) {
                        return Collections.singletonList(sender);
                    }
                }
                break;
                default:
                    throw CommonException.build("Unknown contact type \"%s\"", type);
            }
        }

        return null;
    }

    /**
     * Name and address are set only when non-empty, so an absent name leaves hasName() false and
     * getRecipientName then shows the address instead.
     */
    public static OlrProtocol.ExchangeRecipient createRecipient(
            String name,
            String address,
            RecipientType type) {
        OlrProtocol.RecipientType recipientType = getRecipientType(type);
        OlrProtocol.ExchangeRecipient.Builder builder = OlrProtocol.ExchangeRecipient.newBuilder().setType(recipientType);

        if (StringUtils.notEmpty(name)) {
            builder.setName(name);
        }

        if (StringUtils.notEmpty(address)) {
            builder.setAddress(address);
        }

        return builder.build();
    }

    /**
     * Maps by enum constant name. It returns null when the protocol enum has no constant with the
     * same name.
     */
    private static OlrProtocol.RecipientType getRecipientType(RecipientType type) {
        try {
            return OlrProtocol.RecipientType.valueOf(type.name());
        } catch (Exception ignore) {
            return null;
        }
    }

    private static String getRecipientName(List<OlrProtocol.ExchangeRecipient> recipients) {
        return getRecipientName(recipients, " ");
    }

    /**
     * Uses each recipient's name, or its address when no name was set, and joins them with the
     * separator. An empty result is replaced by "Unknown" in square brackets.
     */
    private static String getRecipientName(List<OlrProtocol.ExchangeRecipient> recipients, String separator) {
        String name = recipients.stream()
                .map(n -> n.hasName() ? n.getName() : n.getAddress())
                .collect(Collectors.joining(separator));
        if (StringUtils.isEmpty(name)) {
            return StringUtils.wrapSquareBrackets("Unknown");
        } else {
            return name;
        }
    }

    /**
     * Bits: 0x200 for a reminder, 0x10 for an attachment, 1 for a read-only folder, plus the
     * importance bits. For example, a reminder with an attachment in a writable folder at normal
     * importance gives 0x200|0x10|0x10000 = 0x10210.
     */
    private static int getCalendarFlags(CalendarRow calendarRow, FolderRow folderRow) {
        int flags = 0;

        if (calendarRow.isReminder()) {
            flags |= 0x200;
        }

        if (calendarRow.hasAttachment()) {
            flags |= 0x10;
        }

        if (folderRow.isReadOnly()) {
            flags |= 1;
        }

        return getImportanceFlag(flags, calendarRow.getImportance());
    }

    /**
     * Bits: 1 for read, 4 for a non-draft, 0x10 for an attachment, 0x100 for flagged, plus the
     * importance bits. A read, sent message with an attachment at normal importance gives
     * 1|4|0x10|0x10000 = 0x10015.
     */
    private static int getMessageFlags(MessageRow messageRow) {
        int flags = 0;

        if (messageRow.isRead()) {
            flags |= 1;
        }

        if (!messageRow.isDraft()) {
            flags |= 4;
        }

        if (messageRow.hasAttachment()) {
            flags |= 0x10;
        }

        if (messageRow.isFlagged()) {
            flags |= 0x100;
        }

        return getImportanceFlag(flags, messageRow.getImportance());
    }

    /**
     * LOW adds no bit, HIGH adds 0x20000 and any other value adds 0x10000. A null importance
     * leaves the flags unchanged.
     */
    public static int getImportanceFlag(int flags, Importance importance) {

        if (nonNull(importance)) {
            switch (importance) {
                case LOW:
                    flags |= 0;
                    break;
                case HIGH:
                    flags |= 0x20000;
                    break;
                default:
                    flags |= 0x10000;
                    break;
            }
        }

        return flags;
    }

    /**
     * Re-parents all current top-level folders under one synthetic root with an empty label and
     * FAKE_FOLDER_ID. The list is read before clearFolders so the old folders can be added back as
     * subfolders.
     */
    public static void wrapFakeFolder(OlrProtocol.ExchangeMailbox.Builder mailboxRequestBuilder) {
        List<OlrProtocol.ExchangeFolder> foldersList = mailboxRequestBuilder.getFoldersList();
        mailboxRequestBuilder.clearFolders();

        mailboxRequestBuilder.addFolders(
                OlrProtocol.ExchangeFolder.newBuilder()
                        .addAllSubfolders(foldersList)
                        .setLabel("")
                        .setId(OutlookUtil.FAKE_FOLDER_ID)
        );
    }

    /**
     * The one-argument forms pick the class from the parameter type: a long gives "Long 0x…" and
     * an int gives "Integer 0x…".
     */
    public static String pidTagHex(long id) {
        return pidTagHex(id, Long.class);
    }

    public static String pidTagHex(int id) {
        return pidTagHex(id, Integer.class);
    }

    /**
     * Hex form with lowercase digits, for example pidTagHex(0x3A2C, String.class) gives "String
     * 0x3a2c".
     */
    public static String pidTagHex(long id, Class clazz) {
        return pidTag("0x" + Long.toHexString(id), clazz);
    }

    /**
     * Decimal form named after the boxed runtime class, for example a long 3592 gives "Long 3592".
     * A null id throws on getClass().
     */
    public static String pidTag(Object id) {
        return pidTag(id, id.getClass());
    }

    public static String pidTag(Object id, Class clazz) {
        return pidTag(id, clazz.getSimpleName());
    }

    /**
     * Formats as "<name> <id>". Every pidTag variant ends here.
     */
    public static String pidTag(Object id, String name) {
        return String.format("%s %s", name, id);
    }

    /**
     * Formats a named property id as "<type> <id> Name <name>".
     */
    public static String pidTagName(Object id, String type, String name) {
        return String.format("%s %s Name %s", type, id, name);
    }

    /**
     * Builds the id of the named property OriginalExternalId in the property set held by
     * PID_NAME_MEETING_DO_NOT_FORWARD_ID, typed as String.
     */
    public static String getOriginalExternalIdPropertyId() {
        return pidTagName(PID_NAME_MEETING_DO_NOT_FORWARD_ID, String.class.getSimpleName(), PID_ORIGINAL_EXTERNAL_ID);
    }

    public static boolean allowBackupMessage(Message message) {
        return nonNull(message);
    }

    public static boolean allowBackupContact(Contact contact) {
        return nonNull(contact);
    }

    /**
     * Null events are rejected, as are events of type OCCURRENCE or EXCEPTION, so only other event
     * types are backed up.
     */
    public static boolean allowBackupCalendar(Calendar calendar) {
        return nonNull(calendar)
                && !Objects.equals(calendar.getEventType(), EventType.OCCURRENCE)
                && !Objects.equals(calendar.getEventType(), EventType.EXCEPTION);
    }

    /**
     * A null canEdit counts as editable. The outbox is excluded by a case-insensitive name match,
     * so "Outbox" and "OUTBOX" are both skipped.
     */
    public static boolean allowBackupFolder(Folder folder) {
        return nonNull(folder)
                && CommonUtils.<Boolean>valueOrDefault(folder.getCanEdit(), true)
                && !Objects.equals(valueOrEmpty(folder.getDisplayName()).toLowerCase(), OUTBOX_FOLDER_NAME);
    }

    /**
     * Produces "singleValueExtendedProperties($filter=Id eq 'Long 3592')" using the decimal pidTag
     * form.
     */
    public static String getExpandItemSize() {
        return String.format("singleValueExtendedProperties($filter=Id eq '%s')", pidTag(PID_TAG_ITEM_SIZE));
    }

    public static String getExpandItemCount() {
        return String.format("singleValueExtendedProperties($filter=Id eq '%s')", pidTag(PID_TAG_CONTENT_COUNT));
    }

    /**
     * Joins the ids into OR clauses, for example ("A","B") gives
     * "singleValueExtendedProperties($filter=(Id eq 'A') OR (Id eq 'B'))".
     */
    public static String getExpandSingleCanonicalProperty(String... properties) {
        return String.format("%s($filter=(Id eq '%s'))", SINGLE_VALUE_EXTENDED_PROPERTIES, String.join("') OR (Id eq '", properties));
    }

    /**
     * Splits a body into pieces of at most 2048 bytes for storage. HTML is stripped of tags first.
     * A null body, or a body with null content, yields an empty list.
     */
    public static List<String> splittingBody(SessionFactory<?, ?> sessionFactory, Body body) {
        List<String> bodies = new ArrayList<>();

        if (nonNull(body)) {
            String text = valueOrDefault(body.getContent(), "");
            if (body.getContentType() == BodyType.HTML) {
                text = HtmlUtils.clearTags(text);
            }

            // The value correction runs after tag stripping, so it sees the text that is actually
            // stored.
            text = HtmlUtils.correctValuePgSQL(text);

            try {
                // Uses the platform default charset to get and rebuild bytes. For 5,000 bytes the
                // pieces are 2048, 2048 and 904 bytes.
                byte[] bytes = text.getBytes();
                for (int start = 0; start < bytes.length; start += 2048) {
                    byte[] bodyPart = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 2048));
                    bodies.add(new String(bodyPart));
                }
            } catch (RuntimeException ex) {
                // Logs the whole text as Base64 for diagnosis and rethrows the same exception, so
                // the caller still sees the failure.
                sessionFactory.error(String.format("Failed to split message body content: \"%s\"",
                        LoggerUtils.objectToBase64(text)), ex);
                throw ex;
            }
        }

        return bodies;
    }

    /**
     * Walks parent ids through the folder DAO up to the folder whose parent id is empty, then
     * prepends the owner's display name. For folder "Sub" under root "Inbox" owned by user U, the
     * result is "U/Inbox/Sub". A null folder gives "".
     */
    public static <S extends OutlookSessionFactory<?, ?>> String getFullFolderPath(S sessionFactory, FolderRow folderRow) {
        if (isNull(folderRow)) return "";

        UserRow userRow = sessionFactory.getDaoFactory().getUserDao().get(folderRow.getUserId());

        List<String> paths = new ArrayList<>();
        while (true) {
            paths.add(folderRow.getDisplayName());
            if (StringUtils.isEmpty(folderRow.getParentId())) {
                paths.add(userRow.getDisplayName());
                Collections.reverse(paths);
                return String.join("/", paths);
            }
            folderRow = sessionFactory.getDaoFactory().getFolderDao().get(folderRow.getParentId());
        }
    }

    /**
     * Only a CommonException with code RETRY_REACHED counts. Then a notification warning is added
     * and logged before true is returned; any other throwable returns false with no side effect.
     */
    public static boolean isRetryReached(Throwable th, OutlookSessionFactory<?, ?> sessionFactory, String details) {
        if (th instanceof CommonException ex) {
            if (Objects.equals(ExceptionCode.RETRY_REACHED, ex.getCode())) {
                sessionFactory.addWarning(NotificationService.ID.error327, details);
                sessionFactory.warn("retry reached {}", details);
                return true;
            }
        }

        return false;
    }

    /**
     * Rejects negative offsets with BAD_UPLOAD_REQUEST. Zero and positive offsets are returned
     * unchanged to the caller.
     */
    public static long confirmChunkUploaded(long nextOffset) {
        if (nextOffset < 0) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.BAD_UPLOAD_REQUEST)
                    .setMessage("Attachment chunk upload did not confirm the next offset (got %s)", nextOffset)
                    .build();
        }

        return nextOffset;
    }

    /**
     * Any CommonException with code FORBIDDEN is treated as this case; other codes and other
     * throwable types return false.
     */
    public static boolean isTooManyOneNotesException(Throwable th) {
        if (th instanceof CommonException ex) {
            if (Objects.equals(ExceptionCode.FORBIDDEN, ex.getCode())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches by prefix in the table's order, so an id carrying a suffix after a fake folder id
     * still resolves. Ids not in the table, including FAKE_FOLDER_ID, throw an unsupported
     * exception.
     */
    public static FolderType getFolderType(String id) {
        Object[][] objects = {
                {FAKE_MAIL_FOLDER_ID, FolderType.MAIL},
                {FAKE_CONTACT_FOLDER_ID, FolderType.CONTACT},
                {FAKE_CALENDAR_FOLDER_ID, FolderType.CALENDAR},
                {FAKE_IN_PLACE_FOLDER_ID, FolderType.IN_PLACE},
                {FAKE_PUBLIC_FOLDER_ID, FolderType.PUBLIC_FOLDER},
                {FAKE_IN_PLACE_HOLD_FOLDER_ID, FolderType.IN_PLACE_HOLD},
                {FAKE_LITIGATION_HOLD_FOLDER_ID, FolderType.LITIGATION_HOLD}
        };

        for (Object[] object : objects) {
            if (id.startsWith((String) object[0])) {
                return (FolderType) object[1];
            }
        }

        throw CommonException.unsupported(id);
    }

    /**
     * Builds a base item with name, type flag and vid. A null display name becomes "".
     */
    public static JavaProtocol.BaseItem.Builder oneNoteRowToProtobufBuilder(OneNoteRow row) {

        return JavaProtocol.BaseItem.newBuilder()
                .setName(valueOrEmpty(row.getDisplayName()))
                .setFlags(getOneNoteFlags(row))
                .setId(row.toVid());
    }

    /**
     * NOTEBOOKS maps to 4096, SECTIONS to 8192 and PAGES to 16384; a null or any other type gives
     * 0.
     */
    private static int getOneNoteFlags(OneNoteRow row) {
        OneNoteType type = row.getType();

        if (nonNull(type)) {
            switch (type) {
                case NOTEBOOKS:
                    return 4096;
                case SECTIONS:
                    return 8192;
                case PAGES:
                    return 16384;
            }
        }

        return 0;
    }

    /**
     * Only NOTEBOOKS gets the 128 limit; every other value, including null, gets 50.
     */
    public static int getMaxOneNoteNameLength(OneNoteType type) {

        return OneNoteType.NOTEBOOKS.equals(type)
                ? MAX_ONE_NOTE_NOTEBOOK_NAME_LENGTH
                : MAX_ONE_NOTE_OTHER_NAME_LENGTH;
    }

    public static DetailedInfo getOneNoteDetailedInfo(OutlookSessionFactory<?, ?> sessionFactory, OneNoteType type) {
        switch (type) {
            case NOTEBOOKS:
                return sessionFactory.getDetailedNotebooks();

            case SECTIONS:
                return sessionFactory.getDetailedSections();

            case PAGES:
                return sessionFactory.getDetailedPages();

            default:
                throw CommonException.unsupported(type);
        }
    }

    public static String getOneNotePath(OneNoteType type) {
        switch (type) {
            case NOTEBOOKS:
                return "notebooks";
            case SECTIONS:
                return "sections";
            case PAGES:
                return "pages";

            default:
                throw CommonException.unsupported(type);
        }
    }

    /**
     * Steps down the hierarchy: notebooks to sections, sections to pages. PAGES returns null
     * because pages have no child type.
     */
    public static OneNoteType getChildOneNoteType(OneNoteType type) {

        switch (type) {
            case NOTEBOOKS:
                return OneNoteType.SECTIONS;

            case SECTIONS:
                return OneNoteType.PAGES;

            case PAGES:
                return null;

            default:
                throw CommonException.unsupported(type);

        }
    }

    /**
     * Both wrappers read a value of the parent point via getAttributeValue for the given
     * container; they differ only in the attribute code.
     */
    public static String getDeltaLink(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String containerId) {
        return getAttributeValue(sessionFactory, pointRow, containerId, AttributeCode.DELTA_LINK);
    }

    public static String getLastModified(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String containerId) {
        return getAttributeValue(sessionFactory, pointRow, containerId, AttributeCode.DELTA_BY_LAST_MODIFIED);
    }

    /**
     * Reads attributes of the parent point in pages of 100 and returns the text after the first
     * "|" of the first value that starts with containerId. It returns "" when there is no parent
     * or no match. A matching value with no "|" is returned whole, because indexOf gives -1.
     */
    public static String getAttributeValue(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String containerId, AttributeCode attributeCode) {
        if (StringUtils.notEmpty(pointRow.getParentId())) {
            PointAttributeRow pointAttributeFilter = new PointAttributeRow();
            pointAttributeFilter.setPointId(pointRow.getParentId());
            pointAttributeFilter.setCode(attributeCode);

            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                    .setOffset(0)
                    .setLimit(100);

            List<PointAttributeRow> pointAttributeRows;
            do {
                pointAttributeRows = sessionFactory.getDaoFactory().getPointAttributeDao().getRows(pointAttributeFilter, daoCriteriaBuilder);
                // The offset is advanced before the page is scanned, so the next query reads the
                // following 100 rows. The loop stops at the first empty page.
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
                for (PointAttributeRow pointAttributeRow : pointAttributeRows) {
                    String value = pointAttributeRow.getValue();
                    // This is a prefix match on the stored value, so the value must begin with the
                    // container id.
                    if (value.startsWith(containerId)) {
                        return value.substring(value.indexOf("|") + 1);
                    }
                }

            } while (!pointAttributeRows.isEmpty());
        }

        return "";
    }

    /**
     * Returns false as soon as a BACKUP_INFO attribute contains the marker. A point with no such
     * attribute, or with no attributes at all, counts as EWS-made and returns true.
     */
    public static boolean isBackupCreatedWithEwsApi(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        List<PointAttributeRow> pointAttributeRows = sessionFactory.getDaoFactory().getPointAttributeDao().getAll(pointRow.getId());
        for (PointAttributeRow pointAttributeRow : pointAttributeRows) {
            if (AttributeCode.BACKUP_INFO.equals(pointAttributeRow.getCode()) && pointAttributeRow.getValue().contains(MS_GRAPH_ATTRIBUTE)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when the backup additional parameters are non-empty and contain the marker.
     */
    public static boolean needToBackupWithMsGraphApiOnly(SessionFactory<?, ?> sessionFactory) {
        String additionalParameters = ProtobufUtil.getBackupAdditionalParams(sessionFactory);
        return StringUtils.notEmpty(additionalParameters) && additionalParameters.contains(MS_GRAPH_ATTRIBUTE);
    }

    public static boolean needToRestoreWithMsGraphApiOnly(SessionFactory<?, ?> sessionFactory) {
        String additionalParameters = ProtobufUtil.getRecoveryAdditionalParams(sessionFactory);
        return StringUtils.notEmpty(additionalParameters) && additionalParameters.contains(MS_GRAPH_ATTRIBUTE);
    }

    /**
     * True when the API mode differs between the last point and now: the point was made with EWS
     * and Graph-only is now requested, or it was made with Graph and Graph-only is no longer
     * requested.
     */
    public static boolean apiModeChanged(SessionFactory<?, ?> sessionFactory, PointRow lastPointRow) {
        return isBackupCreatedWithEwsApi(sessionFactory, lastPointRow) == needToBackupWithMsGraphApiOnly(sessionFactory);
    }

    /**
     * Two Prefer header values: immutable ids, and a page size equal to limit, for example
     * "odata.maxpagesize=999".
     */
    public static String[] getPreferHeaders(int limit) {
        return new String[]{
                "IdType=\"ImmutableId\"",
                "odata.maxpagesize=" + limit
        };
    }

    /**
     * Fixed item type ids for the four archive, hold and public folder types. Mail, contact,
     * calendar and other types throw an unsupported exception.
     */
    public static int getItemTypeId(FolderType folderType) {

        switch (folderType) {
            case IN_PLACE:
                return 64;

            case IN_PLACE_HOLD:
                return 256;

            case PUBLIC_FOLDER:
                return 16384;

            case LITIGATION_HOLD:
                return 1024;

            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * In debug mode only, unwraps the received rows and logs them against the existing rows.
     * Outside debug nothing runs, not even the unwrapping.
     */
    public static <R extends Row> void showDifference(
            SessionFactory<?, ?> sessionFactory,
            Dao<R> dao,
            List<R> existsRows,
            List<? extends AbstractWrapper<R>> wrappers,
            int[] checkSumIndexes,
            int externalIdIndex) {
        if (!sessionFactory.isDebug()) return;

        List<R> receivedRows = wrappers.stream()
                .map(AbstractWrapper::getItem)
                .collect(Collectors.toList());

        showDifferenceRows(sessionFactory, dao, existsRows, receivedRows, checkSumIndexes, externalIdIndex);
    }

    /**
     * For each received row, finds an existing row with the same value at externalIdIndex. If one
     * is found, it reloads that row by primary key and logs the differences over checkSumIndexes;
     * otherwise it logs the row as new. Only the first match is compared.
     */
    public static <R extends Row> void showDifferenceRows(
            SessionFactory<?, ?> sessionFactory,
            Dao<R> dao,
            List<R> existsRows,
            List<R> receivedRows,
            int[] checkSumIndexes,
            int externalIdIndex) {
        if (!sessionFactory.isDebug()) return;

        for (R receivedRow : receivedRows) {
            boolean isNew = true;

            for (R existsRow : existsRows) {
                if (!Objects.equals(existsRow.getColumnValue(externalIdIndex), receivedRow.getColumnValue(externalIdIndex))) continue;

                isNew = false;
                // Reloads the stored row through the DAO using its primary key columns as the
                // filter, so the comparison uses the full persisted values rather than the list
                // entry.
                existsRow = dao.get(existsRow, DaoCriteria.newBuilder()
                        .setFilterColumns(RowUtils.buildColumns(existsRow, existsRow.getPrimaryIndexes()))
                        .build());

                sessionFactory.log("Detect difference \"{}\"", receivedRow);

                RowUtils.logDifference(sessionFactory.getLogger(), existsRow, receivedRow, checkSumIndexes);
                break;
            }

            if (isNew) {
                sessionFactory.log("Received new \"{}\"", receivedRow);
            }
        }
    }

    /**
     * Returns the ids of folders of the given type across the parent points of an incremental
     * point. Contact groups are included only under a matching parent, and deleted folders are
     * excluded. A non-incremental point returns an empty list.
     */
    public static List<String> getFolderIds(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, FolderType folderType) {
        if (!Objects.equals(BackupType.INCREMENTAL, pointRow.getType())) return Collections.emptyList();

        FolderRow folderFilter = new FolderRow();
        // Filter column 7 receives all parent point ids, so folders from every earlier point in
        // the chain are read.
        folderFilter.setColumnValue(7, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        // A CONTACT_GROUP request filters as CONTACT so that groups can be kept below their parent
        // contact folders.
        FolderType filterFolderType = folderType;
        if (Objects.equals(FolderType.CONTACT_GROUP, folderType)) {
            filterFolderType = FolderType.CONTACT;
        }

        // Filter column 4 always holds two type ids, the filter type and CONTACT_GROUP, so groups
        // are read whatever type was asked for.
        folderFilter.setColumnValue(4, Stream.of(filterFolderType, FolderType.CONTACT_GROUP).map(FolderType::getId).collect(Collectors.toList()));

        // Collapses folders recorded in several points to one per external id, keeping the row
        // with the largest id by its natural ordering.
        List<FolderRow> folderRows = sessionFactory.getDaoFactory().getFolderDao().getRows(folderFilter)
                .stream()
                .collect(Collectors.groupingBy(FolderRow::getExternalId, Collectors.mapping(Function.identity(), Collectors.toList())))
                .values()
                .stream()
                .map(n -> n.stream().max(Comparator.comparing(FolderRow::getId)).get())
                .collect(Collectors.toList());

        // Groups are taken out and added back below only if some kept folder of the filter type
        // has an id equal to the group's parent id. For a MAIL request, groups under contact
        // folders are therefore dropped.
        List<FolderRow> contactGroupRows = folderRows.stream()
                .filter(n -> Objects.equals(FolderType.CONTACT_GROUP, n.getType()))
                .collect(Collectors.toList());

        folderRows.removeAll(contactGroupRows);

        for (FolderRow contactGroupRow : contactGroupRows) {
            boolean addToList = false;

            for (FolderRow folderRow : folderRows) {
                if (Objects.equals(folderRow.getId(), contactGroupRow.getParentId()) && Objects.equals(folderRow.getType(), filterFolderType)) {
                    addToList = true;
                    break;
                }
            }

            if (addToList) {
                folderRows.add(contactGroupRow);
            }
        }

        // For a CONTACT_GROUP request, the contact folders that served as parents are removed,
        // leaving only the groups.
        if (Objects.equals(FolderType.CONTACT_GROUP, folderType)) {
            folderRows.removeIf(n -> Objects.equals(FolderType.CONTACT, n.getType()));
        }

        // Folders whose latest row has DELETE status are dropped; what is returned are the row
        // ids, not the external ids.
        List<String> folderIds = folderRows.stream()
                .filter(n -> !Objects.equals(Status.DELETE, n.getStatus()))
                .map(FolderRow::getId)
                .collect(Collectors.toList());

        // An empty result is replaced by the fake root id, so callers always receive at least one
        // id.
        if (folderIds.isEmpty()) {
            folderIds.add(OutlookUtil.FAKE_FOLDER_ID);
        }

        return folderIds;
    }

    /**
     * Passes the message DAO with id column 0 and processDeletedMessage as the per-row step. It
     * does nothing unless the point is incremental.
     */
    public static void writeRemainingMessagesAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        writeRemainingAsDeleted(sessionFactory, pointRow, sessionFactory.getDaoFactory().getMessageDao(), 0, messageRow -> processDeletedMessage(sessionFactory, pointRow, messageRow), "messages");
    }

    /**
     * For stream repositories, reports the removal of each attachment blob and then the message
     * blob. It then turns the row into a new DELETE row owned by the current point.
     */
    public static void processDeletedMessage(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, MessageRow messageRow) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            List<MailAttachmentRow> attachmentRows = sessionFactory.getDaoFactory().getMailAttachmentDao().getRows(Collections.singletonList(messageRow.getId()));

            for (MailAttachmentRow attachmentRow : attachmentRows) {
                File blobFile = sessionFactory.getDaoFactory().getFileDao().getFile(attachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                sessionFactory.getPipeProvider().fileRemoved(blobFile);
            }

            File blobFile = sessionFactory.getDaoFactory().getFileDao().getFile(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL);
            sessionFactory.getPipeProvider().fileRemoved(blobFile);
        }

        // The blob files are resolved before generateId replaces the row's id, so the lookups see
        // the row as it was loaded.
        messageRow.generateId(sessionFactory);
        messageRow.setPointId(pointRow.getId());
        messageRow.setStatus(Status.DELETE);
    }

    public static void writeRemainingContactsAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        writeRemainingAsDeleted(sessionFactory, pointRow, sessionFactory.getDaoFactory().getContactDao(), 0, contactRow -> processDeletedContact(sessionFactory, pointRow, contactRow), "contacts");
    }

    /**
     * For stream repositories, reports the removal of both the contact blob and its photo blob,
     * then reassigns the id and point and sets DELETE status.
     */
    public static void processDeletedContact(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, ContactRow contactRow) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            sessionFactory.getPipeProvider().fileRemoved(sessionFactory.getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT));
            sessionFactory.getPipeProvider().fileRemoved(sessionFactory.getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO));
        }

        contactRow.generateId(sessionFactory);
        contactRow.setPointId(pointRow.getId());
        contactRow.setStatus(Status.DELETE);
    }

    public static void writeRemainingCalendarsAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        writeRemainingAsDeleted(sessionFactory, pointRow, sessionFactory.getDaoFactory().getCalendarDao(), 0, calendarRow -> processDeletedCalendar(sessionFactory, pointRow, calendarRow), "calendars");
    }

    /**
     * Same pattern as messages: event attachment blobs first, then the event blob, then a new id,
     * the current point and DELETE status.
     */
    public static void processDeletedCalendar(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, CalendarRow calendarRow) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            List<CalendarAttachmentRow> attachmentRows = sessionFactory.getDaoFactory().getCalendarAttachmentDao().getRows(Collections.singletonList(calendarRow.getId()));

            for (CalendarAttachmentRow attachmentRow : attachmentRows) {
                File blobFile = sessionFactory.getDaoFactory().getFileDao().getFile(attachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                sessionFactory.getPipeProvider().fileRemoved(blobFile);
            }

            File blobFile = sessionFactory.getDaoFactory().getFileDao().getFile(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT);
            sessionFactory.getPipeProvider().fileRemoved(blobFile);
        }

        calendarRow.generateId(sessionFactory);
        calendarRow.setPointId(pointRow.getId());
        calendarRow.setStatus(Status.DELETE);
    }

    /**
     * For incremental points, repeatedly takes a batch of leftover rows, deletes their temporary
     * entries by the id in column idIndex, lets the consumer turn each row into a deletion record,
     * and saves the batch. Totals and timings are logged once a batch comes back empty.
     */
    public static <R extends Row> void writeRemainingAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, IncrementalBackupDao<R> dao, int idIndex, Consumer<R> consumer, String type) {
        if (!Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) return;

        int selectedCount = 0;
        long selectElapsed = 0;

        int deletedCount = 0;
        long deletedElapsed = 0;

        int savedCount = 0;
        long savedElapsed = 0;

        long start;
        // The loop ends only when getDeleted returns an empty list. Each pass therefore relies on
        // deleteTempLastSavepoint removing the rows it just returned, so that the next call yields
        // new rows.
        while (true) {
            start = DatetimeUtils.nowMillis();
            List<R> rows = dao.getDeleted();
            selectElapsed += DatetimeUtils.nowMillis() - start;

            sessionFactory.elapsed(start, "Selected %s %s", rows.size(), type);

            selectedCount += rows.size();
            if (rows.isEmpty()) {
                sessionFactory.info("Total selected {} {}, time: {}", selectedCount, type, ConverterUtils.formatTime(selectElapsed));

                sessionFactory.info("Total deleted {} {}, time: {}", deletedCount, type, ConverterUtils.formatTime(deletedElapsed));

                sessionFactory.info("Total saved {} {}, time: {}", savedCount, type, ConverterUtils.formatTime(savedElapsed));

                return;
            }

            start = DatetimeUtils.nowMillis();

            // The value at idIndex is cast to String, so that column must hold strings or the cast
            // throws.
            int count = dao.deleteTempLastSavepoint(rows.stream().map(n -> (String) n.getColumnValue(idIndex)).collect(Collectors.toList()));
            sessionFactory.elapsed(start, "Deleted %s %s", count, type);

            deletedElapsed += DatetimeUtils.nowMillis() - start;
            deletedCount += count;

            // The consumer runs after the temporary delete and before saving, so the saved rows
            // carry the new id, point and status set by the consumer.
            for (R row : rows) {
                consumer.accept(row);
            }

            start = DatetimeUtils.nowMillis();
            count = dao.saveTotal(rows);
            sessionFactory.elapsed(start, "Saved %s %s", count, type);

            savedElapsed += DatetimeUtils.nowMillis() - start;
            savedCount += count;
        }
    }

    /**
     * Same batching as writeRemainingAsDeleted, except that rows are only tested, not changed
     * here. Every fetched row has its temporary entry deleted, but only rows accepted by
     * deleteAndKeep are saved.
     */
    public static <R extends Row> void filterAndWriteRemainingAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, IncrementalBackupDao<R> dao, int idIndex, Predicate<R> deleteAndKeep, String type) {
        if (!Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) return;

        int selectedCount = 0;
        long selectElapsed = 0;

        int deletedCount = 0;
        long deletedElapsed = 0;

        int savedCount = 0;
        long savedElapsed = 0;

        long start;
        while (true) {
            start = DatetimeUtils.nowMillis();
            List<R> rows = dao.getDeleted();
            selectElapsed += DatetimeUtils.nowMillis() - start;

            sessionFactory.elapsed(start, "Selected %s %s", rows.size(), type);

            selectedCount += rows.size();
            if (rows.isEmpty()) {
                sessionFactory.info("Total selected {} {}, time: {}", selectedCount, type, ConverterUtils.formatTime(selectElapsed));

                sessionFactory.info("Total deleted {} {}, time: {}", deletedCount, type, ConverterUtils.formatTime(deletedElapsed));

                sessionFactory.info("Total saved {} {}, time: {}", savedCount, type, ConverterUtils.formatTime(savedElapsed));

                return;
            }

            start = DatetimeUtils.nowMillis();

            int deleted = dao.deleteTempLastSavepoint(rows.stream().map(n -> (String) n.getColumnValue(idIndex)).collect(Collectors.toList()));
            sessionFactory.elapsed(start, "Deleted %s %s", deleted, type);

            deletedElapsed += DatetimeUtils.nowMillis() - start;
            deletedCount += deleted;

            // Rows rejected by the predicate are still removed from the temporary set above, so
            // they are not returned again by the next getDeleted call.
            List<R> rowsToPersist = rows.stream().filter(deleteAndKeep).collect(Collectors.toList());

            start = DatetimeUtils.nowMillis();
            int saved = dao.saveTotal(rowsToPersist);
            sessionFactory.elapsed(start, "Saved %s %s", saved, type);

            savedElapsed += DatetimeUtils.nowMillis() - start;
            savedCount += saved;
        }
    }

    /**
     * Builds a filter over item size and five phone-related properties. These use the decimal
     * pidTag form, for example "(Id eq 'Long 3592') or (Id eq 'String 14892') or …", with 14892 =
     * 0x3A2C.
     */
    public static String expandAdditionalContactInfo() {
        List<String> ids = new ArrayList<>();

        ids.add(pidTag(PID_TAG_ITEM_SIZE));
        ids.add(pidTag(PID_TAG_TELEX_NUMBER, String.class));
        ids.add(pidTag(PID_TAG_CAR_TELEPHONE_NUMBER, String.class));
        ids.add(pidTag(PID_TAG_CALLBACK_TELEPHONE_NUMBER, String.class));
        ids.add(pidTag(PID_TAG_COMPANY_MAIN_TELEPHONE_NUMBER, String.class));
        ids.add(pidTag(PID_TAG_TELECOMMUNICATIONS_DEVICE_FOR_DEAF_TELEPHONE_NUMBER, String.class));

        return String.format("%s($filter=%s)"
                , SINGLE_VALUE_EXTENDED_PROPERTIES
                , ids.stream().map(n -> String.format("(Id eq '%s')", n)).collect(Collectors.joining(" or "))
        );
    }

    /**
     * Uses a fixed message about missing API permissions; the wording mentions the target
     * mailbox's mail address.
     */
    public static String generateErrorDescription(UserRow userRow) {
        String reason = "Some objects could not be recovered because required API permissions are missing.";
        return generateErrorDescription(userRow, reason);
    }

    private static String generateErrorDescription(UserRow userRow, String reason) {
        // A null user gives "unknown" as the mailbox name instead of failing.
        String mailboxName = userRow != null ? userRow.getMail() : "unknown";
        return String.format("Cannot recover to \"%s\" mailbox. %s", mailboxName, reason);
    }

    /**
     * Maps folder types to their base names, with CONTACT and CONTACT_GROUP sharing "Contacts".
     * Any type without a base name throws an unsupported exception.
     */
    public static String getFolderName(FolderType type) {
        switch (type) {
            case IN_PLACE:
                return BASE_IN_PLACE_FOLDER_NAME;
            case IN_PLACE_HOLD:
                return BASE_IN_PLACE_HOLD_FOLDER_NAME;
            case PUBLIC_FOLDER:
                return BASE_PUBLIC_FOLDER_NAME;
            case LITIGATION_HOLD:
                return BASE_LITIGATION_HOLD_FOLDER_NAME;
            case MAIL:
                return BASE_MAIL_FOLDER_NAME;
            case CONTACT:
            case CONTACT_GROUP:
                return BASE_CONTACT_FOLDER_NAME;
            case CALENDAR:
                return BASE_CALENDAR_FOLDER_NAME;

            default:
                throw CommonException.unsupported(type);
        }
    }

    /**
     * bind adds a positive offset and subtracts a negative one; unbind does the opposite. Both use
     * applyTimeZone.
     */
    public static Timestamp bindTimeZone(MSTimeZone timeZone, Timestamp timestamp) {
        return applyTimeZone(timeZone, timestamp, "+", "-");
    }

    public static Timestamp unbindTimeZone(MSTimeZone timeZone, Timestamp timestamp) {
        return applyTimeZone(timeZone, timestamp, "-", "+");
    }

    /**
     * Reads the sign at index 3 of getUtc(), the hours from index 4 up to the colon, and the
     * minutes after the colon. For "UTC-03:00", binding subtracts 3 hours and 0 minutes. Zones in
     * the skip list, or a sign character matching neither operation, return the input unchanged.
     */
    private static Timestamp applyTimeZone(MSTimeZone timeZone, Timestamp timestamp, String addOperation, String minusOperation) {
        if (!SKIP_BIND_TIME_ZONES.contains(timeZone)) {
            DateTime dateTime = new DateTime(timestamp.getTime());
            char operation = timeZone.getUtc().charAt(3);

            int colonIndex = timeZone.getUtc().indexOf(":");

            if (Objects.equals(addOperation.charAt(0), operation)) {
                // Hours and minutes are both applied in the same direction, so an offset of 05:30
                // moves the time by 5 hours and 30 minutes.
                dateTime = dateTime.plusHours(Integer.parseInt(timeZone.getUtc().substring(4, colonIndex)));
                dateTime = dateTime.plusMinutes(Integer.parseInt(timeZone.getUtc().substring(colonIndex + 1)));

                return new Timestamp(dateTime.toDate().getTime());
            } else if (Objects.equals(minusOperation.charAt(0), operation)) {
                dateTime = dateTime.minusHours(Integer.parseInt(timeZone.getUtc().substring(4, colonIndex)));
                dateTime = dateTime.minusMinutes(Integer.parseInt(timeZone.getUtc().substring(colonIndex + 1)));

                return new Timestamp(dateTime.toDate().getTime());
            }
        }

        return timestamp;
    }

    /**
     * Picks the folder-level counter for each folder type. CONTACT_GROUP and other types not
     * listed throw an unsupported exception.
     */
    public static DetailedInfo getDetailedInfo(OutlookSessionFactory<?, ?> sessionFactory, FolderType folderType) {
        switch (folderType) {
            case IN_PLACE:
                return sessionFactory.getDetailedInPlaceFolders();

            case IN_PLACE_HOLD:
                return sessionFactory.getDetailedInPlaceHoldFolders();

            case PUBLIC_FOLDER:
                return sessionFactory.getDetailedPublicFolderFolders();

            case LITIGATION_HOLD:
                return sessionFactory.getDetailedLitigationHoldFolders();

            case MAIL:
                return sessionFactory.getDetailedMailFolders();

            case CONTACT:
                return sessionFactory.getDetailedContactFolders();

            case CALENDAR:
                return sessionFactory.getDetailedCalendarFolders();

            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Same mapping as getDetailedInfo, but returning the item-level counters; the same unlisted
     * types throw.
     */
    public static DetailedInfo getDetailedItemInfo(OutlookSessionFactory<?, ?> sessionFactory, FolderType folderType) {
        switch (folderType) {
            case IN_PLACE:
                return sessionFactory.getDetailedInPlaceItems();

            case IN_PLACE_HOLD:
                return sessionFactory.getDetailedInPlaceHoldItems();

            case PUBLIC_FOLDER:
                return sessionFactory.getDetailedPublicFolderItems();

            case LITIGATION_HOLD:
                return sessionFactory.getDetailedLitigationHoldItems();

            case MAIL:
                return sessionFactory.getDetailedMessages();

            case CONTACT:
                return sessionFactory.getDetailedContacts();

            case CALENDAR:
                return sessionFactory.getDetailedCalendars();

            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Prepares the blobs for the message rows, then loads every attachment whose column 1 holds
     * one of those message ids (column 0 of the message rows) and prepares their blobs as well.
     */
    public static void preloadMessageRelatedBlobsForStreamRepo(OutlookSessionFactory<?, ?> sessionFactory,
                                                               PointRow pointRow,
                                                               List<MessageRow> messageRows) {

        RepositoryUtil.prepareBlobsForRows(sessionFactory, messageRows, pointRow, BlobPrefix.OFFICE365_MAIL);
        List<String> messageRowIds = messageRows.stream()
                .map(row -> (String) row.getColumnValue(0))
                .collect(Collectors.toList());

        MailAttachmentRow attachmentFilter = new MailAttachmentRow();
        attachmentFilter.setColumnValue(1, messageRowIds);

        List<MailAttachmentRow> attachmentRows = sessionFactory.getDaoFactory()
                .getMailAttachmentDao()
                .getRows(attachmentFilter);

        RepositoryUtil.prepareBlobsForRows(sessionFactory, attachmentRows, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
    }

    /**
     * Returns the folder under the mail root where contact groups are restored, creating any
     * missing level. The result is cached in the session under
     * CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME, and a cached value is returned without any request.
     */
    public static Folder getOrCreateCustomMailFolderForContactGroups(OutlookSessionFactory<?, ?> sessionFactory,
                                                                       String targetMailboxId,
                                                                       String groupMailboxName) {
        Folder customFolder = sessionFactory.peekCachedValue(CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME);

        if (customFolder == null) {

            // Without a group mailbox name the chain has two levels; with one it adds "Group
            // Mailboxes" and the group's name between the legacy root and "Contact Groups".
            List<String> folderChain =
                    groupMailboxName == null ?
                            Arrays.asList(
                                    CUSTOM_ROOT_LEGACY_ITEMS_FOLDER_NAME,
                                    CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME
                            ) :
                            Arrays.asList(
                                    CUSTOM_ROOT_LEGACY_ITEMS_FOLDER_NAME,
                                    CUSTOM_ROOT_GROUP_MAILBOX_FOLDER_NAME,
                                    groupMailboxName,
                                    CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME
                            );

            customFolder = OutlookUtil.getOrCreateTargetMailFolder(
                    sessionFactory,
                    targetMailboxId,
                    sessionFactory.getDetailedMailFolders(),
                    WELL_KNOWN_ROOT_FOLDER_MAIL,
                    folderChain
            );

            // The folder is cached only after the whole chain exists; if creation throws, nothing
            // is cached.
            sessionFactory.putCachedValue(CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME, customFolder);
        }

        return customFolder;
    }

    /**
     * Navigates or creates a nested folder hierarchy under rootParentFolderId, e.g. folderNamesChain: ["Recovered Legacy Items",
     * "Contact Groups"]. Creates missing levels in order.
     *
     * @return the deepest (final) Folder found/created
     */
    public static Folder getOrCreateTargetMailFolder(OutlookSessionFactory<?, ?> sessionFactory,
                                                     String targetMailboxId,
                                                     DetailedInfo detailedInfo,
                                                     String rootParentFolderId,
                                                     List<String> folderNameChain) {
        // Each level is looked up or created under the previous level's id, starting from
        // rootParentFolderId. An empty chain makes no requests and returns null.
        Folder folder = null;
        String parentId = rootParentFolderId;
        for (String folderName : folderNameChain) {
            folder = OutlookUtil.getOrCreateMailFolder(sessionFactory, targetMailboxId, detailedInfo, parentId, folderName);
            parentId = folder.getId(); // go deeper
        }
        return folder;
    }

    /**
     * Builds an in-memory folder with id and well-known name "notes" and display name "Notes"; no
     * request is made.
     */
    public static Folder createStickyNotesStubFolder() {
        Folder stubStickyNotesFolder = new Folder();
        stubStickyNotesFolder.setId(OutlookUtil.STICKY_NOTE_ID);
        stubStickyNotesFolder.setWellKnownName(OutlookUtil.STICKY_NOTE_ID);
        stubStickyNotesFolder.setDisplayName(OutlookUtil.STICKY_NOTE_LABEL);
        return stubStickyNotesFolder;
    }

    /**
     * Returns an existing child folder with the given name, matched case-insensitively, or creates
     * it. If creation fails because the folder already exists, it looks the folder up again. The
     * processed counter grows only when this call creates the folder.
     */
    private static Folder getOrCreateMailFolder(OutlookSessionFactory<?, ?> sessionFactory,
                                                String targetMailboxId,
                                                DetailedInfo detailedInfo,
                                                String parentFolderId,
                                                String folderName) {

        // For example, target "t" and parent "MsgFolderRoot" give
        // "users/t/mailFolders/MsgFolderRoot/childFolders", which is used both to list and to
        // create.
        String fullPath = String.join("/", "users", targetMailboxId, "mailFolders", parentFolderId, "childFolders");

        Folder folder = findChildMailFolderByNameIgnoreCase(sessionFactory, fullPath, folderName);
        if (nonNull(folder)) {
            return folder;
        }

        // The create body holds only displayName, so the new folder gets default settings for
        // everything else.
        Map<String, String> body = new HashMap<>();
        body.put("displayName", folderName);

        // Creation uses v1 criteria, while the lookups use beta criteria with hidden folders
        // included.
        GateCriteria criteria = Office365Util.createCriteriaV1(fullPath);
        criteria = criteria.setBody(body, BodyFormat.OBJECT);

        sessionFactory.info("Destination folder \"{}\" does not exist; creating.", folderName);

        try {
            folder = sessionFactory.getGateFactory().getFolderGate().create(criteria);
        } catch (CommonException e) {
            // Only an error whose message contains ErrorFolderExists is recovered from. Any other
            // error, or a failed re-lookup, rethrows the original exception.
            if (!StringUtils.isEmpty(e.getMessage()) && e.getMessage().contains(ERROR_FOLDER_EXISTS)) {
                // Folder already exists (concurrent creation); fetch it and continue
                sessionFactory.info("Destination folder \"{}\" already exists (created concurrently); reusing existing folder.", folderName);
                folder = findChildMailFolderByNameIgnoreCase(sessionFactory, fullPath, folderName);
                if (isNull(folder)) {
                    // re-throw the original exception if still not found
                    throw e;
                }

                return folder;
            }

            throw e;
        }

        sessionFactory.info("Successfully created folder \"{}\" (id={}) under parentId={}.", folderName, folder.getId(), parentFolderId);
        // Counted only on a real creation; reused folders, including the concurrent-creation path
        // above, do not increment it.
        detailedInfo.getProcessedCount().incrementAndGet();
        return folder;
    }

    private static Folder findChildMailFolderByNameIgnoreCase(OutlookSessionFactory<?, ?> sessionFactory,
                                                              String fullPath,
                                                              String folderName) {
        // include hidden folders
        GateCriteria criteria = Office365Util.createCriteriaBeta(fullPath, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());

        // Reads every page from the gate and returns the first folder whose display name equals
        // folderName ignoring case. It returns null when no page has one.
        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (folderName.equalsIgnoreCase(folder.getDisplayName())) {
                    return folder;
                }
            }

        }
        return null;
    }

    /**
     * Hold folder types get their base type name, and other types get the folder's own display
     * name. For example, a litigation hold folder from mailbox m gives "Recovered from Litigation
     * Hold - m".
     */
    public static String getSpecificLegacyFolder(String sourceMailboxName, FolderRow folderRow) {
        if (isSpecificHoldFolders(folderRow.getType())) {
            return String.format("Recovered from %s - %s", getFolderName(folderRow.getType()), sourceMailboxName);
        } else {
            return String.format("Recovered from %s - %s", folderRow.getDisplayName(), sourceMailboxName);
        }
    }

    private static boolean isSpecificHoldFolders(FolderType folderType) {
        return FolderType.IN_PLACE_HOLD.equals(folderType) || FolderType.LITIGATION_HOLD.equals(folderType);
    }

    /**
     * Returns a top-level folder under users/{target}/{endpoint}, looking it up by name and
     * creating it if absent. The result is cached under endpoint plus folder name, so repeat calls
     * in the session make no requests.
     */
    public static Folder getOrCreateLegacyRootFolder(OutlookSessionFactory<?, ?> sessionFactory,
                                                     String targetMailboxId,
                                                     DetailedInfo detailedInfo,
                                                     String endpoint,
                                                     String folderName) {

        // The key is a plain concatenation, e.g. "calendars" + "X" gives "calendarsX". Different
        // endpoint and name pairs with the same concatenation would share one cache entry.
        var folderKey = endpoint + folderName;
        Folder targetFolder = sessionFactory.peekCachedValue(folderKey);
        if (targetFolder != null) {
            return targetFolder;
        }

        String fullPath = String.join("/", "users", targetMailboxId, endpoint);

        GateCriteria criteria = Office365Util.createCriteriaBeta(fullPath, 999);
        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                // Case-insensitive match on display name. This listing does not request hidden
                // folders, unlike findChildMailFolderByNameIgnoreCase.
                if (folder.getDisplayName().equalsIgnoreCase(folderName)) {
                    sessionFactory.putCachedValue(folderKey, folder);
                    return folder;
                }
            }
        }

        Map<String, String> body = new HashMap<>();
        // Calendars take the new name in "name"; every other endpoint uses "displayName".
        if ("calendars".equals(endpoint)) {
            body.put("name", folderName);
        } else {
            body.put("displayName", folderName);
        }

        criteria = Office365Util.createCriteriaV1(fullPath);
        criteria = criteria.setBody(body, BodyFormat.OBJECT);

        sessionFactory.info("Destination folder \"{}\" does not exist; creating.", folderName);
        Folder folder = sessionFactory.getGateFactory().getFolderGate().create(criteria);
        sessionFactory.info("Successfully created folder \"{}\" (id={}) under endpoint={}.", folderName, folder.getId(), endpoint);
        // Counted only when the folder is created here; both the cached path and the found path
        // return before this line.
        detailedInfo.getProcessedCount().incrementAndGet();

        sessionFactory.putCachedValue(folderKey, folder);
        return folder;
    }

    /**
     * Lists the root folders to back up for one user and folder type, each type using its own path
     * and selection rule. Types without a case are logged and throw an unsupported exception.
     */
    public static List<Folder> getRootFolders(OutlookSessionFactory<?, ?> sessionFactory,
                                              String userExternalID,
                                              FolderType folderType) {
        String basePath = String.join("/", "users", userExternalID);

        switch (folderType) {
            case IN_PLACE:
                return getInPlaceRootFolders(sessionFactory, basePath);
            case IN_PLACE_HOLD:
                return getInPlaceHoldRootFolders(sessionFactory, basePath);
            case LITIGATION_HOLD:
                return getLitigationHoldRootFolders(sessionFactory, basePath);
            case MAIL:
                return getMailRootFolders(sessionFactory, basePath);
            case CONTACT:
                return getContactRootFolders(sessionFactory, basePath);
            case CALENDAR:
                return getCalendarRootFolders(sessionFactory, basePath);
            default:
                sessionFactory.info("Unsupported folder type: {}", folderType);
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Lists the mail root's children, hidden ones included, skipping folders that
     * allowBackupFolder rejects with a warning. The sticky-notes stub is appended at the end.
     */
    private static List<Folder> getMailRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "mailFolders", WELL_KNOWN_ROOT_FOLDER_MAIL, "childFolders");

        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());

        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (!allowBackupFolder(folder)) {
                    sessionFactory.warn("Skipping backup items for readonly folder: \"{}\"=>\"{}\"...", folder.getDisplayName(), folder.getId());

                    continue;
                }
                result.add(folder);
            }
        }

        // The stub is added after the listing, so it is present even when no real mail folder
        // passes the filter.
        result.add(createStickyNotesStubFolder());

        return result;
    }

    /**
     * Lists the top-level contact folders without the hidden-folders parameter and skips rejected
     * folders with a warning.
     */
    private static List<Folder> getContactRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "contactFolders");
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999);

        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (!allowBackupFolder(folder)) {
                    sessionFactory.warn("Skipping backup items for readonly folder: \"{}\"=>\"{}\"...", folder.getDisplayName(), folder.getId());
                    continue;
                }
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * Lists the archive root's children, hidden ones included, and keeps only folders that
     * allowBackupFolder accepts. Rejected folders are dropped without a warning.
     */
    private static List<Folder> getInPlaceRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "mailFolders", WELL_KNOWN_ROOT_FOLDER_IN_PLACE, "childFolders");
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());

        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();

            for (Folder folder : folders) {
                if (allowBackupFolder(folder)) {
                    result.add(folder);
                }
            }
        }

        return result;
    }

    /**
     * Lists the user's calendars and skips rejected ones with a warning, the same way as contact
     * folders.
     */
    private static List<Folder> getCalendarRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "calendars");
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999);

        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (!allowBackupFolder(folder)) {
                    sessionFactory.warn("Skipping backup items for readonly folder: \"{}\"=>\"{}\"...", folder.getDisplayName(), folder.getId());
                    continue;
                }
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * Picks the child of the recoverable-items root whose display name is exactly
     * DISCOVERY_HOLDS_FOLDER; no other folder is returned.
     */
    private static List<Folder> getInPlaceHoldRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "mailFolders", WELL_KNOWN_ROOT_FOLDER_HOLD_TYPE, "childFolders");

        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());

        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                // break ends the scan of the current page only; later pages are still read, and
                // any further match on them is added as well.
                if (Objects.equals(folder.getDisplayName(), DISCOVERY_HOLDS_FOLDER)) {

                    result.add(folder);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Same scan as for in-place hold, under the same root, but it selects the folder named exactly
     * PURGES_FOLDER.
     */
    private static List<Folder> getLitigationHoldRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "mailFolders", WELL_KNOWN_ROOT_FOLDER_HOLD_TYPE, "childFolders");

        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());

        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (Objects.equals(folder.getDisplayName(), PURGES_FOLDER)) {
                    result.add(folder);
                    break;
                }
            }
        }

        return result;
    }

}
