/*
 * Static helpers for talking to Exchange Web Services on behalf of a session. getEwsService builds
 * an ExchangeService that authenticates with an OAuth2 client-credentials token, impersonates the
 * user's principal name and traces requests through the session's debug log. Before building it,
 * the method reads the user row and the last recorded EWS exception from the session factory's
 * cache. The remaining methods convert ids, importance and bodies into EWS form. They also sort
 * EWS exceptions into retryable, skippable or fatal cases, and poll until attachment content is
 * available, reporting a warning when it never arrives.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.EwsConfig;
import com.company.office365.outlook.data.EwsIdType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.company.controller.data.ExtendedInfo;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.http.HttpErrorException;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException;
import microsoft.exchange.webservices.data.core.exception.service.remote.CreateAttachmentException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.joda.time.DateTime;

/**
 * Holds only static members and one nested subclass, so the class itself keeps no state between
 * calls.
 */
@SuppressWarnings("unused")
public class EwsUtil {

    private static final boolean DISABLE_EWS_CBT = false;
    public static final String EWS_EXCEPTION = "EWS_EXCEPTION";
    public static final String X_ANCHOR_MAILBOX = "X-AnchorMailbox";
    public static final String EVENT_MESSAGE_CANCELED_EWS_TYPE = "IPM.Schedule.Meeting.Canceled";
    public static final String EVENT_MESSAGE_REQUEST_EWS_TYPE = "IPM.Schedule.Meeting.Request";
    public static final String EVENT_MESSAGE_RESPONSE_EWS_TYPE = "IPM.Schedule.Meeting.Response";
    public static final String EVENT_MESSAGE_RESPONSE_NEG_EWS_TYPE = "IPM.Schedule.Meeting.Resp.Neg";
    public static final String EVENT_MESSAGE_RESPONSE_POS_EWS_TYPE = "IPM.Schedule.Meeting.Resp.Pos";
    public static final String EVENT_MESSAGE_RESPONSE_TENT_EWS_TYPE = "IPM.Schedule.Meeting.Resp.Tent";
    public static final String IPM_ABCH_PERSON = "IPM.AbchPerson";
    public static final String CALENDAR_FOLDER_CLASS_TYPE = "IPF.Appointment";
    public static final String CONTACT_FOLDER_CLASS_TYPE = "IPF.Contact";
    public static final String EMAIL_FOLDER_CLASS_TYPE = "IPF.Note";
    public static final String EMAIL_MESSAGE_ITEM_CLASS_TYPE = "IPM.Note";
    public static final String POST_ITEM_CLASS_TYPE = "IPM.Post";
    public static final String STICKY_NOTE_CLASS_TYPE = "IPM.StickyNote";
    // skip non-email.folder
    public static final String SKIP_FOLDER_CLASS_TYPE = "IPF.Note";
    /**
     * Compared with the name of the ServiceError code in isInvalidIdMalformedError, not with the
     * message text.
     */
    public static final String INVALID_ID_MALFORMED_ERROR = "ErrorInvalidIdMalformed";
    /**
     * Each of the following message fragments is matched with String.contains, so they must stay
     * exact substrings of the server text to keep matching.
     */
    public static final String MS_INTERNAL_SERVER_ERROR_MSG = "An internal server error occurred. The operation failed.";
    public static final String PUBLIC_FOLDER_NO_ACCESS_ERROR_MSG = "There are no public folder servers available";
    public static final String CANNOT_RESTORE_ATTACHMENT_ERROR_MSG = "At least one attachment couldn't be created";
    public static final String EXCEEDS_MAX_SUPPORTED_SIZE_ERROR_MSG = "exceeds the maximum supported size";
    public static final String COUNT_RETRIED_MISMATCH_ERROR_MSG = "The count of retried attachments is not equal to the count of original results";
    public static final String OBJECT_CANNOT_BE_DELETED_ERROR_MSG = "Object cannot be deleted";
    public static final String SPECIFIED_OBJECT_NOT_FOUND_ERROR_MSG = "The specified object was not found in the store";
    public static final String ID_IS_MALFORMED_ERROR_MSG = "Id is malformed";
    public static final String EXPECTED_FOLDER_ID_BUT_ITEM_ID_ERROR_MSG = "Expected a folder Id but received an item Id";
    public static final String OBJECT_CANNOT_BE_DELETED_WARNING =
            "Some items could not be recovered because Microsoft does not allow removing existing items for the specific overwrite behaviour";

    public static final int MAX_RETRY_COUNT_BIND_ATTEMPTS = 5;

    /**
     * Checked by isPublicFolderNoAccessError alongside the PUBLIC_FOLDER_NO_ACCESS_ERROR_MSG
     * message check.
     */
    public static final Set<ServiceError> NO_ACCESS_TO_FOLDER_ERROR_CODES = Stream.of(
            ServiceError.ErrorFolderNotFound,
            ServiceError.ErrorNoPublicFolderReplicaAvailable
    ).collect(Collectors.toSet());

    /**
     * Codes treated as transient by isRepeatableError once the message-based checks there have not
     * thrown. ErrorInvalidUserPrincipalName is included because getEwsService refreshes the
     * principal name when that error is the cached EWS exception.
     */
    private static final Set<ServiceError> REPEATABLE_ERRORS = Stream.of(
            ServiceError.ErrorServerBusy,
            ServiceError.ErrorAccessDenied,
            ServiceError.ErrorInternalServerError,
            ServiceError.ErrorInvalidUserPrincipalName,
            ServiceError.ErrorInternalServerTransientError,
            ServiceError.ErrorMailboxStoreUnavailable,
            ServiceError.ErrorNoRespondingCASInDestinationSite
    ).collect(Collectors.toSet());

    /**
     * Any failure while building the ItemId, including a null id reaching the replace calls, is
     * rethrown wrapped by CommonException.build.
     */
    public static ItemId convertToEwsId(String id) {
        try {
            return new ItemId(convertToEwsFormat(id));
        } catch (Exception ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * Maps the Graph/REST id alphabet back to the EWS one character by character: '-' becomes '/'
     * and '_' becomes '+'. For example "AAMk-ab_c" becomes "AAMk/ab+c".
     */
    public static String convertToEwsFormat(String msGraphId) {
        msGraphId = msGraphId.replace('-', '/');
        msGraphId = msGraphId.replace('_', '+');
        return msGraphId;
    }

    /**
     * Reverse mapping of convertToEwsFormat: "AAMk/ab+c" becomes "AAMk-ab_c". No other characters
     * are changed.
     */
    public static String convertToMsGraphFormat(String ewsId) {
        ewsId = ewsId.replace('/', '-');
        ewsId = ewsId.replace('+', '_');
        return ewsId;
    }

    /**
     * Builds a folder id that points at the well-known folder inside the given mailbox rather than
     * the impersonated user's own mailbox.
     */
    public static FolderId getFolderIdLinkedToMailbox(String targetMailboxStr,
                                                      WellKnownFolderName wellKnownFolderName) {
        Mailbox targetMailbox = new Mailbox(targetMailboxStr);
        return new FolderId(wellKnownFolderName, targetMailbox);
    }

    /**
     * A null contact yields null. A non-null contact is expected to carry a non-null email
     * address, whose name and address are copied into the EWS type.
     */
    public static EmailAddress getEmailAddress(Contact contact) {
        if (Objects.isNull(contact)) {
            return null;
        }
        com.company.office365.outlook.gate.model.item.EmailAddress emailAddress = contact.getEmailAddress();
        return new EmailAddress(emailAddress.getName(), emailAddress.getAddress());
    }

    /**
     * Only LOW and HIGH map to their EWS counterparts; every other value, including NORMAL, falls
     * through to Importance.Normal.
     */
    public static Importance convertImportance(com.company.office365.outlook.gate.model.item.Importance importance) {
        switch (importance) {
            case LOW:
                return Importance.Low;
            case HIGH:
                return Importance.High;
            default:
                return Importance.Normal;
        }
    }

    /**
     * The content is filtered before being set as text. Only HTML maps to BodyType.HTML; every
     * other content type is sent as plain text.
     */
    public static MessageBody convertBody(Body messageBody) {
        MessageBody body = new MessageBody();
        body.setText(cleanInvalidXmlChars(messageBody.getContent()));

        BodyType bodyType;
        switch (messageBody.getContentType()) {
            case HTML:
                bodyType = BodyType.HTML;
                break;
            default:
                bodyType = BodyType.Text;
        }
        body.setBodyType(bodyType);
        return body;
    }

    /**
     * The content must be non-null, because replaceAll is called on it directly.
     */
    private static String cleanInvalidXmlChars(String text) {
        // From xml spec valid chars:
        // #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
        // any Unicode character, excluding the surrogate blocks, FFFE, and FFFF: #x9 | #xA | #xD |
        // #x20-#xD7FF | #xE000-#xFFFD | #x10000-#x10FFFF

        String re = "\u0012";
        // Removes each U+0012 control character, which lies below #x20 and is not one of the tab,
        // newline or carriage-return code points the listed ranges allow. The character is not a
        // regex metacharacter, so replaceAll treats it literally.
        return text.replaceAll(re, "");
    }

    public static ExchangeService getEwsService(final OutlookSessionFactory<?, ?> sessionFactory,
                                                UserRow userRow) {
        sessionFactory.isAborted();

        // An explicitly passed user row wins; only when it is null is the row taken from the
        // session cache, and if neither exists the call fails before any service is built.
        userRow = CommonUtils.valueOrDefault(userRow, () -> (UserRow) sessionFactory.peekCachedValue(UserRow.class));
        if (Objects.isNull(userRow)) {
            throw CommonException.build("Not found user data in session state");
        }

        // When the previous EWS call failed because the impersonation principal name was rejected,
        // the user is looked up again through ObtainUserHandler. Its fresh principal name is then
        // stored on the row before that name is placed in the headers below.
        Throwable ewsException = (Throwable) sessionFactory.pullCachedValue(EWS_EXCEPTION);
        if (Objects.nonNull(ewsException)) {
            ewsException = ThrowableUtils.getReason(ewsException);
            if (ewsException instanceof ServiceResponseException &&
                    Objects.equals(ServiceError.ErrorInvalidUserPrincipalName, ((ServiceResponseException) ewsException).getErrorCode())) {

                // Called with the user's external id before the handler reloads the user by that
                // same id.
                sessionFactory.pullCachedValue(userRow.getExternalId());
                userRow.setPrincipalName(Handler.handle(new ObtainUserHandler<>(userRow.getExternalId()), sessionFactory).getPrincipalName());
            }
        }

        // The session factory is passed as the bean argument, so the container builds the service
        // for this session. All settings below are applied to that instance.
        ExchangeService service =
                ApplicationContextProvider.getApplicationContext().getBean(ExchangeService.class, sessionFactory);

        // Both the anchor-mailbox header and the impersonated id use the principal name, so the
        // request is routed to and acts as the same mailbox.
        addHeaderToken(sessionFactory, service);
        service.getHttpHeaders().put(X_ANCHOR_MAILBOX, userRow.getPrincipalName());
        service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName,
                userRow.getPrincipalName()));
        service.setUrl(URI.create(ApplicationContextProvider.getRequiredProperty("outlook.ews.url")));
        // In profiling mode the whole trace is logged. Otherwise only the text before the first
        // '>' is kept, followed by a window of up to 200 characters that ends 30 characters before
        // the end.
        service.setTraceListener((traceType, traceMessage) -> {
            if (sessionFactory.isProfiling()) {
                sessionFactory.debug(traceMessage);
            } else {
                int length = traceMessage.length();
                String firstPart = traceMessage.substring(0, (traceMessage.indexOf(">")));
                // Example: for a 1000-character trace, startIndex is 770 and endIndex is 970,
                // giving 200 characters. For 100 characters the window is 0 to 70. For 20
                // characters both indexes are 0, so secondPart stays empty.
                int startIndex = Math.max(length - 30 - 200, 0);
                int endIndex = Math.max(length - 30, 0);
                String secondPart = "";
                if (startIndex < endIndex) {
                    secondPart = traceMessage.substring(startIndex, endIndex);
                }

                sessionFactory.debug(firstPart + "..." + secondPart);
            }
        });
        // Only request and response traces are enabled; tracing as a whole is switched on or off
        // by the session's debug flag on the next line.
        service.setTraceFlags(EnumSet.of(TraceFlags.EwsRequest, TraceFlags.EwsResponse));

        //disable trace when sessionFactory.debug(false)
        service.setTraceEnabled(sessionFactory.isDebug());

        return service;
    }

    /**
     * Sets the Authorization header on the given service to the value returned by the session's
     * OAuth2 gate. That token is requested with the client-credentials grant for the resource
     * configured in outlook.oauth.resource.ps.
     */
    public static void addHeaderToken(SessionFactory<?, ?> sessionFactory, ExchangeService service) {
        String token = sessionFactory.getGateFactory().getOAuth2Gate()
                .authorizationToken(false, getPsResource(), GrantType.CLIENT_CREDENTIALS);
        service.getHttpHeaders().put("Authorization", token);
    }

    /**
     * getRequiredProperty is called on each use, so the property is read at every token request
     * and not cached here.
     */
    public static String getPsResource() {
        return ApplicationContextProvider.getRequiredProperty("outlook.oauth.resource.ps");
    }

    /**
     * MAIL and CONTACT share the message-folder root, and both hold types share the
     * recoverable-items root. Any other folder type is rejected as unsupported.
     */
    public static WellKnownFolderName getWellKnownNameByFolderType(FolderType folderType) {
        switch (folderType) {
            case MAIL:
            case CONTACT:
                return WellKnownFolderName.MsgFolderRoot;
            case CALENDAR:
                return WellKnownFolderName.Calendar;
            case IN_PLACE:
                return WellKnownFolderName.ArchiveMsgFolderRoot;
            case PUBLIC_FOLDER:
                return WellKnownFolderName.PublicFoldersRoot;
            case LITIGATION_HOLD:
            case IN_PLACE_HOLD:
                return WellKnownFolderName.RecoverableItemsRoot;
            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Checks for ErrorFolderNotFound and ErrorNoPublicFolderReplicaAvailable ServiceErrors.
     * The same may be reported as "There are no public folder servers available".
     * And method checks both cases.
     */
    public static boolean isPublicFolderNoAccessError(Exception ex) {
        // The Javadoc checks apply to the throwable returned by ThrowableUtils.getReason, not to
        // the exception passed in. Any other throwable type yields false.
        Throwable th = ThrowableUtils.getReason(ex);
        if (th instanceof ServiceResponseException) {
            ServiceError errorCode = ((ServiceResponseException) th).getErrorCode();
            return NO_ACCESS_TO_FOLDER_ERROR_CODES.contains(errorCode) ||
                    CommonUtils.valueOrEmpty(th.getMessage()).contains(PUBLIC_FOLDER_NO_ACCESS_ERROR_MSG);
        }
        return false;
    }

    /**
     * Tests the passed exception itself, without unwrapping, and requires both the
     * CreateAttachmentException type and the message fragment.
     */
    public static boolean isCannotRestoreAttachmentError(Exception ex) {
        return ex instanceof CreateAttachmentException && ex.getMessage().contains(CANNOT_RESTORE_ATTACHMENT_ERROR_MSG);
    }

    /**
     * Matches on message text alone, regardless of exception type, so the exception must carry a
     * message.
     */
    public static boolean isItemExceedsMaxSize(Exception ex) {
        return ex.getMessage().contains(EXCEEDS_MAX_SUPPORTED_SIZE_ERROR_MSG);
    }

    /**
     * For a ServiceResponseException this branch always ends in a throw or a return, so the
     * generic checks further down apply only to other throwables.
     */
    public static boolean isRepeatableError(Exception ex) {
        Throwable th = ThrowableUtils.getReason(ex);
        if (th instanceof ServiceResponseException) {
            ServiceResponseException responseException = (ServiceResponseException) th;
            ServiceError errorCode = responseException.getErrorCode();
            // Uses the response's error details when present and non-empty, otherwise the text
            // "Unknown details". The result is passed to CommonException.ignore together with the
            // error code.
            String details = responseException.getResponse().getErrorDetails() != null && !responseException
                    .getResponse()
                    .getErrorDetails().isEmpty() ? responseException
                    .getResponse()
                    .getErrorDetails()
                    .toString() : "Unknown details";
            CommonException.ignore(
                    CommonException.build(String.format("ServiceError: %s; details: %s", errorCode, details), ex));

            // A mailbox-less SMTP address is not retried. It is turned into a RESOURCE_NOT_FOUND
            // error whose message adds that the mailbox is deleted or disabled.
            if (th.getMessage().contains("SMTP address has no mailbox associated with it")) {
                String message = "SMTP address has no mailbox associated with it. The mailbox is not accessible (deleted or disabled)";
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.RESOURCE_NOT_FOUND.getCode())
                        .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                        .setMessage(message)
                        .build();
            }
            // A rejected impersonation principal name is also raised as RESOURCE_NOT_FOUND,
            // keeping the server's message unchanged.
            if (th.getMessage().contains("The impersonation principal name is invalid.")) {
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.RESOURCE_NOT_FOUND.getCode())
                        .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                        .setMessage(th.getMessage())
                        .build();
            }

            // Throws MS_API_QUOTA_EXCEEDED when the inner response code says so. A quota error
            // therefore ends the check before the back-off and error-code rules below are applied.
            EwsUtil.checkIsQuotaExceededErrorInServiceResponse(responseException.getResponse());

            // This call may sleep for the server-requested back-off before returning true.
            boolean tryAgainLater = EwsUtil.checkIsBackOffMillisecondsErrorResponse(responseException.getResponse());
            // A back-off or "Try again later" only counts as retryable when the response carries
            // no error code. With a code present, the decision falls to the REPEATABLE_ERRORS
            // lookup.
            if (Objects.isNull(errorCode) &&
                    (tryAgainLater || CommonUtils.valueOrEmpty(th.getMessage()).contains("Try again later"))) {
                return true;
            }

            return REPEATABLE_ERRORS.contains(errorCode);
        } else if (th instanceof ServiceRequestException) {
            // A request exception is retryable only for a connection reset. Any other request
            // exception continues to the checks below and, not being in the listed types, yields
            // false.
            if (CommonUtils.valueOrEmpty(th.getMessage()).contains("Connection reset")) {
                return true;
            }
        }

        // Checked on the message of the outer exception, not the unwrapped one, so a 401 anywhere
        // in that message stops a retry even for a network-level cause.
        if (isUnauthorized(ex)) {
            return false;
        }

        // Property errors and low-level transport failures, such as timeouts, closed connections,
        // DNS, TLS and HTTP errors, are treated as transient.
        return th instanceof ServiceObjectPropertyException
                || th instanceof NoHttpResponseException
                || th instanceof ConnectionClosedException
                || th instanceof SocketTimeoutException
                || th instanceof UnknownHostException
                || th instanceof SSLException
                || th instanceof HttpErrorException
                || th instanceof SocketException;
    }

    /**
     * Walks the whole cause chain of the passed exception, returning true at the first
     * ClassCastException, or false once getCause returns null.
     */
    public static boolean containClassCastExceptionCause(Exception ex) {
        Throwable cause = ex;
        while (Objects.nonNull(cause)) {
            if (cause instanceof ClassCastException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Has a side effect: when the response asks for a positive back-off, the current thread sleeps
     * that long before true is returned. For example, "5000" sleeps for five seconds, while "0" or
     * an empty value returns false at once.
     */
    public static boolean checkIsBackOffMillisecondsErrorResponse(ServiceResponse serviceResponse) {
        if (Objects.isNull(serviceResponse)) {
            return false;
        }

        //noinspection DuplicatedCode
        Map<String, String> errorDetails = serviceResponse.getErrorDetails();
        if (errorDetails.containsKey("BackOffMilliseconds")) {
            String millis = errorDetails.get("BackOffMilliseconds");
            // A non-numeric value makes Long.parseLong throw NumberFormatException to the caller.
            if (StringUtils.notEmpty(millis) && Long.parseLong(millis) > 0) {
                ThreadUtils.sleep(Long.parseLong(millis));
                return true;
            }
        }

        return false;
    }

    /**
     * A null or empty class is allowed. The checks are case-sensitive, so "IPM.Configuration.Foo"
     * or any class containing "MicrosoftTeams" is excluded, while every other class passes.
     */
    public static boolean allowBackupItem(String itemClass) {
        if (StringUtils.isEmpty(itemClass)) {
            return true;
        } else if ("IPM.SkypeTeams.Message".equals(itemClass) ||
                "IPM.Microsoft.SchedulingObject".equals(itemClass) ||
                "IPM.O365.SocialConnector".equals(itemClass) ||
                itemClass.startsWith("IPM.Configuration.") ||
                itemClass.contains("MicrosoftTeams")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Tests the passed exception without unwrapping it. A "not found in the store" message, access
     * denial, an unopenable file attachment or a "(403)" in the message all make the item
     * skippable.
     */
    public static boolean needToSkipDiscoveryItem(Exception th) {
        if (th.getMessage() != null && th.getMessage().contains(SPECIFIED_OBJECT_NOT_FOUND_ERROR_MSG)) {
            return true;
        } else if (th instanceof ServiceResponseException) {
            ServiceError errorCode = ((ServiceResponseException) th).getErrorCode();
            if (ServiceError.ErrorAccessDenied.equals(errorCode)
                    || CommonUtils.valueOrEmpty(th.getMessage()).contains("Not allowed to access")
            ) {
                return true;
            } else if (ServiceError.ErrorCannotOpenFileAttachment.equals(errorCode)) {
                return true;
            }
        }

        if (th.getMessage() != null && th.getMessage().contains("(403)")) {
            return true;
        }

        return false;
    }

    /**
     * Returns quietly when there is no response or no details. Only an inner response code equal
     * to the ErrorQuotaExceeded name raises MS_API_QUOTA_EXCEEDED, carrying the inner message text
     * shown in the sample above.
     */
    public static void checkIsQuotaExceededErrorInServiceResponse(ServiceResponse serviceResponse) {
        if (Objects.isNull(serviceResponse)) {
            return;
        }

        // {"code":"ErrorServerBusy","message":"The server is too busy to process the request. Please try again later.","innerError":{"message":"Potential quota found before communicating with the database. StoreError:500 err:5500","data":{"InnerErrorResponseCode":"ErrorQuotaExceeded","InnerError":"StoreError:500 err:5500","InnerErrorMessageText":"The mailbox cannot currently be opened. It will be opened as soon as possible."},"innerError":"The impersonation principal name is invalid.\r\nParameter name: impersonation principal name"}}
        Map<String, String> errorDetails = serviceResponse.getErrorDetails();
        // When details are missing both values fall back to empty strings, which never equal the
        // quota code name.
        String errorCode = errorDetails != null ? errorDetails.get("InnerErrorResponseCode") : "";
        String errorMessage = errorDetails != null ? errorDetails.get("InnerErrorMessageText") : "";
        if (ServiceError.ErrorQuotaExceeded.name().equals(errorCode)) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_API_QUOTA_EXCEEDED.getCode())
                    .setCode(ExceptionCode.MS_API_QUOTA_EXCEEDED)
                    .setMessage(errorMessage)
                    .build();
        }
    }

    /**
     * True for the ErrorInvalidIdMalformed code, for any message mentioning ImmutableIds, or for
     * an "Id is malformed" message.
     */
    public static boolean isInvalidIdMalformedError(ServiceResponseException ex) {
        return Objects.equals(INVALID_ID_MALFORMED_ERROR, ex.getErrorCode().name()) || isImmutableIdMalformedError(ex) || ex.getMessage().contains(ID_IS_MALFORMED_ERROR_MSG);
    }

    public static boolean isImmutableIdMalformedError(ServiceResponseException ex) {
        return ex.getMessage().contains("ImmutableIds");
    }

    /**
     * Immutable-id failures are retried by resolving a REST id, and all other malformed ids by
     * resolving an EWS id. Both paths return null when the lookup fails or has no entry.
     */
    public static String tryToConvertMalformedId(ServiceResponseException ex,
                                                 OutlookSessionFactory<?, ?> sessionFactory,
                                                 String basePath,
                                                 String malformedItemId) {
        return isImmutableIdMalformedError(ex)
                ? tryToConvertImmutableIdToRestId(sessionFactory, basePath, malformedItemId)
                : tryToConvertRestIdToEwsId(sessionFactory, basePath, malformedItemId);

    }

    /**
     * Sends a single-id batch to the immutable-id gate under the given base path and reads back
     * the entry for that same id. Any exception is passed to CommonException.ignore and turned
     * into null.
     */
    public static String tryToConvertImmutableIdToRestId(OutlookSessionFactory<?, ?> sessionFactory,
                                                         String basePath,
                                                         String immutableId) {
        try {
            Map<String, String> result = ((OutlookGateFactory) sessionFactory.getGateFactory())
                    .getImmutableIdGate()
                    .getRestIds(basePath, Collections.singletonList(immutableId));
            return result.get(immutableId);
        } catch (Exception ex) {
            CommonException.ignore(ex);
            return null;
        }
    }

    /**
     * Same single-id pattern as the immutable-id lookup, but asking the gate for EWS ids. A
     * missing map entry or a failure yields null.
     */
    public static String tryToConvertRestIdToEwsId(OutlookSessionFactory<?, ?> sessionFactory,
                                                   String basePath,
                                                   String restId) {
        try {
            Map<String, String> result = ((OutlookGateFactory) sessionFactory.getGateFactory())
                    .getImmutableIdGate()
                    .getEwsIds(basePath, Collections.singletonList(restId));
            return result.get(restId);
        } catch (Exception ex) {
            CommonException.ignore(ex);
            return null;
        }

    }

    /**
     * EWS ids are returned unchanged and REST ids are rewritten with convertToMsGraphFormat. Any
     * other id type, including null, is rejected as unsupported.
     */
    public static String getTypedItemId(String id, EwsIdType idType) {
        if (Objects.equals(EwsIdType.EWS, idType)) {
            return id;
        } else if (Objects.equals(EwsIdType.REST, idType)) {
            return convertToMsGraphFormat(id);
        } else {
            throw CommonException.unsupported(idType);
        }
    }

    /**
     * A missing stored value becomes "0", so the result is the epoch date. A non-numeric stored
     * value makes Long.parseLong throw.
     */
    public static Date getLastModifiedDate(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String id) {
        String lastModifiedMillis = OutlookUtil.getLastModified(sessionFactory, pointRow, id);
        if (StringUtils.isEmpty(lastModifiedMillis)) {
            lastModifiedMillis = "0";
        }
        return new Date(Long.parseLong(lastModifiedMillis));
    }

    /**
     * The first config always selects items modified after the date, built with 100 and false.
     * Only when the date is after the epoch is a second config added for items modified before it,
     * with 100 and true. A date of 0 therefore yields a single config.
     */
    public static List<EwsConfig> getEwsConfigs(Date lastModifiedDate) {
        List<EwsConfig> configs = new ArrayList<>();
        configs.add(new EwsConfig(new SearchFilter.IsGreaterThan(ItemSchema.LastModifiedTime, lastModifiedDate),
                100,
                false));
        if (lastModifiedDate.getTime() > 0) {
            configs.add(new EwsConfig(new SearchFilter.IsLessThan(ItemSchema.LastModifiedTime, lastModifiedDate),
                    100,
                    true));
        }

        return configs;
    }


    /**
     * Doubles the ten-second base for each attempt and caps it at the configured maximum. Attempt
     * 0 gives ten seconds, 1 gives twenty and 3 gives eighty, unless the cap is lower.
     */
    public static long getEwsTimeoutByAttempt(int attempts) {
        return Math.min(Constants.EWS_MAXIMUM_DELAY_IN_MILLISECOND,
                Constants.MILLIS_IN_TEN_SECONDS * (1L << attempts));
    }

    /**
     * Returns the converted attachment once its content is present. It returns null after
     * recording an error276 warning when content never appears or the attachment is a reference or
     * content-less item attachment.
     */
    public static Attachment<?> loadFullAttInfo(OutlookSessionFactory<?, ?> sessionFactory,
                                                final ExchangeService exchangeService,
                                                String folderId,
                                                String itemSubject,
                                                microsoft.exchange.webservices.data.property.complex.Attachment msAttachment,
                                                boolean contentLoaded) throws Exception {
        // in case of FileAttachment .content may be null sometimes
        int attempts = 0;
        while (true) {
            Attachment<?> metaAttachment;
            if (!contentLoaded) {
                exchangeService.getAttachment(msAttachment, null, null);
            }
            // Conversion runs on every pass, so the type checks below always see the latest state
            // of the EWS attachment.
            metaAttachment = ApplicationContextProvider.getConversionService().convert(msAttachment, Attachment.class);
            // reference attachments are reported as skipped
            if (Objects.equals(metaAttachment.getType(), "#microsoft.graph.referenceAttachment")) {
                break;
            }
            // Item attachments are not polled. When content was not loaded yet, the attached item
            // is fetched with MIME content, and a missing item or MIME body leads straight to the
            // warning path.
            if (Objects.equals(metaAttachment.getType(), "#microsoft.graph.itemAttachment")) {
                if (!contentLoaded) {
                    // get mailStuff-content
                    exchangeService.getAttachment(msAttachment, null, new PropertySet(ItemSchema.MimeContent));
                    Item attachedItem = ((ItemAttachment) msAttachment).getItem();
                    if (Objects.isNull(attachedItem)
                            || Objects.isNull(attachedItem.getMimeContent())
                            || Objects.isNull(attachedItem.getMimeContent().getContent())) {
                        break;
                    }
                }
                return metaAttachment;
            }
            // Anything that is neither a reference nor an item attachment is cast to
            // FileAttachment, and only a non-null content ends the loop successfully.
            if (!Objects.isNull(((FileAttachment) msAttachment).getContent())) {
                return metaAttachment;
            }
            // The counter is compared before it is incremented, so the loop gives up on the 22nd
            // empty check, after 21 one-second sleeps.
            if (attempts++ > 20) {
                break;
            }
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
        }

        // in case content is null - add info to the notify message about the skipping
        String details;
        // The location is "<full folder path>/<subject>/<attachment name>", with Inbox standing in
        // for the folder path when no folder id is given.
        if (folderId != null) {
            FolderRow folderRow = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFolderDao().get(folderId);
            details = String.join("/", OutlookUtil.getFullFolderPath(sessionFactory, folderRow),
                    itemSubject, msAttachment.getName());
        } else {
            details = String.join("/", WellKnownFolderName.Inbox.name(), itemSubject, msAttachment.getName());
        }

        String skipReason = String.format("Skip attachment details: \"%s\"",
                StringUtils.getDetails(details, msAttachment.getId()));
        // The same location, attachment id and name go into the warning, so the skipped attachment
        // can be identified in notifications.
        sessionFactory.addWarning(NotificationService.ID.error276, new ExtendedInfo()
                .setLocation(details)
                .setDateTime(DateTime.now())
                .setInternalId(msAttachment.getId())
                .setSourceObject(msAttachment.getName())
                .setSystemErrorCode(NotificationService.ID.error276.name())
                .setErrorDescription(skipReason));
        return null;
    }

    /**
     * Resolves the unique id of every WellKnownFolderName value in the given mailbox by binding to
     * it with an id-only property set.
     */
    public static <S extends OutlookSessionFactory<?, ?>> List<FolderId> getWellKnownFolderWithIds(
            S sessionFactory,
            UserRow userRow,
            String mailbox) {
        List<FolderId> folderIds = new ArrayList<>();
        // The service is closed by try-with-resources. If any bind fails, the exception goes to
        // CommonException.ignore and the folders resolved so far are returned, possibly none.
        try (ExchangeService exchangeService = getEwsService(sessionFactory, userRow)) {
            for (WellKnownFolderName name : WellKnownFolderName.values()) {
                // bind to resolve the unique id of each well-known folder
                Folder folder = exchangeService.bindToFolder(
                        getFolderIdLinkedToMailbox(mailbox, name), PropertySet.getIdOnly());
                // A fresh FolderId per name receives the bound folder's unique id, pairing the
                // well-known name with the mailbox-specific id.
                FolderId folderId = FolderId.getFolderIdFromWellKnownFolderName(name);
                folderId.setUniqueId(folder.getId().getUniqueId());
                folderIds.add(folderId);
            }
        } catch (Exception ex) {
            CommonException.ignore(ex);
        }

        return folderIds;
    }

    /**
     * Reads only the message of the passed exception; a null message is treated as empty and
     * yields false.
     */
    public static boolean isUnauthorized(Exception ex) {
        String msg = CommonUtils.valueOrEmpty(ex.getMessage());
        return msg.contains("(401)") || msg.contains("Unauthorized");
    }

    /**
     * Both fragments must appear in the message. A null message yields false.
     */
    public static boolean isMailboxWithoutLicense(String msg) {
        return msg != null && msg.contains("Mailbox '")
                && msg.contains("doesn't have a valid license");
    }

    /**
     * Only an unwrapped HttpErrorException whose message mentions 403 or 401 counts; any other
     * throwable yields false.
     */
    public static boolean isEwsDisabled(Exception ex) {
        Throwable th = ThrowableUtils.getReason(ex);
        if (!(th instanceof HttpErrorException)) {
            return false;
        }
        String message = CommonUtils.valueOrEmpty(th.getMessage());
        return message.contains("(403)") || message.contains("(401)");
    }

    /**
     * Does nothing unless isEwsDisabled matches, in which case it raises MS_EWS_DISABLED with a
     * fixed message.
     */
    public static void throwIfEwsDisabled(Exception ex) {
        if (isEwsDisabled(ex)) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_EWS_DISABLED.getCode())
                    .setCode(ExceptionCode.MS_EWS_DISABLED)
                    .setMessage("Exchange Web Services (EWS) is disabled for the mailbox")
                    .build();
        }
    }

    /**
     * Subclass of the library's ItemAttachment with a public constructor taking the owning item.
     * Its setItem simply delegates to the superclass, so setting the attached item behaves exactly
     * as in ItemAttachment.
     */
    @SuppressWarnings("JavaDoc")
    public static class ItemAttachmentProvider extends ItemAttachment {
        public ItemAttachmentProvider(Item owner) {
            super(owner);
        }

        @Override
        public void setItem(Item item) {
            super.setItem(item);
        }
    }
}
