/*
 * Resolves a user GUID to a UserRow, taking it from the session cache when present and otherwise
 * fetching it from the remote user service and caching it. For user and other mailbox entries the
 * fetched user is also checked: guest accounts are refused, and the user must hold one of three
 * Exchange service plans that provisioned successfully or else have a shared mailbox. doHandle
 * drives the flow, checkMailbox scans the license details and isSharedMailbox reads the mailbox
 * settings. Each failure raises CommonException with its own error code.
 */
package com.company.office365.outlook.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.LicenseDetail;
import com.company.office365.outlook.gate.model.item.MailboxSetting;
import com.company.office365.outlook.gate.model.item.ServicePlanInfo;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.outlook.gate.model.item.UserPurposeType;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.company.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static com.company.office365.outlook.gate.model.item.UserPurposeType.SHARED;
import static com.company.office365.util.Office365Util.createCriteriaBeta;
import static com.company.office365.util.Office365Util.createCriteriaV1;
import static com.company.product.util.CommonUtils.valueOrDefault;
import static com.company.product.util.CommonUtils.valueOrEmpty;
import static com.company.product.util.StringUtils.correctSpace;
import static com.company.controller.remote.protocol.JavaProtocolExtender.EntryType.OTHER_MAILBOX;
import static com.company.controller.remote.protocol.JavaProtocolExtender.EntryType.USER_MAILBOX;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.springframework.util.CollectionUtils.isEmpty;

/**
 * Handler for Office365. Get and create/update cache for user row.
 */
public class ObtainUserHandler<S extends OutlookSessionFactory<?, ?>> extends AbstractHandler<UserRow, S> {

    /**
     * Trimmed by correctSpace in the constructor; serves as the cache key and as the last segment
     * of the request path.
     */
    private final String userGuid;
    // OUTLOOK USER FILTER IDs
    private static final Set<EntryType> OUTLOOK_ENTRY_IDS = Stream
            .of(USER_MAILBOX, OTHER_MAILBOX)
            .collect(Collectors.toSet());

    public ObtainUserHandler(final String userGuid) {
        this.userGuid = correctSpace(userGuid);
    }

    /**
     * Checks run only on a cache miss; a cached row is returned without any checks or remote
     * calls.
     */
    @Override
    protected UserRow doHandle() {
        final String getter = String.join("/", "users", userGuid);
        // try to get value from cache
        UserRow userRow = getSessionFactory().peekCachedValue(userGuid);
        if (Objects.isNull(userRow)) {
            // get full user profile information
            final GateCriteria criteria = createCriteriaV1(getter)
                    .setParam("$select",
                            String.join(",", "businessPhones", "displayName", "givenName", "jobTitle", "mail", "mobilePhone", "officeLocation",
                                    "preferredLanguage", "surname", "userPrincipalName", "id", "assignedLicenses"));
            // The $select list limits the reply to these fields; assignedLicenses is requested
            // because checkMailbox reads it.
            final User user = ((OutlookGateFactory) getSessionFactory().getGateFactory())
                    .getUserGate()
                    .get(criteria);
            // A null reply becomes a not-found error that names the GUID.
            if (Objects.isNull(user)) {
                throw CommonException.newBuilder()
                        .setId(ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
                        .setMessage("User by GUID \"%s\" not found.", userGuid)
                        .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                        .build();
            }
            getSessionFactory()
                    .info("Received user \"{}\" => \"{}\"", user.getDisplayName(), user.getUserPrincipalName());
            // check mailbox parameters
            final EntryType entryType = ProtobufUtil.getEntry(getSessionFactory());
            // Only user and other mailbox entries are checked; any other entry type gets its row
            // without guest or license checks.
            if (OUTLOOK_ENTRY_IDS.contains(entryType)) {
                // A principal name containing "#EXT#" marks a guest account; a null name is
                // treated as empty and passes.
                if (valueOrEmpty(user.getUserPrincipalName()).contains("#EXT#")) {
                    throw CommonException.newBuilder()
                            .setMessage("Mailbox \"%s\" is guest account. Guest accounts are not supported for backup and recovery.", user.getMail())
                            .setId(ErrorCode.MAILBOX_GUEST_ACCOUNT.getCode())
                            .build();
                }
                checkMailbox(user);
            }
            // convert value
            userRow = ApplicationContextProvider
                    .getConversionService()
                    .convert(user, UserRow.class);
            // save row in cache
            getSessionFactory().putCachedValue(userRow.getClass(), userRow);
            // Besides the class key set just above, the row is stored under the GUID, which is the
            // key the lookup at the top of doHandle reads.
            getSessionFactory().putCachedValue(userGuid, userRow);
        }
        return userRow;
    }

    /**
     * Check mailbox after {@link User} was received. Check existing of user licence.
     *
     * @param user user object
     * @throws CommonException if user hasn't license or REST not enabled in tenant
     */
    private void checkMailbox(final User user) {
        // With no assigned licenses the detail request is skipped and only a shared mailbox is
        // accepted.
        if (!isEmpty(user.getAssignedLicenses())) {
            final String postfix = String.join("/", "users", user.getId(), "licenseDetails");
            final GateCriteria licenseDetailsCriteria = createCriteriaV1(postfix);
            final List<LicenseDetail> licenseDetails = ((OutlookGateFactory) getSessionFactory().getGateFactory()).getUserLicenseDetailGate()
                    .list(licenseDetailsCriteria);
            // Set once any plan of any license is one of the three Exchange plans and its
            // provisioning status equals "success" in any letter case; a null status counts as
            // empty and never matches.
            boolean isLicenseICT47Exist = false;
            for (final LicenseDetail licenseDetail : licenseDetails) {
                for (final ServicePlanInfo servicePlan : licenseDetail.getServicePlans()) {
                    if ((Objects.equals("EXCHANGE_S_ENTERPRISE", servicePlan.getServicePlanName())
                            || Objects.equals("EXCHANGE_S_STANDARD", servicePlan.getServicePlanName())
                            || Objects.equals("EXCHANGE_S_DESKLESS", servicePlan.getServicePlanName())
                    ) && Objects.equals("success", valueOrEmpty(servicePlan.getProvisioningStatus()).toLowerCase())) {
                        isLicenseICT47Exist = true;
                        break;
                    }
                }
                // The inner break leaves only the plan loop, so this break stops the scan of
                // further licenses.
                if (isLicenseICT47Exist) {
                    break;
                }
            }
            // No qualifying plan: a shared mailbox is still accepted, otherwise the ICT47 error is
            // raised. For example, a lone EXCHANGE_S_STANDARD plan with status "PendingActivation"
            // ends up here.
            if (!isLicenseICT47Exist) {
                // check mailbox settings for shared user
                // throw error
                if (!isSharedMailbox(user)) {
                    throw CommonException.newBuilder()
                            .setMessage("Mailbox \"%s\" is not licensed ICT47.", user.getMail())
                            .setId(ErrorCode.MAILBOX_NOT_LICENSED_ICT47.getCode())
                            .build();
                }
            }
        } else {
            // check mailbox settings for shared user
            // throw error
            if (!isSharedMailbox(user)) {
                throw CommonException.newBuilder()
                        .setMessage("Mailbox \"%s\" is not licensed.", user.getMail())
                        .setId(ErrorCode.MAILBOX_NOT_LICENSED.getCode())
                        .build();
            }
        }
    }

    /**
     * Check mailbox settings for shared user.
     *
     * @param user user object
     * @throws CommonException if user rest api was not enabled
     * @return true if user is shared mailbox even have license or not
     */
    private boolean isSharedMailbox(final User user) {
        // check scopes
        if (!((OutlookGateFactory) getSessionFactory().getGateFactory())
                .getOAuth2Gate()
                .hasPermission("MailboxSettings.Read", "MailboxSettings.ReadWrite")) {
            // The scope check comes before any settings request, so a missing permission is
            // reported as INSUFFICIENT_SCOPE rather than as a failed call.
            throw CommonException.newBuilder()
                    .setMessage("The client doesn't have permission \"%s\" or \"%s\" to get mailbox settings.",
                            "MailboxSettings.Read", "MailboxSettings.ReadWrite")
                    .setId(ErrorCode.INSUFFICIENT_SCOPE.getCode())
                    .build();
        }

        final String postfix = String.join("/", "users", user.getId(), "mailboxSettings");
        // Settings are read with beta criteria, while the user and license requests use v1
        // criteria.
        final GateCriteria criteria = createCriteriaBeta(postfix);
        // receive response with http code and mailbox settings
        final ResponseEntity<MailboxSetting> responseEntity = ((OutlookGateFactory) getSessionFactory().getGateFactory())
                .getSystemGate()
                .get(criteria, new ParameterizedTypeReference<MailboxSetting>() {
                });
        // The status code is checked first because a non-OK body may hold only an error object.
        if (!Objects.equals(responseEntity.getStatusCode(), HttpStatus.OK)) {
            // get error from object
            final MailboxSetting body = responseEntity.getBody();
            // Body and error may each be null, so the code is read only through null checks and
            // stays null otherwise.
            final com.company.office365.outlook.gate.model.item.Error error = nonNull(body) ? body.getError() : null;
            final String errorCode = nonNull(error) ? error.getCode() : null;
            // Only a 404 whose error code is "MailboxNotEnabledForRESTAPI" maps to the
            // REST-not-enabled error; every other non-OK status becomes a generic failure naming
            // the user and the status.
            if (Objects.equals(HttpStatus.NOT_FOUND, responseEntity.getStatusCode())
                    && Objects.equals("MailboxNotEnabledForRESTAPI", errorCode)) {
                throw CommonException
                        .newBuilder()
                        .setId(ErrorCode.MAILBOX_REST_API_NOT_ENABLED.getCode())
                        .setMessage("Rest API not yet supported")
                        .build();
            }
            throw CommonException.newBuilder()
                    .setMessage("Failed to receive mailbox settings for \"%s\" => \"%s\"",
                            user.getDisplayName(), responseEntity.getStatusCode())
                    .build();
        }
        final MailboxSetting mailboxSetting = responseEntity.getBody();
        // An OK status with no body is still a failure.
        if (isNull(mailboxSetting)) {
            throw CommonException.newBuilder()
                    .setMessage("Failed to read mailbox settings for \"%s\" => \"%s\"",
                            user.getDisplayName(), responseEntity.getStatusCode())
                    .build();
        }
        // True only when userPurposeV2 equals SHARED; a missing value counts as UNKNOWN and so
        // gives false, which lets checkMailbox raise its license error.
        return Objects.equals(SHARED, valueOrDefault(mailboxSetting.getUserPurposeV2(), UserPurposeType.UNKNOWN));
    }
}
