/*
 * Starts one loopback HTTP server for the whole class, which answers the token route and three
 * Graph routes. A Spring context is built whose properties point the module's Graph and login
 * addresses at that server, and an OutlookSessionFactory is wired to an OutlookGateFactory. Each
 * test drives a gate, and serve records what arrived in static collections that the assertions
 * read back. The server, that state and the session factory with its token are shared by all tests
 * and never reset. So each test asserts one token request in total, whatever the run order, and m2
 * is throttled only the first time it is asked for.
 */
package com.company.core.gate;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.core.ApplicationContextProvider;
import com.company.core.CoreConfiguration;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.process.ProcessHolder;
import com.company.core.util.GraphMailboxThrottle;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.MessageGate;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.service.HttpInterceptorServiceImpl;
import com.company.office365.util.Office365Util;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the jobs rest on, through the module's own gates, against a small token endpoint and
 * Graph on 127.0.0.1: one token per credentials, its roles decide permissions, listings follow
 * @odata.nextLink verbatim, and a $batch part answered 429 is sent again until it completes.
 */
class GateLayerTest {

    /**
     * Sent as $filter; its spaces, quotes and parentheses check that the value reaches the server
     * and decodes back unchanged.
     */
    private static final String FILTER = "singleValueExtendedProperties/Any(ep: ep/id eq 'String 0x1 Name x')";
    /**
     * An unsigned token whose claims hold the two roles that hasPermission is checked against.
     */
    private static final String TOKEN = unsignedJwt("{\"roles\":[\"Mail.ReadWrite\",\"Calendars.ReadWrite\"]}");
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Counts calls to the token route; every test expects 1.
     */
    private static final AtomicInteger TOKEN_REQUESTS = new AtomicInteger();
    /**
     * Keeps the last value seen per name: token form fields, page-one query parameters, the
     * User-Agent and the raw page-two query.
     */
    private static final Map<String, String> SEEN = new ConcurrentHashMap<>();
    /**
     * The part list of every $batch request, in order of arrival.
     */
    private static final List<List<Map<String, Object>>> BATCHES = new CopyOnWriteArrayList<>();
    /**
     * add returns true only on the first m2 part, so that part alone is answered 429.
     */
    private static final Set<String> THROTTLED = ConcurrentHashMap.newKeySet();

    private static HttpServer server;
    private static String address;
    private static AnnotationConfigApplicationContext context;
    private static OutlookSessionFactory<OutlookDaoFactory, OutlookGateFactory> sessionFactory;

    /**
     * The framework half of the context without its package scan: the ObjectMapper of
     * CoreConfiguration.
     */
    @Configuration
    static class TestConfiguration {

        @Bean
        public ObjectMapper objectMapper() {
            return new CoreConfiguration().objectMapper();
        }
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back into address. The
        // cached pool lets batch and page requests be served at the same time.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", GateLayerTest::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();

        context = new AnnotationConfigApplicationContext();
        // addFirst puts these values ahead of every other property source. The login URI's %s
        // takes the tenant id, so token requests arrive at /tenant-1/oauth2/v2.0/token, and the
        // MSTrafficDecorator value is what the paging test expects as User-Agent.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "outlook.graph.url", address,
                "outlook.oauth.login.uri", address + "/%s/oauth2/v2.0/token",
                "outlook.oauth.scope", "https://graph.microsoft.com/.default",
                "outlook.oauth.resource", "https://graph.microsoft.com",
                "MSTrafficDecorator", "gate-test")));
        // Only these three classes are registered, with no package scan.
        context.register(ApplicationContextProvider.class, TestConfiguration.class, HttpInterceptorServiceImpl.class);
        context.refresh();

        // A client id of its own keeps the process-wide token cache from answering for this run.
        PrimaryProtocol.Request request = PrimaryProtocol.Request.newBuilder()
                .setCredentials(PrimaryProtocol.Request.Credentials.newBuilder()
                        .setTenantId("tenant-1")
                        .setClientId(UUID.randomUUID().toString())
                        .setClientSecret("secret"))
                .build();
        sessionFactory = new OutlookSessionFactory<>(request, null);
        OutlookGateFactory gateFactory = new OutlookGateFactory();
        // The two factories refer to each other, so both setters must run before any gate is asked
        // for.
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
    }

    @AfterAll
    static void stop() {
        context.close();
        server.stop(0);
    }

    @Test
    void tokenIsFetchedOnceAndItsRolesDecidePermissions() {
        OutlookGateFactory gateFactory = sessionFactory.getGateFactory();
        // The first call gives no grant type and the second gives CLIENT_CREDENTIALS; both return
        // the same token, and the form shows client_credentials was the grant actually sent.
        String first = gateFactory.getOAuth2Gate().authorizationToken(false, null, null);
        String second = gateFactory.getOAuth2Gate().authorizationToken(false, null, GrantType.CLIENT_CREDENTIALS);

        assertEquals("Bearer " + TOKEN, first);
        assertEquals(first, second);
        // True although Mail.ReadWrite is the only one of the two names among the roles;
        // Contacts.ReadWrite is not among them at all.
        assertTrue(gateFactory.getOAuth2Gate().hasPermission("Mail.Read", "Mail.ReadWrite"));
        assertFalse(gateFactory.getOAuth2Gate().hasPermission("Contacts.ReadWrite"));
        assertEquals("client_credentials", SEEN.get("grant_type"));
        assertEquals(1, TOKEN_REQUESTS.get());
    }

    @Test
    void pagingFollowsNextLinkVerbatimAndKeepsDeltaLink() {
        // The 2 is sent as $top, and the server answers two messages and then one.
        IteratorGate<Message> pages = sessionFactory.getGateFactory().getMessageGate()
                .bind(Office365Util.createCriteriaV1("users/u1/mailFolders/f1/messages", 2).setParam("$filter", FILTER));
        List<String> ids = new ArrayList<>();
        // Each next() yields one page: m1 and m2 first, then m3 from the next link.
        while (pages.hasNext()) {
            pages.next().forEach(message -> ids.add(message.getId()));
        }

        assertEquals(List.of("m1", "m2", "m3"), ids);
        assertEquals(FILTER, SEEN.get("$filter"));
        assertEquals("2", SEEN.get("$top"));
        // The raw page-two query still holds %2B, so the next link was requested exactly as given,
        // neither decoded to a plus nor encoded again.
        assertEquals("$skiptoken=p%2B2", SEEN.get("page2"));
        // The delta link is taken from the last page, which carries no next link.
        assertEquals(address + "/v1.0/users/u1/mailFolders/f1/messages/delta?$deltatoken=d1", pages.getDeltaLink());
        // Every Graph request went through the HttpInterceptorService beans.
        assertEquals("gate-test", SEEN.get("User-Agent"));
        assertEquals(1, TOKEN_REQUESTS.get());
    }

    @Test
    @SuppressWarnings("rawtypes")
    void batchPartAnswered429IsOfferedAgainAndCompletes() {
        MessageGate gate = sessionFactory.getGateFactory().getMessageGate();
        // Both holders share one mailbox key, so they draw permits from the same throttle.
        GraphMailboxThrottle.Key key = GraphMailboxThrottle.keyFor(sessionFactory, "u1");
        ProcessHolder<Pair<GateCriteria, SessionFactory>, Message> found = gate.getHolder(
                Office365Util.createCriteriaV1("users/u1/messages/m1").setMailboxKey(key));
        ProcessHolder<Pair<GateCriteria, SessionFactory>, Message> throttled = gate.getHolder(
                Office365Util.createCriteriaV1("users/u1/messages/m2").setMailboxKey(key));

        assertEquals("m1", found.getResult().getId());
        // m2 still comes back with its id, although its first batch part was answered 429.
        assertEquals("m2", throttled.getResult().getId());
        // A 404 part completes with null, which Gate.get hands back for a missing item.
        assertNull(gate.get(Office365Util.createCriteriaV1("users/u1/messages/gone")));

        // Batch part URLs are relative, without /v1.0, and are matched in the form they were sent.
        List<Map<String, Object>> parts = BATCHES.stream().flatMap(List::stream)
                .filter(part -> "users/u1/messages/m2".equals(part.get("url"))).toList();
        // Two parts: the one answered 429 and the one sent again.
        assertEquals(2, parts.size());
        // The part sent again, second in arrival order, carries the high-priority header.
        assertEquals(Map.of("x-ms-throttle-priority", "high"), parts.get(1).get("headers"));
        // Every permit came back with its answer, so all four can be taken again at once.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            // These four acquires would block past the timeout if any permit taken for the batches
            // were still held.
            for (int i = 0; i < 4; i++) {
                GraphMailboxThrottle.acquire(sessionFactory, key);
            }
        });
        // The four permits are handed back so the shared throttle is left as it was found.
        for (int i = 0; i < 4; i++) {
            GraphMailboxThrottle.release(key);
        }
        // Batching and the retry reused the cached token.
        assertEquals(1, TOKEN_REQUESTS.get());
    }

    /**
     * The stand-in of the token endpoint and of the Graph routes the tests call.
     */
    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The body is read before any routing, because the token route and $batch both need it.
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Token route: the call is counted and its form recorded before the secret check, so a
        // rejected request also shows in the count.
        if (path.equals("/tenant-1/oauth2/v2.0/token")) {
            TOKEN_REQUESTS.incrementAndGet();
            Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
            SEEN.putAll(form);
            if (!"secret".equals(form.get("client_secret"))) {
                answer(exchange, 401, Map.of("error", "invalid_client", "error_description", "bad secret"), Map.of());
                return;
            }
            // A one-hour lifetime keeps the token valid for the whole class run.
            answer(exchange, 200, Map.of("token_type", "Bearer", "access_token", TOKEN,
                    "expires_in", 3600, "ext_expires_in", 3600), Map.of());
            return;
        }
        // Every Graph route requires the exact bearer token that the token route issues.
        if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, error("InvalidAuthenticationToken"), Map.of());
            return;
        }
        // String.valueOf records a missing header as the text "null" instead of failing.
        SEEN.put("User-Agent", String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (path.equals("/v1.0/users/u1/mailFolders/f1/messages")) {
            // Page two is recognised by its skiptoken and its raw query is kept. Page-one
            // parameters are decoded into SEEN instead.
            if (rawQuery.contains("skiptoken")) {
                SEEN.put("page2", rawQuery);
                answer(exchange, 200, Map.of("value", List.of(Map.of("id", "m3")),
                        "@odata.deltaLink", address + "/v1.0/users/u1/mailFolders/f1/messages/delta?$deltatoken=d1"), Map.of());
            } else {
                SEEN.putAll(parse(rawQuery));
                answer(exchange, 200, Map.of("value", List.of(Map.of("id", "m1"), Map.of("id", "m2")),
                        "@odata.nextLink", address + "/v1.0/users/u1/mailFolders/f1/messages?$skiptoken=p%2B2"), Map.of());
            }
            return;
        }
        if (path.equals("/v1.0/$batch")) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> requests = (List<Map<String, Object>>) JSON.readValue(body, Map.class).get("requests");
            BATCHES.add(requests);
            List<Map<String, Object>> responses = new ArrayList<>();
            for (Map<String, Object> request : requests) {
                String url = String.valueOf(request.get("url"));
                // The item id is the text after the last slash of the part URL.
                String id = url.substring(url.lastIndexOf('/') + 1);
                Map<String, Object> response = new HashMap<>();
                // Every answer carries its request's id so the caller can pair it with its part.
                response.put("id", request.get("id"));
                // The first m2 part asks for a retry after one second. Later m2 parts fall through
                // to 200, because THROTTLED.add then returns false.
                if (id.equals("m2") && THROTTLED.add(id)) {
                    response.put("status", 429);
                    response.put("headers", Map.of("Retry-After", "1"));
                    response.put("body", error("TooManyRequests"));
                } else if (id.equals("gone")) {
                    response.put("status", 404);
                    response.put("body", error("ErrorItemNotFound"));
                } else {
                    response.put("status", 200);
                    response.put("body", Map.of("id", id, "subject", "Subject " + id));
                }
                responses.add(response);
            }
            // The batch itself always answers 200; a failure shows only in a part's status.
            answer(exchange, 200, Map.of("responses", responses), Map.of());
            return;
        }
        // Any other route gets a 404 in Graph's error shape.
        answer(exchange, 404, error("ResourceNotFound"), Map.of());
    }

    /**
     * Graph's error shape, with the code repeated as the message.
     */
    private static Map<String, Object> error(String code) {
        return Map.of("error", Map.of("code", code, "message", code));
    }

    /**
     * Sends the exact byte length, then writes the body and closes the exchange, which completes
     * the response.
     */
    private static void answer(HttpExchange exchange, int status, Object body, Map<String, String> headers) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Decodes a form-urlencoded string. Each pair must contain "=", since an index of -1 makes
     * substring throw, and a repeated name keeps its last value.
     */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /**
     * Builds a header with alg none, then the claims, then an empty third, signature, segment,
     * each encoded as base64url without padding.
     */
    private static String unsignedJwt(String claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
