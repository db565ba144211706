package com.company.office365.outlook;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.stubs.ExampleHost;
import com.company.stubs.StandInServer;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.Mailbox;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs jobs as the example host does: the request files of stubs/requests, against a stand-in
 * server of its own on a free loopback port, with a repository in a temporary folder. Each test
 * class gets a fresh mailbox and repository.
 */
public abstract class JobTestSupport {

    @TempDir
    static Path folder;

    protected static StandInServer server;

    @BeforeAll
    static void startStandIn() throws IOException {
        server = StandInServer.start(0, "mailbox.json");
        System.setProperty("outlook.graph.url", server.getBaseUrl());
        System.setProperty("outlook.oauth.login.uri", server.getTokenUrlTemplate());
        System.setProperty("outlook.ews.url", server.getBaseUrl() + "/EWS/Exchange.asmx");
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }

    protected static Path repository() {
        return folder.resolve("repository");
    }

    /**
     * A request file of stubs/requests, pointed at this class's repository.
     */
    protected static PrimaryProtocol.Request.Builder request(String file) throws IOException {
        return request(file, Map.of());
    }

    /**
     * A request file of stubs/requests with its placeholders replaced by the values, as the
     * README's sed does, pointed at this class's repository.
     */
    protected static PrimaryProtocol.Request.Builder request(String file, Map<String, String> values) throws IOException {
        // The path is relative, so tests must run with the project root as the working directory.
        String text = Files.readString(Path.of("stubs/requests", file), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Every occurrence is replaced literally, in the map's iteration order.
            text = text.replace(value.getKey(), value.getValue());
        }
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        // A field the request type lacks makes parsing fail with an IOException instead of being
        // dropped.
        JsonFormat.parser().merge(text, request);
        // Overrides any repository the file names.
        return request.setRepository(repository().toString());
    }

    protected static PrimaryProtocol.Status run(PrimaryProtocol.Request.Builder request) {
        // Statuses sent during the run are discarded.
        return run(request, new ArrayList<>());
    }

    /**
     * Runs the request through the example host; the statuses sent while it runs go to the list.
     */
    protected static PrimaryProtocol.Status run(PrimaryProtocol.Request.Builder request, List<PrimaryProtocol.Status> sent) {
        return ExampleHost.run(request.build(), sent::add);
    }

    /** The vid of a backed-up row, found by its id in the mailbox: "Table:rowId". */
    protected static String vid(String table, String noun, String externalId) throws SQLException {
        // Quoted names are case-sensitive in H2. For table "OutlookMessages" and noun "Message",
        // this selects "MessageId" where "ExternalMessageId" equals the id, and returns
        // "OutlookMessages:" followed by that MessageId.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + repository().resolve("repository"), "sa", "");
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT \"" + noun + "Id\" FROM \"" + table + "\" WHERE \"External" + noun + "Id\" = ?")) {
            statement.setString(1, externalId);
            try (ResultSet rows = statement.executeQuery()) {
                // Fails the test, naming the id, when the item was never backed up.
                assertTrue(rows.next(), externalId);
                return table + ":" + rows.getString(1);
            }
        }
    }

    /** Items of a kind in a folder (id or well-known name) whose subject or name starts so. */
    protected static List<MailItem> named(Mailbox mailbox, String folder, ItemKind kind, String start) {
        return server.getStore().locked(() -> mailbox.items(mailbox.requireFolder(folder).getId(), kind).stream()
                .filter(i -> i.getSubject() != null && i.getSubject().startsWith(start)).toList());
    }

    protected static <T> T only(List<T> list) {
        // When the count is not one, the failure message lists the elements.
        assertEquals(1, list.size(), String.valueOf(list));
        return list.get(0);
    }

    protected static List<String> ids(List<MailItem> items) {
        return items.stream().map(MailItem::getId).toList();
    }
}
