/*
 * Sets the User-Agent header on outgoing request criteria. accept wraps decorateTraffic, which
 * first uses a non-empty MSTrafficDecorator property. Failing that, it needs a session factory
 * with a gate factory, no User-Agent yet and a client id. It then gets the application for that
 * client id from the applications endpoint once and caches it in a static map. Its display name
 * and the implementation version fill the custom.user.agent template.
 */
package com.company.office365.outlook.service;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.service.HttpInterceptorService;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.gate.model.item.Application;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * HTTP INTERCEPTOR For MIcrosoft Graph Api
 */
@Component
public class HttpInterceptorServiceImpl implements HttpInterceptorService {

  private static final String PATH = "applications";
  /**
   * Formatted with the client id and appended to PATH; for example, id abc gives
   * applications(appId='abc').
   */
  private static final String APP_ID = "(appId='%s')";
  /**
   * Shared by all instances, and this class only adds entries, so each client id is looked up once
   * while it stays cached.
   */
  private static final ConcurrentMap<String, Application> CACHED_APPS = new ConcurrentHashMap<>();

  /**
   * Accept HTTP criteria
   *
   * @param criteria Criteria
   */
  @Override
  public void accept(GateCriteria criteria) {
    // Errors from the lookup or from setting headers go to CommonException.ignore instead of being
    // thrown out of accept.
    try {
      decorateTraffic(criteria);
    } catch (Exception ex) {
      CommonException.ignore(ex);
    }
  }

  /**
   * Decorate traffic
   *
   * @param criteria Criteria
   */
  private void decorateTraffic(GateCriteria criteria) {
    // A non-empty MSTrafficDecorator value wins outright, even over a User-Agent already on the
    // criteria.
    var trafficDecorator = ApplicationContextProvider.getEnvironment().getProperty("MSTrafficDecorator");
    if (StringUtils.notEmpty(trafficDecorator)) {
      criteria.setHeader(HttpHeaders.USER_AGENT, trafficDecorator);
      return;
    }

    SessionFactory<?, ?> sessionFactory = criteria.getSessionFactory();
    if (Objects.isNull(sessionFactory) || Objects.isNull(sessionFactory.getGateFactory())) {
      return;
    }

    // A User-Agent that is already set is left unchanged.
    if (criteria.getHeaders().containsKey(HttpHeaders.USER_AGENT)) {
      return;
    }

    var appId = SessionUtil.getClientId(sessionFactory);
    if (StringUtils.isEmpty(appId)) {
      return;
    }

    var application = CACHED_APPS.get(appId);
    if (Objects.isNull(application)) {
      // The second get under the class lock stops concurrent callers from each fetching the same
      // appId.
      synchronized (HttpInterceptorServiceImpl.class) {
        application = CACHED_APPS.get(appId);
        if (Objects.isNull(application)) {
          // The lookup sends default.user.agent and an OAuth2 token from the session's gate
          // factory.
          var response =
              RestUtil.result(Office365Util.createCriteriaV1(PATH + String.format(APP_ID, appId))
                      .setHeader(HttpHeaders.USER_AGENT,
                          ApplicationContextProvider.getProperty("default.user.agent"))
                      .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                      .setHeader(HttpHeaders.AUTHORIZATION, sessionFactory.getGateFactory()
                          .getOAuth2Gate().authorizationToken(false, null, null))
                      .setDescription("Office365Applications")
                      .setSessionFactory(sessionFactory),
                  Application.class);
          application = response.getBody();
          CACHED_APPS.put(appId, application);
        }
      }
    }

    criteria.setHeader(HttpHeaders.USER_AGENT,
        Objects.nonNull(application) ? ApplicationContextProvider.getProperty("custom.user.agent")
            .replace("%APP_NAME%", application.getDisplayName())
            .replace("%VERSION%", Constants.IMPLEMENTATION_VERSION)
            : ApplicationContextProvider.getProperty("default.user.agent"));
  }
}
