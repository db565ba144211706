/*
 * Generic base for gates that read, create, update and delete typed resources over a REST service,
 * mapping HTTP status codes and error codes from the response body to CommonException ids and
 * codes. The single-item and paged-list type references built in the constructor are shared by
 * every call, so one subclass serves one payload type. Paged reads go through list(criteria,
 * callback, callbackSkip), which follows next links and drives retries, page-size shrinking and
 * item skipping from a single attempts counter and a hasInternalError flag. The holder methods
 * build OAuth2-keyed batch processors and take a per-mailbox throttle permit when the criteria
 * name a mailbox. Subclasses can tune behaviour through retryOrHandleInternalError,
 * updateUrlWithSkipParameter, needToRetryCreation and fillUpdateHeaders.
 */
package com.company.office365.outlook.gate;

import com.company.core.dao.model.data.BackupObjectType;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.data.SimulatorSkippedItems;
import com.company.core.gate.AbstractGate;
import com.company.core.gate.IteratorGate;
import com.company.core.process.ProcessHolder;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.impl.BatchGateImpl;
import com.company.office365.outlook.gate.impl.MSGraphOAuth2GateImpl;
import com.company.office365.outlook.gate.impl.Office365IteratorGateImpl;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Error;
import com.company.office365.process.MsRestBatch;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.util.reflection.GenericUtils;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

/**
 * T is the response model for one item, and every list call decodes pages as
 * ResponseBody<List<T>>; both type references are fixed at construction from the subclass's
 * generic argument.
 */
public abstract class AbstractOffice365Gate<T extends BaseResponse> extends AbstractGate<SessionFactory<?, ?>>
    implements Office365Gate<T> {

  /**
   * Used for single-item reads, updates, creates and deletes.
   */
  private final ParameterizedTypeReference<T> singleTypeReference;
  /**
   * Used by list(...) and by the multi-item batch in listHolder to decode a page whose values and
   * next link sit in ResponseBody.
   */
  private final ParameterizedTypeReference<ResponseBody<List<T>>> listTypeReference;

  /**
   * Product types for which a timeout, 503 or 500 while CBT is enabled and no stuck marker is
   * cached ends the listing with NOT_SUPPORTED instead of retrying.
   */
  private static final List<BackupObjectType> APPLICABLE_NOT_SUPPORTED =
      Stream.of(
              BackupObjectType.USER_MAILBOX,
              BackupObjectType.OTHER_MAILBOX
      )
      .collect(Collectors.toList());

  public AbstractOffice365Gate(SessionFactory<?, ?> sessionFactory) {
    super(sessionFactory);
    // Reads the concrete type argument at index 0 from the runtime subclass, so a subclass
    // declared with argument X yields X here; the subclass must bind T to a concrete type for this
    // to resolve.
    Type type = GenericUtils.getActualTypeArgument(getClass(), 0);
    this.singleTypeReference = ParameterizedTypeReference.forType(type);

    // Wraps the item type twice, so that for argument X the final type is ResponseBody<List<X>>.
    ResolvableType resolvableType =
        ResolvableType.forClassWithGenerics(List.class, ResolvableType.forType(type));
    resolvableType = ResolvableType
        .forClassWithGenerics(ResponseBody.class, resolvableType);

    type = resolvableType.getType();
    this.listTypeReference = ParameterizedTypeReference.forType(type);
  }

  @Override
  public final IteratorGate<T> bind(GateCriteria criteria) {
    // The iterator keeps a reference to this gate, so its iteration goes back through this gate's
    // own methods.
    return new Office365IteratorGateImpl<>(criteria, this);
  }

  @Override
  public <R> BatchGate<R> batch(GateCriteria criteria) {
    // The batch gate is built from the session factory alone and does not use this gate's type
    // references, hence the free type parameter R.
    return new BatchGateImpl<>(criteria, getSessionFactory());
  }

  @Override
  public void update(GateCriteria criteria) {
    // Headers are filled before the method and upload flag are set, so a subclass override of
    // fillUpdateHeaders can change headers without touching the PATCH setup.
    fillUpdateHeaders(criteria);
    criteria.setHttpMethod(HttpMethod.PATCH).setUpload(true);
    ResponseEntity<T> responseEntity = bodyExec(criteria, singleTypeReference);

    HttpStatusCode statusCode = responseEntity.getStatusCode();
    // 200 and 204 both count as success; the body is not read on either.
    if (statusCode == HttpStatus.NO_CONTENT || statusCode == HttpStatus.OK) {
      return;
    }

    // A 413 is reported as an incomplete recovery with LARGE_PAYLOAD, and nothing is logged for
    // it.
    if (statusCode == HttpStatus.PAYLOAD_TOO_LARGE) {
      throw CommonException.newBuilder()
          .setId(PrimaryProtocolExtender.ErrorCode.INCOMPLETE_RECOVERY.getCode())
          .setCode(ExceptionCode.LARGE_PAYLOAD)
          .build();
    }

    getSessionFactory().info("Failed to update resource: \"{}\"", criteria.getUri());

    T body = responseEntity.getBody();
    // Falls back to an empty Error when the body or its error is missing, so the messages below
    // can read code and message without null checks.
    Error error = CommonUtils.valueOrDefault(Objects.nonNull(body) ? body.getError() : null, Error::new);
    String msgErrorFormat = "[%s] %s - %s";

    // 429, 500 and 503 each map to their own error id and carry no exception code.
    if (statusCode == HttpStatus.TOO_MANY_REQUESTS) {
      throw CommonException.newBuilder()
          .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
          .setMessage(msgErrorFormat, responseEntity.getStatusCode(), error.getCode(),
              error.getMessage())
          .build();
    }

    if (statusCode == HttpStatus.INTERNAL_SERVER_ERROR) {
      throw CommonException.newBuilder()
          .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
          .setMessage(msgErrorFormat, responseEntity.getStatusCode(), error.getCode(),
              error.getMessage())
          .build();
    }

    if (statusCode == HttpStatus.SERVICE_UNAVAILABLE) {
      throw CommonException.newBuilder()
          .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode())
          .setMessage(msgErrorFormat, responseEntity.getStatusCode(), error.getCode(),
              error.getMessage())
          .build();
    }
    // Any other status gets the GENERIC id; only the error code PATCH_ACTION_NOT_FOUND adds
    // INVALID_CONTENT as the exception code.
    CommonException.Builder builder = CommonException.newBuilder();
    if (Objects.equals(error.getCode(), Office365Util.PATCH_ACTION_NOT_FOUND)) {
      builder.setCode(ExceptionCode.INVALID_CONTENT);
    }

    throw builder
        .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
        .setMessage("[%s] %s - %s", responseEntity.getStatusCode(), error.getCode(),
            error.getMessage())
        .build();
  }

  /**
   * Overwrites any existing values for these three headers rather than keeping them.
   */
  protected void fillUpdateHeaders(GateCriteria criteria) {
    criteria.setHeader("Accept-Charset", StandardCharsets.UTF_8.displayName())
        .setHeader("Content-Type", "application/json")
        .setHeader("Accept", "application/json");
  }

  @Override
  public ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<T>>> listHolder(
      GateCriteria criteria, Consumer<ResponseBody<List<T>>> callback,
      Consumer<SkipItem> callbackSkip) {
    // Both timeouts use the value for attempt 2 from RestUtil, set on the criteria before the
    // batch is built.
    criteria.setConnectTimeout(RestUtil.getTimeoutByAttempt(2))
        .setReadTimeout(RestUtil.getTimeoutByAttempt(2));

    // A criteria without a grant type is treated as client credentials, both here and in
    // getHolder.
    GrantType grantType = criteria.getGrantType();
    if (Objects.isNull(grantType)) {
      grantType = GrantType.CLIENT_CREDENTIALS;
    }

    // The OAuth2 properties depend on the resource, grant type, session factory and property
    // prefix; their hashCode is what getMultiBatch receives, so criteria giving equal properties
    // give equal hashes.
    MultiValueMap<String, String> properties = MSGraphOAuth2GateImpl.getProperties(
        criteria.getResource(), grantType,
         getSessionFactory(),
         SessionUtil.getPropertyPrefix(getSessionFactory()));
    int hash = properties.hashCode();
    MsRestBatch msRestBatch =
        Office365Util.getMultiBatch(getSingleTypeReference(), getListTypeReference(), hash,
             getSessionFactory().getGateFactory().getOAuth2Gate(), criteria);

    // Tracks whether a throttle permit was taken, so the catch block below releases it only when
    // it was acquired.
    boolean permitAcquired = false;
    if (Objects.nonNull(criteria.getMailboxKey())) {
      // May wait until a permit for this mailbox is available.
      GraphMailboxThrottle.acquire(getSessionFactory(), criteria.getMailboxKey());
      permitAcquired = true;
    }

    Pair<GateCriteria, SessionFactory> pair = Pair.of(criteria, getSessionFactory());

    // The permit is released here only if handle throws a RuntimeException; on a normal return it
    // is not released in this method.
    try {
      return msRestBatch.handle(pair);
    } catch (RuntimeException ex) {
      if (permitAcquired) {
        GraphMailboxThrottle.release(criteria.getMailboxKey());
      }
      throw ex;
    }
  }

  @Override
  public List<T> list(GateCriteria criteria) {
    // Without a callback, the three-argument list returns just the first OK page, so this returns
    // that page's values only and does not follow next links.
    ResponseBody<List<T>> responseBody = list(criteria, null, null);

    // The three-argument list returns null once the URL runs out, which becomes an empty list
    // here.
    if (Objects.isNull(responseBody)) {
      return Collections.emptyList();
    }

    return responseBody.getValues();
  }

  @Override
  public ResponseBody<List<T>> list(GateCriteria criteria,
                                    Consumer<ResponseBody<List<T>>> callback,
                                    Consumer<SkipItem> callbackSkip) {
    // The loop runs while url is non-empty; url is replaced by the next link, a reduced $top URL
    // or a skip URL depending on the status of each response.
    String url = criteria.getUri();
    // Shared by the 404, 500 and timeout branches: reset to 0 on every OK page and after a timeout
    // skip, and set to 20 by the simulator so the first forced failure skips at once.
    int attempts = 0;

    // True after one 500 on the current position, so a second 500 in a row skips the item instead
    // of shrinking the page again; cleared on OK.
    boolean hasInternalError = false;
    while (StringUtils.notEmpty(url)) {
      // The URL and headers are written back into the shared criteria on every pass, so after the
      // call the criteria hold the last requested URL.
      criteria.setUri(url).setHeader("Accept-Charset", StandardCharsets.UTF_8.displayName())
          .setHeader("Accept", MediaType.APPLICATION_JSON_VALUE);

      ResponseEntity<ResponseBody<List<T>>> response;
      try {
        response = headerExec(criteria, listTypeReference, false);
      } catch (CommonException ex) {
        // Only a PARSE failure is absorbed; it is turned into a 503 so that it follows the timeout
        // path below, and any other CommonException leaves the method.
        if (!Objects.equals(ex.getCode(), ExceptionCode.PARSE)) {
          throw ex;
        }
        response = new ResponseEntity<>(HttpStatus.SERVICE_UNAVAILABLE);
      }

      HttpStatus statusCode = (HttpStatus) response.getStatusCode();

      // When CBT is enabled, the session should stick and no stuck marker is cached, the status is
      // forced to 503; for mailbox product types this then ends in NOT_SUPPORTED in the timeout
      // branch.
      if (ProtobufUtil.isCbtEnabled(getSessionFactory())
          && SessionUtil.shouldStuckCbt(getSessionFactory())
          && Objects.isNull(getSessionFactory().peekCachedValue(SessionUtil.getCbtStuckKey()))) {
        statusCode = HttpStatus.SERVICE_UNAVAILABLE;
      } else if (SessionUtil.isSkippedItemsSimulator(getSessionFactory())
          && Objects.nonNull(getSessionFactory().getCalculatingDetailedInfo().getFinished())) {
        SimulatorSkippedItems simulatorSkippedItems = getSessionFactory()
            .peekCachedValue(SimulatorSkippedItems.class);

        // Each simulated "corrupted" item pairs a 408 with $top=1 and attempts=20; each simulated
        // "not found" pairs a 404 with attempts=20, so the first pass through the 404 branch skips
        // at once.
        if (this instanceof MessageGate && simulatorSkippedItems.isCorruptedMessage()) {
          statusCode = HttpStatus.REQUEST_TIMEOUT;
          attempts = 20;
          url = Office365Util.modifyUrlTopLimit(url, 1);
          simulatorSkippedItems.setCorruptedMessage(false);
        } else if (this instanceof MessageGate && simulatorSkippedItems.isNotFoundMessage()) {
          statusCode = HttpStatus.NOT_FOUND;
          attempts = 20;
          simulatorSkippedItems.setNotFoundMessage(false);
        } else if (this instanceof CalendarGate && simulatorSkippedItems.isCorruptedCalendar()) {
          statusCode = HttpStatus.REQUEST_TIMEOUT;
          attempts = 20;
          url = Office365Util.modifyUrlTopLimit(url, 1);
          simulatorSkippedItems.setCorruptedCalendar(false);
        } else if (this instanceof CalendarGate && simulatorSkippedItems.isNotFoundCalendar()) {
          statusCode = HttpStatus.NOT_FOUND;
          attempts = 20;
          simulatorSkippedItems.setNotFoundCalendar(false);
        } else if (this instanceof ContactGate && simulatorSkippedItems.isCorruptedContact()) {
          statusCode = HttpStatus.REQUEST_TIMEOUT;
          attempts = 20;
          url = Office365Util.modifyUrlTopLimit(url, 1);
          simulatorSkippedItems.setCorruptedContact(false);
        } else if (this instanceof ContactGate && simulatorSkippedItems.isNotFoundContact()) {
          statusCode = HttpStatus.NOT_FOUND;
          attempts = 20;
          simulatorSkippedItems.setNotFoundContact(false);
        } else if (this instanceof AttachmentGate && simulatorSkippedItems.isCorruptedAttachment()) {
          statusCode = HttpStatus.REQUEST_TIMEOUT;
          attempts = 20;
          url = Office365Util.modifyUrlTopLimit(url, 1);
          simulatorSkippedItems.setCorruptedAttachment(false);
        } else if (this instanceof AttachmentGate && simulatorSkippedItems.isNotFoundAttachment()) {
          statusCode = HttpStatus.NOT_FOUND;
          attempts = 20;
          simulatorSkippedItems.setNotFoundAttachment(false);
        }
      }

      String msgDefaultErrorFormat = "Url: \"%s\", status: \"%s\", code: \"%s\", message: \"%s\"";
      switch (statusCode) {
        case NOT_FOUND: {
          // The cast to BaseResponse lets the error be read from a body typed as a list page.
          BaseResponse baseResponse = (BaseResponse) response.getBody();
          Error error = Objects.nonNull(baseResponse) ? baseResponse.getError() : null;
          String errorCode = Objects.nonNull(error) ? error.getCode() : null;
          // This error code ends the listing at once with MAILBOX_REST_API_NOT_ENABLED, without
          // using any of the 404 retries.
          if ("MailboxNotEnabledForRESTAPI".equals(errorCode)) {
            String errorMessage = Objects.nonNull(error) ? error.getMessage() : null;
            throw CommonException.newBuilder()
                .setId(PrimaryProtocolExtender.ErrorCode.MAILBOX_REST_API_NOT_ENABLED.getCode())
                .setMessage(errorMessage)
                .build();
          }

          // After 20 consecutive 404s (one-second pause each) the item is reported through
          // callbackSkip and the response body is returned as the final result, which ends paging.
          // Retries and skips on every error branch share one attempts counter, which is reset
          // on an OK page and after a timeout skip.
          if (attempts++ < 20) {
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);//allow to see 404 status but retry
            break;
          }

          if (Objects.nonNull(callbackSkip)) {
            try {
              callbackSkip.accept(new SkipItem(url, statusCode));
            } catch (Throwable th) {
              CommonException.ignore(th);
            }
          }
          // The 404 body becomes the method result even when a callback is present, so a
          // callback-driven listing stops at the first item that runs out of retries.
          return response.getBody();
        }
        case INTERNAL_SERVER_ERROR: {
          // Same NOT_SUPPORTED short-circuit as the timeout branch, and it runs before any retry
          // hook.
          if (APPLICABLE_NOT_SUPPORTED.contains(RepositoryUtil.getProductType(getSessionFactory())) &&
              ProtobufUtil.isCbtEnabled(getSessionFactory()) &&
              Objects.isNull(getSessionFactory().peekCachedValue(SessionUtil.getCbtStuckKey()))) {
            throw CommonException.newBuilder()
                .setCode(ExceptionCode.NOT_SUPPORTED)
                .build();
          }

          // The default hook returns false; a subclass returning true keeps the URL unchanged and
          // retries it, with attempts counted up each time.
          if (retryOrHandleInternalError(attempts++)) {
            break;
          }

          Error err;
          // A body that cannot be cast to the expected type is ignored and the same URL is tried
          // again without changing $top or the skip state.
          try {
            err = Objects.nonNull(response.getBody())
                ? response.getBody().getError()
                : null;
          } catch (ClassCastException ex) {
            CommonException.ignore(ex);
            break;
          }
          if (Objects.isNull(err)) {
            err = new Error();
          }
          getSessionFactory().warn("500 UNABLE TO RECEIVE DATA BY URL: \"{}\" ERROR: \"{} - {}\"",
              url, err.getCode(), err.getMessage());

          String tempUrl;
          // Example: the first 500 at a position rewrites the URL to $top=1 and sets the flag; a
          // second 500 before any OK reports the URL as skipped (callback if given, otherwise
          // warning error276) and moves past it through updateUrlWithSkipParameter.
          if (hasInternalError) {
            if (Objects.nonNull(callbackSkip)) {
              try {
                callbackSkip.accept(new SkipItem(url, statusCode));
              } catch (Throwable th) {
                CommonException.ignore(th);
              }
            } else {
              getSessionFactory().addWarning(NotificationService.ID.error276, url);
            }
            tempUrl = updateUrlWithSkipParameter(url, err);

            getSessionFactory().warn("SKIP DATA \"{}\" to \"{}\"", url, tempUrl);
          } else {
            //we need to change url at least for one element for avoid of errors

            tempUrl = Office365Util.modifyUrlTopLimit(url, 1);

            getSessionFactory().warn("MODIFY \"TOP\" DATA \"{}\" to \"{}\"", url, tempUrl);
          }

          url = tempUrl;
          hasInternalError = true;
          break;
        }
        case REQUEST_TIMEOUT:
        case SERVICE_UNAVAILABLE:
        case GATEWAY_TIMEOUT: {
          if (APPLICABLE_NOT_SUPPORTED.contains(RepositoryUtil.getProductType(getSessionFactory())) &&
              ProtobufUtil.isCbtEnabled(getSessionFactory()) &&
              Objects.isNull(getSessionFactory().peekCachedValue(SessionUtil.getCbtStuckKey()))) {
            throw CommonException.newBuilder()
                .setCode(ExceptionCode.NOT_SUPPORTED)
                .build();
          }

          // Passing null asks Office365Util for a reduced top limit; the skip below happens only
          // when that leaves the URL unchanged.
          String tempTopUrl = Office365Util.modifyUrlTopLimit(url, null);
          // attempts is counted only when the URL could not be changed, because && short-circuits;
          // on the 21st such pass (attempts already 20) the item is skipped and the counter starts
          // again at 0.
          if (Objects.equals(tempTopUrl, url) && attempts++ >= 20) {
            if (Objects.nonNull(callbackSkip)) {
              try {
                callbackSkip.accept(new SkipItem(url, statusCode));
              } catch (Throwable th) {
                CommonException.ignore(th);
              }
            } else {
              getSessionFactory().addWarning(NotificationService.ID.error276, url);
            }
            // The skip is applied to the current URL with a null error, so overrides of
            // updateUrlWithSkipParameter must accept a null error.
            tempTopUrl = updateUrlWithSkipParameter(tempTopUrl, null);
            attempts = 0;
          }
          getSessionFactory().info("Received {}, change URL \"{}\" to \"{}\"", statusCode,
              url, tempTopUrl);

          url = tempTopUrl;
          //we need to set wait timeout and change url when receive timeout just in case of problems for current url
          int retryAfter = RestUtil.getRetryAfter(response.getHeaders());
          ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(retryAfter));
          break;
        }
        // A 410 always ends the listing with RESOURCE_GONE, with no retry or skip.
        case GONE: {
          throw CommonException.newBuilder()
              .setCode(ExceptionCode.RESOURCE_GONE)
              .build();
        }
        case OK: {
          hasInternalError = false;
          attempts = 0;
          ResponseBody<List<T>> responseBody = response.getBody();
          // A missing body or an empty next link ends the loop after this page is handled.
          url = Objects.nonNull(responseBody) ? responseBody.getNextLink() : null;

          // If the criteria asked for a $top and the next link carries a different one (for
          // example 1 after a 500 or a timeout), the next link is rewritten to the requested
          // value, e.g. $top=1 back to $top=50, and stored back on the body so the caller sees the
          // restored link.
          if (StringUtils.notEmpty(criteria.getParam("$top"))
              && StringUtils.notEmpty(url)) {
            String currentTopValue = Office365Util.getUrlParamValue(url, "$top");
            if (!Objects.equals(criteria.getParam("$top"), currentTopValue)) {
              url = Office365Util.modifyUrlTopLimit(url, criteria.getIntParam("$top"));

              getSessionFactory().info("Restore URL from \"{}\" to \"{}\"",
                  Objects.nonNull(responseBody) ? responseBody.getNextLink() : null,
                  url);

              if (Objects.nonNull(responseBody)) {
                responseBody.setNextLink(url);
              }
            }
          }

          // With no callback only the first OK page is returned; with a callback every page is
          // passed to it and the loop goes on to the next link.
          if (Objects.isNull(callback)) {
            return responseBody;
          }

          callback.accept(responseBody);
          continue;
        }
        case PAYMENT_REQUIRED: {
          // 402 maps to INSUFFICIENT_PERMISSIONS with a fixed fallback message when the body holds
          // no error.
          BaseResponse body = (BaseResponse) response.getBody();
          Error bodyError = Objects.nonNull(body) ? body.getError() : null;
          String errorMessage = bodyError != null ? bodyError.getMessage()
              : "PaymentRequired error";
          throw CommonException.newBuilder()
              .setCode(ExceptionCode.INSUFFICIENT_PERMISSIONS)
              .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_PAYMENT_REQUIRED.getCode())
              .setMessage(errorMessage)
              .build();
        }
        // 429 is not retried here; it leaves the listing at once as MS_GRAPH_TOO_MANY_REQUESTS
        // with the default code.
        case TOO_MANY_REQUESTS: {
          BaseResponse baseResponse = (BaseResponse) response.getBody();
          Error error = Objects.nonNull(baseResponse) ? baseResponse.getError() : null;
          String errorCode = Objects.nonNull(error) ? error.getCode() : null;
          throw CommonException.newBuilder()
              .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
              .setMessage(msgDefaultErrorFormat, url, statusCode, errorCode,
                  Objects.nonNull(error) ? error.getMessage() : null)
              .setCode(ExceptionCode.DEFAULT)
              .build();
        }
        // All other statuses end the listing; three known error codes pick a more specific error
        // id, and any other code leaves the id unset.
        default: {
          BaseResponse baseResponse = (BaseResponse) response.getBody();
          Error error = Objects.nonNull(baseResponse) ? baseResponse.getError() : null;
          String errorCode = Objects.nonNull(error) ? error.getCode() : null;
          CommonException.Builder builder = CommonException
              .newBuilder()
              .setMessage(msgDefaultErrorFormat, url, statusCode, errorCode,
                  Objects.nonNull(error) ? error.getMessage() : null)
              .setCode(ExceptionCode.DEFAULT);

          if ("MailboxNotEnabledForRESTAPI".equals(errorCode)) {
            builder
                .setId(PrimaryProtocolExtender.ErrorCode.MAILBOX_REST_API_NOT_ENABLED.getCode());
          } else if ("ResourceNotFound".equals(errorCode)) {
            builder
                .setId(PrimaryProtocolExtender.ErrorCode.RESOURCE_NOT_FOUND.getCode());
          } else if ("ErrorItemNotFound".equals(errorCode)) {
            builder
                .setId(PrimaryProtocolExtender.ErrorCode.ITEM_NOT_FOUND.getCode());
          }

          if (Objects.equals(HttpStatus.TOO_MANY_REQUESTS, statusCode)) {
            builder.setCode(ExceptionCode.THROTTLING);
          }

          throw builder.build();
        }
      }
    }

    // Reached only when the URL runs out, i.e. after the last page in callback mode or when the
    // first OK page has no next link to follow and a callback is set.
    return null;
  }

  /**
   * Called with the value of attempts before increment on each 500; returning true makes list(...)
   * retry the same URL unchanged.
   */
  protected boolean retryOrHandleInternalError(int attempt) {
    return false;
  }

  /**
   * Need to return a new url taking into account the skipping of the element that has caused
   * an error
   *
   * @param url   original url
   * @param error error from response
   *
   * @return updated url or the same as the original
   */
  protected String updateUrlWithSkipParameter(String url, Error error) {
    // The default ignores the error and relies on Office365Util to advance the skip position in
    // the URL.
    return Office365Util.urlIncrementSkip(url);
  }

  @Override
  public T obtain(GateCriteria criteria) {
    // Goes through get, so default Accept headers and the mailbox throttle both apply; a null body
    // is returned as is.
    return get(criteria, singleTypeReference).getBody();
  }

  @Override
  public ProcessHolder<Pair<GateCriteria, SessionFactory>, T> getHolder(GateCriteria criteria) {
    GrantType grantType = criteria.getGrantType();
    if (Objects.isNull(grantType)) {
      grantType = GrantType.CLIENT_CREDENTIALS;
    }

    // Same grant-type default and property hashing as listHolder, but without changing the
    // timeouts and with a single-item batch.
    MultiValueMap<String, String> properties = MSGraphOAuth2GateImpl.getProperties(
        criteria.getResource(), grantType, getSessionFactory(),
        SessionUtil.getPropertyPrefix(getSessionFactory()));
    int hash = properties.hashCode();
    MsRestBatch<T> msRestBatch = Office365Util
        .getSingleBatch(getSingleTypeReference(), hash, getSessionFactory().getGateFactory().getOAuth2Gate(), criteria);
    // As in listHolder, the permit is released in this method only when handle throws.
    boolean permitAcquired = false;
    if (Objects.nonNull(criteria.getMailboxKey())) {
      GraphMailboxThrottle.acquire(getSessionFactory(), criteria.getMailboxKey());
      permitAcquired = true;
    }

    try {
      return msRestBatch.handle(Pair.of(criteria, getSessionFactory()));
    } catch (RuntimeException ex) {
      if (permitAcquired) {
        GraphMailboxThrottle.release(criteria.getMailboxKey());
      }
      throw ex;
    }
  }

  @Override
  public <E> ResponseEntity<E> get(GateCriteria criteria,
      ParameterizedTypeReference<E> typeReference) {
    // Accept-Charset and Accept are set only if absent, so headers the caller set are kept.
    if (!criteria.getHeaders().containsKey("Accept-Charset")) {
      criteria.setHeader("Accept-Charset", StandardCharsets.UTF_8.displayName());
    }
    if (!criteria.getHeaders().containsKey("Accept")) {
      criteria.setHeader("Accept", MediaType.APPLICATION_JSON_VALUE);
    }
    // Unlike the holder methods, the permit here is held only for the one call and released in
    // finally, whether or not it throws.
    if (Objects.nonNull(criteria.getMailboxKey())) {
      GraphMailboxThrottle.acquire(getSessionFactory(), criteria.getMailboxKey());
      try {
        return headerExec(criteria, typeReference);
      } finally {
        GraphMailboxThrottle.release(criteria.getMailboxKey());
      }
    }

    return headerExec(criteria, typeReference);
  }

  @Override
  public T create(GateCriteria criteria) {
    return create(criteria, singleTypeReference);
  }

  protected <R extends BaseResponse> R create(GateCriteria criteria,
                                              ParameterizedTypeReference<R>
                                                  parameterizedTypeReference) {
    // Only Content-Type keeps a caller-supplied value; Accept-Charset and Accept are always
    // overwritten below.
    Set<String> headerKeys = criteria.getHeaders().keySet();
    if (!headerKeys.contains("Content-Type")) {
      criteria.setHeader("Content-Type", MediaType.APPLICATION_JSON_VALUE);
    }

    criteria.setHeader("Accept-Charset", StandardCharsets.UTF_8.displayName())
        .setHeader("Accept", MediaType.APPLICATION_JSON_VALUE)
        .setHttpMethod(HttpMethod.POST)
        .setUpload(true);

    int errorId;

    // Counts retries of the POST; at most 20 retries follow the first try, so up to 21 requests
    // are sent in total.
    int attempts = 0;
    while (true) {
      ResponseEntity<R> responseEntity = bodyExec(criteria, parameterizedTypeReference);
      R body = responseEntity.getBody();

      Error err = CommonUtils.valueOrDefault(
          Objects.nonNull(body) ? body.getError() : null, Error::new);

      // Logged on every response, success included, with an empty Error when the body holds none.
      getSessionFactory()
          .info("Error status code: {}, code: \"{}\" message: \"{}\"", responseEntity
                  .getStatusCode(),
              err.getCode(), err.getMessage());

      // Reset on each pass so that the id set by a fall-through case reflects only this response.
      errorId = PrimaryProtocolExtender.ErrorCode.GENERIC.getCode();
      switch (responseEntity.getStatusCode()) {
        case HttpStatus.CREATED:
        case HttpStatus.NO_CONTENT:
        case HttpStatus.OK:
          return body;
        case HttpStatus.PAYLOAD_TOO_LARGE: {
          throw CommonException.newBuilder()
              .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
              .setCode(ExceptionCode.LARGE_PAYLOAD)
              .setMessage("[%s] %s - %s", responseEntity.getStatusCode(), err.getCode(),
                  err.getMessage())
              .build();
        }
        // A 400 whose message holds a max number ends with OVER_LIMIT_ITEM; any other 400 falls
        // through the later cases to default, leaving errorId GENERIC.
        case HttpStatus.BAD_REQUEST:
          if (Objects.nonNull(err.getMessage()) &&
              CommonUtils.isContainingMaxNumber(err.getMessage())) {
            throw CommonException.newBuilder()
                .setId(PrimaryProtocolExtender.ErrorCode.OVER_LIMIT_ITEM.getCode())
                .setCode(ExceptionCode.BAD_UPLOAD_REQUEST)
                .setMessage("[%s] %s - %s", responseEntity.getStatusCode(), err.getCode(),
                    err.getMessage())
                .build();
          }
        // Each case falls through to the next and finally to default; the status checks make sure
        // only the case matching the real status sets errorId.
        case HttpStatus.TOO_MANY_REQUESTS:
          if (responseEntity.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS
              && errorId == PrimaryProtocolExtender.ErrorCode.GENERIC.getCode()) {
            errorId = PrimaryProtocolExtender.ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode();
          }
        case HttpStatus.INTERNAL_SERVER_ERROR:
          if (responseEntity.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR
              && errorId == PrimaryProtocolExtender.ErrorCode.GENERIC.getCode()) {
            errorId = PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode();
          }
        case HttpStatus.SERVICE_UNAVAILABLE:
          if (responseEntity.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE
              && errorId == PrimaryProtocolExtender.ErrorCode.GENERIC.getCode()) {
            errorId = PrimaryProtocolExtender.ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode();
          }
        default:
          Error error = CommonUtils.valueOrDefault(
              Objects.nonNull(body) ? body.getError() : null, Error::new);
          // RETRY_REACHED stays the code when retries are used up, or for a 409 on the listed
          // SharePoint product types, which are never retried.
          ExceptionCode code = ExceptionCode.RETRY_REACHED;
          if (Objects.equals("ErrorAttachmentSizeShouldNotBeLessThanMinimumSize",
              error.getCode())) {
            code = ExceptionCode.SMALL_SIZE;
          } else if (Objects.equals("Invalid list template.", error.getMessage())) {
            code = ExceptionCode.INVALID_LIST_TEMPLATE;
          } else {
            if (responseEntity.getStatusCode() == HttpStatus.CONFLICT
                && (RepositoryUtil.getProductType(getSessionFactory())
                .equals(BackupObjectType.SHARE_POINT_PERSONAL_SITE)
                || RepositoryUtil.getProductType(getSessionFactory())
                .equals(BackupObjectType.SHARE_POINT_NON_PERSONAL_SITE)
                || RepositoryUtil.getProductType(getSessionFactory())
                .equals(BackupObjectType.SHARE_POINT_GROUP_SITE))) {
              code = ExceptionCode.RETRY_REACHED;
            } else if (needToRetryCreation(responseEntity.getStatusCode(), error.getCode())
                && attempts++ < 20) {
              ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity.getHeaders()),
                  TimeUnit.SECONDS);
              // Leaves only the switch; the while loop then sends the POST again with the same
              // criteria.
              break;
            } else if (!needToRetryCreation(responseEntity.getStatusCode(), error.getCode())) {
              code = ExceptionCode.DEFAULT;
            } else if (Objects.equals("ErrorInvalidGroup", error.getCode())) {
              code = ExceptionCode.INVALID_GROUP;
            }
          }

          getSessionFactory().info("Failed to create resource: \"{}\"", criteria.getUri());

          throw CommonException.newBuilder()
              .setId(errorId)
              .setCode(code)
              .setMessage("[%s] %s - %s", responseEntity.getStatusCode(), error.getCode(),
                  error.getMessage())
              .build();
      }
    }
  }

  /**
   * The default retries every non-success status not handled earlier; subclasses return false to
   * make such a status fail at once with DEFAULT.
   */
  protected boolean needToRetryCreation(HttpStatusCode statusCode, String errorCode) {
    return true;
  }

  @Override
  public boolean remove(GateCriteria criteria) {
    criteria.setHttpMethod(HttpMethod.DELETE);
    // Uses headerExec without the throttle or the default Accept headers that get adds.
    ResponseEntity<? extends BaseResponse> responseEntity = headerExec(criteria, singleTypeReference);
    Error error;
    String msgErrorFormat = "%s, code: \"%s\", message: \"%s\"";
    switch (responseEntity.getStatusCode()) {
      case HttpStatus.NO_CONTENT:
      // A 404 counts as success, so removing an item that is already gone returns true.
      case HttpStatus.NOT_FOUND:
        return true;
      case HttpStatus.TOO_MANY_REQUESTS: {
        BaseResponse baseResponse = responseEntity.getBody();
        error = CommonUtils.valueOrDefault(Objects.nonNull(baseResponse) ? baseResponse.getError() : null, Error::new);
        throw CommonException.newBuilder()
                .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
                .setMessage(msgErrorFormat,
                        responseEntity.getStatusCode(), error.getCode(),
                        error.getMessage())
                .build();
      }
      case HttpStatus.INTERNAL_SERVER_ERROR: {
        BaseResponse baseResponse = responseEntity.getBody();
        error = CommonUtils.valueOrDefault(Objects.nonNull(baseResponse) ? baseResponse.getError() : null, Error::new);
        throw CommonException.newBuilder()
                .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
                .setMessage(msgErrorFormat, responseEntity.getStatusCode(),
                        error.getCode(),
                        error.getMessage())
                .build();
      }
      case HttpStatus.SERVICE_UNAVAILABLE: {
        BaseResponse baseResponse = responseEntity.getBody();
        error = CommonUtils.valueOrDefault(Objects.nonNull(baseResponse) ? baseResponse.getError() : null, Error::new);
        throw CommonException.newBuilder()
                .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode())
                .setMessage(msgErrorFormat,
                        responseEntity.getStatusCode(), error.getCode(),
                        error.getMessage())
                .build();
      }
      // Any other status throws; only two error codes set a specific code, and only notAllowed
      // also sets an error id.
      default:
        BaseResponse baseResponse = responseEntity.getBody();
        error = CommonUtils.valueOrDefault(Objects.nonNull(baseResponse) ? baseResponse.getError() : null, Error::new);
        CommonException.Builder ex = CommonException.newBuilder()
                .setMessage(msgErrorFormat,
                        responseEntity.getStatusCode(), error.getCode(),
                        error.getMessage());
        if (Objects.equals("InvalidAudienceForResource", error.getCode())) {
          ex.setCode(ExceptionCode.INVALID_AUDIENCE_FOR_RESOURCE);
        } else if(Objects.equals("notAllowed", error.getCode())) {
          ex.setId(PrimaryProtocolExtender.ErrorCode.NOT_ALLOWED.getCode())
              .setCode(ExceptionCode.NOT_ALLOWED);
        }
        throw ex.build();
    }
  }

  /**
   * Also passed to the batch builders in listHolder and getHolder, so subclasses and callers share
   * the same decoding type.
   */
  public ParameterizedTypeReference<T> getSingleTypeReference() {
    return singleTypeReference;
  }

  public ParameterizedTypeReference<ResponseBody<List<T>>> getListTypeReference() {
    return listTypeReference;
  }
}
