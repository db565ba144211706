// Stand-in for Microsoft 365 online services (sign-in token endpoint, MS Graph and Exchange Web Services) on 127.0.0.1, for tests and local runs.
package com.company.stubs;

import com.company.stubs.ews.EwsHandler;
import com.company.stubs.graph.GraphHandler;
import com.company.stubs.http.Http;
import com.company.stubs.mailbox.AppConfig;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.Mailbox;
import com.company.stubs.token.TokenEndpoint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on the loopback address that stands in for the Microsoft sign-in service
 * (POST /{tenant}/oauth2/v2.0/token), MS Graph (/v1.0/..., /beta/..., upload URLs) and Exchange Web
 * Services (POST /EWS/Exchange.asmx, SOAP), all working on one in-memory tenant loaded from a JSON
 * data file, so that an item written through one front-end is read through the other. Further
 * front-ends on the same mailboxes register with {@link #addHandler}.
 *
 * <p>In tests: {@code StandInServer server = StandInServer.start(0, "stubs/data/mailbox.json")},
 * then point the module's settings at {@link #getBaseUrl()} and {@link #getTokenUrlTemplate()},
 * change the tenant through {@link #getStore()} and {@link #getConfig()}, and {@link #stop()}.
 */
public final class StandInServer implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);

    private final HttpServer server;
    private final ExecutorService executor;
    private final MailStore store;
    private final TokenEndpoint token;
    private final GraphHandler graph;

    private StandInServer(HttpServer server, MailStore store) {
        this.server = server;
        this.store = store;
        this.token = new TokenEndpoint(store);
        this.graph = new GraphHandler(store);
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        // EWS has its own path; the JDK server picks the longest matching context.
        addHandler("/EWS/", new EwsHandler(store));
    }

    /**
     * Starts a server.
     *
     * @param port     port on 127.0.0.1, 0 for a free one
     * @param dataFile path of the data file, or a class-path resource name
     */
    public static StandInServer start(int port, String dataFile) throws IOException {
        Path path = Path.of(dataFile);
        if (Files.isRegularFile(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                return start(port, in);
            }
        }
        String resource = dataFile.startsWith("/") ? dataFile.substring(1) : dataFile;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("No data file or class-path resource " + dataFile);
            }
            return start(port, in);
        }
    }

    /** Starts a server on a data file given as a stream. */
    public static StandInServer start(int port, InputStream data) throws IOException {
        MailStore store = MailStore.load(data);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer server = new StandInServer(http, store);
        http.start();
        LOG.info("Stand-in server on {}", server.getBaseUrl());
        return server;
    }

    /** Port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:18765: the Graph address (routes under /v1.0 and /beta). */
    public String getBaseUrl() {
        // Plain HTTP on the loopback address, unlike the Microsoft sign-in service and MS Graph,
        // which answer only over HTTPS.
        return "http://127.0.0.1:" + getPort();
    }

    /** The EWS address, e.g. http://127.0.0.1:18765/EWS/Exchange.asmx, the module's outlook.ews.url. */
    public String getEwsUrl() {
        return getBaseUrl() + EwsHandler.PATH;
    }

    /** Token URL with %s for the tenant, the form the module's login URI setting takes. */
    public String getTokenUrlTemplate() {
        return getBaseUrl() + "/%s/oauth2/v2.0/token";
    }

    /** The tenant: users, mailboxes, application registration. Hold {@link MailStore#locked} to change it. */
    public MailStore getStore() {
        return store;
    }

    /** The application registration: secret, roles, expiry switches. */
    public AppConfig getConfig() {
        return store.getConfig();
    }

    /** Mailbox of a user by id or principal name, or null. */
    public Mailbox getMailbox(String userIdOrPrincipalName) {
        return store.mailbox(userIdOrPrincipalName);
    }

    /** Serves another front-end under a path prefix on the same port and tenant. */
    public void addHandler(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    private void dispatch(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            if (TokenEndpoint.PATH.matcher(path).matches()) {
                token.handle(exchange);
            } else if (GraphHandler.serves(path)) {
                graph.handle(exchange);
            } else {
                Http.send(exchange, 404, "application/json",
                        "{\"error\":{\"code\":\"NotFound\",\"message\":\"No stand-in serves this path.\"}}".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (IOException e) {
            LOG.debug("Connection dropped: {}", e.toString());
        } catch (RuntimeException e) {
            LOG.warn("Stand-in failed on {}", exchange.getRequestURI(), e);
            try {
                Http.send(exchange, 500, "application/json",
                        "{\"error\":{\"code\":\"InternalServerError\",\"message\":\"Stand-in failure.\"}}".getBytes(StandardCharsets.UTF_8), null);
            } catch (IOException | RuntimeException ignored) {
                // The answer may have been started already; the client sees the connection end.
            }
        }
    }

    /**
     * Runs until killed. Arguments: port and data file (default 18765 and stubs/data/mailbox.json).
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        String data = args.length > 1 ? args[1] : "stubs/data/mailbox.json";
        StandInServer server = start(port, data);
        System.out.println("Stand-in server: Graph " + server.getBaseUrl() + "/v1.0 and /beta, EWS " + server.getEwsUrl()
                + ", token " + String.format(server.getTokenUrlTemplate(), server.getConfig().getTenantId()));
        Thread.currentThread().join();
    }
}
