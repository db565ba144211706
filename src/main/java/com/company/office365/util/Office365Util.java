/*
 * Builds Microsoft Graph request criteria, reworks paging query parameters, appends "recovered"
 * suffixes to names and strips version prefixes from request paths. It also hands out shared batch
 * processes. getSingleBatch and getMultiBatch turn a request's criteria into version-level
 * "$batch" criteria through getBatchCriteria, then look up or create an MsRestBatch in a static
 * map. The map is keyed by response type, an int hash and those criteria. Every batch for the same
 * response class shares one ProcessProps object from defineBatchProperty. cleanupAndThrow always
 * ends in a CommonException, and with CBT enabled it first deletes stored delta links.
 */
package com.company.office365.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.process.ProcessProps;
import com.company.core.util.LoggerUtils;
import com.company.core.util.ProtobufUtil;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.process.MsRestBatch;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public final class Office365Util {

    public static final String X_MS_RANGE = "x-ms-range";
    public static final String API_V1 = "v1.0";
    public static final String API_BETA = "beta";
    public static final String RESOURCE_NOT_FOUND = "ResourceNotFound";
    public static final String ITEM_NOT_FOUND = "ErrorItemNotFound";
    public static final String ERROR_MESSAGE_SIZE_EXCEEDED = "ErrorMessageSizeExceeded";
    public static final String ERROR_ACCESS_DENIED = "ErrorAccessDenied";
    public static final String INVALID_AUDIENCE_FOR_RESOURCE = "InvalidAudienceForResource";
    public static final String NOT_ALLOWED = "notAllowed";
    public static final String GRAPH_ITEM_NOT_FOUND = "itemNotFound";
    public static final String CANNOT_BE_RETRIEVED_FOR_THIS_USER = "30108";
    public static final String ERR_CODE_NAME_ALREADY_EXISTS = "nameAlreadyExists";
    public static final String ERR_CODE_RESOURCE_MODIFIED = "resourceModified";
    public static final String ERR_CODE_GENERAL_EXCEPTION = "generalException";
    public static final String ERR_CODE_INVALID_REQUEST = "invalidRequest";
    public static final String ERR_MSG_PATH_IS_TOO_LONG = "Path is too long";
    public static final String ERR_MSG_FILE_OR_FOLDER_NAME_IS_TOO_LONG = "The specified file or folder name is too long";
    public static final String SPECIFIED_RESOURCE_ID_DOES_NOT_EXIST = "20102";
    public static final String PATCH_ACTION_NOT_FOUND = "20149";
    public static final String TOP_PARAMETER = "$top";
    public static final String SKIP_PARAMETER = "$skip";
    public static final String SELECT_PARAMETER = "$select";
    public static final String EXPAND_PARAMETER = "$expand";
    public static final String REF_PARAMETER = "$ref";
    public static final String COUNT_PARAMETER = "$count";
    public static final String FILTER_PARAMETER = "$filter";
    public static final String PREFER_HEADER = "Prefer";
    public static final String GUEST_ACCOUNT_MARKER = "#EXT#";
    public static final String THROTTLE_PRIORITY = "x-ms-throttle-priority";
    public static final String THROTTLE_PRIORITY_LEVEL = "high";
    // Drive
    public static final String PERMISSION_FOR_WORK_WITH_ONE_DRIVE_R = "Files.Read.All";
    public static final String PERMISSION_FOR_WORK_WITH_ONE_DRIVE_RW = "Files.ReadWrite.All";
    public static final String PERMISSION_FOR_WORK_WITH_SHARE_POINT_SITES_RW = "Sites.ReadWrite.All";
    // Mail
    public static final String PERMISSION_FOR_WORK_WITH_MAILBOX_SETTINGS_R = "MailboxSettings.Read";
    public static final String PERMISSION_FOR_WORK_WITH_MAILBOX_SETTINGS_RW = "MailboxSettings.ReadWrite";
    public static final String PERMISSION_FOR_WORK_WITH_GROUP_R = "Group.Read.All";
    public static final String PERMISSION_FOR_WORK_WITH_GROUP_RW = "Group.ReadWrite.All";
    public static final String PERMISSION_FOR_WORK_WITH_MAILBOX_MAIL_R = "Mail.Read";
    public static final String PERMISSION_FOR_WORK_WITH_MAILBOX_MAIL_RW = "Mail.ReadWrite";
    public static final String PERMISSION_FOR_WORK_WITH_MAILBOX_CONTACT_R = "Contacts.Read";
    public static final String PERMISSION_FOR_WORK_WITH_MAILBOX_CONTACT_RW = "Contacts.ReadWrite";
    public static final String PERMISSION_FOR_WORK_WITH_MAILBOX_CALENDARS_R = "Calendars.Read";
    public static final String PERMISSION_FOR_WORK_WITH_MAILBOX_CALENDARS_RW = "Calendars.ReadWrite";
    // Notes
    public static final String PERMISSION_FOR_WORK_WITH_NOTES_R = "Notes.Read.All";
    public static final String PERMISSION_FOR_WORK_WITH_NOTES_RW = "Notes.ReadWrite.All";
    // Tasks
    public static final String PERMISSION_FOR_WORK_WITH_TASKS_R = "Tasks.Read";
    public static final String PERMISSION_FOR_WORK_WITH_TASKS_RW = "Tasks.ReadWrite";
    public static final String PERMISSION_FOR_WORK_WITH_FULL_ACCESS = "full_access_as_app";
    // Teams
    public static final String PERMISSION_FOR_WORK_WITH_TEAM_SETTINGS_RW = "TeamSettings.ReadWrite.All";
    public static final String PERMISSION_FOR_WORK_WITH_TEAM_APP_RW = "TeamsAppInstallation.ReadWriteAndConsentForTeam.All";
    public static final String PERMISSION_FOR_WORK_WITH_TEAM_MEMBERS_RW = "TeamMember.ReadWrite.All";
    public static final String PERMISSION_FOR_WORK_WITH_TEAM_CHANNEL_CREATE = "Channel.Create";
    public static final String PERMISSION_FOR_WORK_WITH_TEAM_CHANNEL_SETTINGS_RW = "ChannelSettings.ReadWrite.All";
    public static final String PERMISSION_FOR_WORK_WITH_TEAM_TAG_RW = "TeamworkTag.ReadWrite.All";
    public static final String PERMISSION_FOR_WORK_WITH_TEAM_TAB_RW = "TeamsTab.ReadWrite.All";
    public static final String PERMISSION_FOR_WORK_WITH_CHANNEL_MESSAGES_R = "ChannelMessage.Read.All";
    /**
     * Passed as the maximum pack size of every batch process created in defineBatchProperty.
     */
    public static final int MAX_PACK_SIZE = 20;
    public static final int MAX_LIST_SIZE = 999;
    public static final int MIDDLE_PACK_SIZE = 10;
    /**
     * Joined after the API version in createCriteria, so batch criteria get the path "v1.0/$batch"
     * or "beta/$batch".
     */
    private static final String BATCH = "$batch";
    private static final String MICROSOFT_GRAPH_URI = "https://graph.microsoft.com";
    /**
     * Whether this logger runs at debug level is fixed once, at class load, from the default
     * logger's debug setting.
     */
    private static final Logger BATCHING_LOGGER = LoggerUtils.initLogger("batching", ApplicationContextProvider.getDefaultLogger().isDebugEnabled());
    // separate batch processes per response type, auth hash and batch criteria
    private static final ConcurrentMap<MsRestBatchKeysHolder, MsRestBatch> BATCH_PROCESSES = new ConcurrentHashMap<>();
    // map of properties for all batching processes
    private static final ConcurrentHashMap<Class<?>, ProcessProps> BATCH_PROPERTIES = new ConcurrentHashMap<>();


    private Office365Util() {
    }

    public static GateCriteria createCriteriaV1Batch() {
        return createCriteriaV1(BATCH, 0);
    }

    public static GateCriteria createCriteriaV1(String path) {
        return createCriteriaV1(path, 0);
    }

    public static GateCriteria createCriteriaV1(String path, int limit) {
        return createCriteria(API_V1, path, limit);
    }

    public static GateCriteria createCriteriaBetaBatch() {
        return createCriteriaBeta(BATCH, 0);
    }

    public static GateCriteria createCriteriaBeta(String path) {
        return createCriteriaBeta(path, 0);
    }

    public static GateCriteria createCriteriaBeta(String path, int limit) {
        return createCriteria(API_BETA, path, limit);
    }

    /**
     * The base URL comes from the "outlook.graph.url" property, falling back to the Graph host.
     * For example, createCriteriaV1("users", 50) gives path "v1.0/users" with $top=50, while a
     * limit of 0 or below adds no $top.
     */
    private static GateCriteria createCriteria(String apiVersion, String path, int limit) {
        GateCriteria criteria = GateCriteria
                .build(ApplicationContextProvider.getProperty("outlook.graph.url", String.class, MICROSOFT_GRAPH_URI))
                .setPath(String.join("/", apiVersion, path));
        if (limit > 0) {
            criteria.setParam(TOP_PARAMETER, limit);
        }
        return criteria;
    }

    /**
     * A null name returns null and a non-null name gets the timestamped suffix. No space is
     * inserted before the suffix.
     */
    public static String rename(String name) {
        return Objects.nonNull(name) ? name + getRecoveredSuffix() : null;
    }

    /**
     * Built from the current time down to the second, so two calls within the same second yield
     * the same suffix.
     */
    public static String getRecoveredSuffix() {
        return String.format("(recovered %s)", DatetimeUtils.format(DatetimeUtils.now(), "yyyy-MM-dd HH:mm:ss"));
    }

    public static String rename(String name, int maxLength) {
        String suffix = getRecoveredSuffix();
        return rename(name, suffix, maxLength);
    }

    /**
     * When maxLength is positive, the name loses one trailing character per pass until name plus
     * suffix fits. For example, "abcdef" with suffix "(x)" and maxLength 7 becomes "abcd(x)". When
     * maxLength is 0 or negative, the name is kept whole. If the suffix alone is longer than
     * maxLength, the name shrinks to empty and the next substring call throws
     * StringIndexOutOfBoundsException.
     */
    public static String rename(String name, String suffix, int maxLength) {
        if (maxLength > 0) {
            while (name.length() + suffix.length() > maxLength) {
                name = name.substring(0, name.length() - 1);
            }
        }
        return name + suffix;
    }

    /**
     * The current $skip is read from the decoded URL, but the result is rebuilt from the URL as
     * given. For example, "...?$skip=3" becomes "...?$skip=4" and a URL without $skip gets
     * $skip=1. A non-numeric $skip throws NumberFormatException. An empty decoded URL is returned
     * unchanged.
     */
    public static String urlIncrementSkip(String url) {
        String decodedUrl = StringUtils.decode(url);
        if (StringUtils.notEmpty(decodedUrl)) {
            String currentValue = getUrlParamValue(decodedUrl, SKIP_PARAMETER);
            try {
                URIBuilder uriBuilder = new URIBuilder(url);
                if (Objects.nonNull(currentValue)) {
                    uriBuilder.setParameter(SKIP_PARAMETER, String.valueOf(Integer.parseInt(currentValue) + 1));
                } else {
                    uriBuilder.setParameter(SKIP_PARAMETER, String.valueOf(1));
                }
                return uriBuilder.build().toString();
            } catch (URISyntaxException e) {
                throw CommonException.build(e);
            }
        }
        return url;
    }

    /**
     * A URL without $top is returned unchanged, even when a value is given. With a null value,
     * $top is halved when above 4 and otherwise set to 1. For example, 50 becomes 25, 5 becomes 2
     * and 4 becomes 1.
     */
    public static String modifyUrlTopLimit(String url, Integer value) {
        String decodedUrl = StringUtils.decode(url);
        if (StringUtils.notEmpty(decodedUrl)) {
            String currentValue = getUrlParamValue(decodedUrl, TOP_PARAMETER);
            if (Objects.nonNull(currentValue)) {
                if (Objects.isNull(value)) {
                    value = 1;
                    int top = Integer.parseInt(currentValue);
                    // half
                    if (top > 4) {
                        value = top / 2;
                    }
                }
                try {
                    URIBuilder uriBuilder = new URIBuilder(url);
                    uriBuilder.setParameter(TOP_PARAMETER, String.valueOf(value));
                    return uriBuilder.build().toString();
                } catch (URISyntaxException e) {
                    throw CommonException.build(e);
                }
            }
        }
        return url;
    }

    /**
     * Every parameter with the given name is dropped and the others are kept in their order. A
     * malformed URL is rethrown as a CommonException.
     */
    public static String removeQueryParamFromUrl(String url, String removeQueryParameter) {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            List<NameValuePair> queryParameters = uriBuilder.getQueryParams();
            queryParameters.removeIf(queryParameter -> Objects.equals(queryParameter.getName(), removeQueryParameter));
            uriBuilder.setParameters(queryParameters);
            return uriBuilder.build().toString();
        } catch (URISyntaxException e) {
            throw CommonException.build(e);
        }
    }

    public static String getUrlParamValue(String url, String key) {
        //decode special chars and spaces, ex %20 -> ' ' etc
        url = StringUtils.decode(url);

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(url);
        UriComponents uriComponents = uriBuilder.build();

        MultiValueMap<String, String> queryParams = uriComponents.getQueryParams();

        // When a parameter repeats, only its first value is returned. A missing parameter gives
        // null.
        if (queryParams.containsKey(key)) {
            return queryParams.getFirst(key);
        }
        return null;
    }

    /**
     * ACCEPTED and REJECTED users map to the password grant and every other user type maps to
     * client credentials. A null userType throws NullPointerException at the switch.
     */
    public static GrantType getGrantType(UserType userType) {
        switch (userType) {
            case ACCEPTED:
            case REJECTED:
                return GrantType.PASSWORD;
            default:
                return GrantType.CLIENT_CREDENTIALS;
        }
    }

    /**
     * For a full URL only the URL's path component is stripped. If the URI cannot be parsed as a
     * URL, the raw URI string is passed on instead, and its scheme and host stay in the result.
     */
    public static String getPathValue(GateCriteria gateCriteria) {
        if (gateCriteria.isFullUrl()) {
            try {
                return getPathValue(new URL(gateCriteria.getUri()).getPath());
            } catch (MalformedURLException e) {
                return getPathValue(gateCriteria.getUri());
            }
        } else {
            return getPathValue(gateCriteria.getPath());
        }
    }

    /**
     * The loop repeats until no leading slash is left. For example, "/v1.0/users/x" first loses
     * the slash, then "v1.0", leaving "/users/x", and the next pass gives "users/x". A null path
     * throws NullPointerException.
     */
    public static String getPathValue(String path) {
        do {
            if (path.startsWith("/")) {
                path = path.substring("/".length());
            }
            if (path.startsWith(API_V1)) {
                path = path.substring(API_V1.length());
            } else if (path.startsWith(API_BETA)) {
                path = path.substring(API_BETA.length());
            }
        } while (path.startsWith("/"));
        return path;
    }

    /**
     * Never returns normally. With CBT enabled, it deletes DELTA_LINK attributes matching the
     * point's parent ids and throws with the MS_GRAPH_CBT_FAILED id. Otherwise it wraps the
     * throwable in a plain CommonException.
     */
    public static void cleanupAndThrow(SessionFactory<?, ?> sessionFactory, PointRow pointRow, Throwable th) {
        if (ProtobufUtil.isCbtEnabled(sessionFactory)) {
            // Remove delta link from DB so we can get a new one on the next run
            PointAttributeRow pointAttributeFilter = new PointAttributeRow();
            pointAttributeFilter.setCode(AttributeCode.DELTA_LINK);
            pointAttributeFilter.setColumnValue(4, sessionFactory
                    .getDaoFactory()
                    .getPointDao()
                    .getAllParentIds(pointRow.getId()));
            // The log line is written only when at least one row was deleted.
            int count = sessionFactory.getDaoFactory().getPointAttributeDao().delete(pointAttributeFilter);
            if (count > 0) {
                sessionFactory.info("Removed \"{}\" CBT delta tokens", count);
            }
            throw CommonException.newBuilder()
                    .setMessage("CBT failed. Try to get a new delta token on the next run")
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_CBT_FAILED.getCode())
                    .setCause(th)
                    .build();
        } else {
            throw CommonException.build(th);
        }
    }

    /**
     * The cache key uses the list response type, while the batch's response class and its shared
     * props come from singleTypeReference. singleTypeReference must describe a non-generic class,
     * because its Type is cast to Class.
     */
    public static <Q extends BaseResponse> MsRestBatch<Q> getMultiBatch(ParameterizedTypeReference<Q> singleTypeReference, ParameterizedTypeReference<ResponseBody<List<Q>>> type, int hash, OAuth2Gate<TokenInfo> oAuth2Gate, GateCriteria criteria) {
        GateCriteria batchCriteria = getBatchCriteria(criteria);

        MsRestBatchKeysHolder<ResponseBody<List<Q>>> keyHolder = new MsRestBatchKeysHolder<>();
        keyHolder.setSingleTypeReference(type);
        keyHolder.setmSGraphOAuth2Hash(hash);
        keyHolder.setCriteria(batchCriteria);

        MsRestBatch<Q> batch = BATCH_PROCESSES.get(keyHolder);

        if (Objects.isNull(batch)) {
            // The second lookup inside the lock keeps two threads from building separate batches
            // for one key. Both getters lock on MsRestBatch.class, so all creation is serialized.
            synchronized (MsRestBatch.class) {
                batch = BATCH_PROCESSES.get(keyHolder);
                if (Objects.isNull(batch)) {
                    batch = new MsRestBatch<>(
                            (Class) singleTypeReference.getType(),
                            type,
                            oAuth2Gate,
                            BATCHING_LOGGER,
                            batchCriteria,
                            defineBatchProperty((Class) singleTypeReference.getType()),
                            "multi");
                    BATCH_PROCESSES.put(keyHolder, batch);
                }
            }
        }
        return batch;
    }

    /**
     * Keyed by the single response type, so a single batch and a multi batch for the same class
     * never share an entry. The type must describe a plain class, since it is cast to Class.
     */
    public static <Q extends BaseResponse> MsRestBatch<Q> getSingleBatch(ParameterizedTypeReference<Q> type, int hash, OAuth2Gate<TokenInfo> oAuth2Gate, GateCriteria criteria) {
        GateCriteria batchCriteria = getBatchCriteria(criteria);

        MsRestBatchKeysHolder<Q> keyHolder = new MsRestBatchKeysHolder<>();
        keyHolder.setSingleTypeReference(type);
        keyHolder.setmSGraphOAuth2Hash(hash);
        keyHolder.setCriteria(batchCriteria);

        MsRestBatch<Q> batch = BATCH_PROCESSES.get(keyHolder);

        if (Objects.isNull(batch)) {
            synchronized (MsRestBatch.class) {
                batch = BATCH_PROCESSES.get(keyHolder);
                if (Objects.isNull(batch)) {
                    batch = new MsRestBatch<>(
                            (Class) type.getType(),
                            ParameterizedTypeReference.forType(type.getType()),
                            oAuth2Gate,
                            BATCHING_LOGGER,
                            batchCriteria,
                            defineBatchProperty((Class) type.getType()),
                            "single");
                    BATCH_PROCESSES.put(keyHolder, batch);
                }
            }
        }
        return batch;
    }

    /**
     * The "/beta/" check runs before "/v1.0/", and a URI containing neither throws. Only the
     * resource and grant type are copied, so query parameters such as $top are dropped. For
     * example, ".../v1.0/users?$top=5" maps to "v1.0/$batch" criteria, and requests that differ
     * only in path or parameters get equal batch criteria and share one process.
     */
    private static GateCriteria getBatchCriteria(GateCriteria criteria) {
        GateCriteria batchCriteria;
        if (criteria.getUri().contains(StringUtils.wrap(API_BETA, "/"))) {
            batchCriteria = Office365Util.createCriteriaBetaBatch();
        } else if (criteria.getUri().contains(StringUtils.wrap(API_V1, "/"))) {
            batchCriteria = createCriteriaV1Batch();
        } else {
            throw CommonException.build("Unknown api path %s", criteria.getUri());
        }
        batchCriteria.setResource(criteria.getResource());
        batchCriteria.setGrantType(criteria.getGrantType());
        return batchCriteria;
    }

    /**
     * Builds the defaults once per class: it calls ProcessProps.create with Integer.MAX_VALUE,
     * sets a one-second poll timeout, an overload threshold of 3, at most 4 workers and packs of
     * MAX_PACK_SIZE. The returned object is shared, so changing it affects every batch of that
     * class.
     */
    public static ProcessProps defineBatchProperty(Class<?> clazz) {
        ProcessProps props = BATCH_PROPERTIES.get(clazz);
        if (Objects.isNull(props)) {
            props = ProcessProps.create(Integer.MAX_VALUE);
            props.setPollTimeoutMillis(Constants.MILLIS_IN_SECOND);
            props.setOverloadThreshold(3);
            props.setMaxWorkerCount(4);
            props.setMaxPackSize(MAX_PACK_SIZE);
            BATCH_PROPERTIES.put(clazz, props);
        }
        return props;
    }
}
