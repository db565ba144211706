/*
 * Runs Graph-mode mailbox backups through the example host and checks both the status counters and
 * the rows written to the H2 repository. The first test takes a full backup, adds one message to
 * the server's inbox, then backs up again to see that only the new message lands under the second
 * point id. The other two tests change the client secret, or the roles the server grants, so that
 * the job fails. The subjects and count helpers open a new JDBC connection per query on the
 * repository file that JobTestSupport places in a temporary folder, so each check reads what the
 * job wrote.
 */
package com.company.office365.outlook;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.Mailbox;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Backup of a mailbox over MS Graph (additional parameter MS_GRAPH_API), as the example host runs
 * it, against the stand-in's mailbox.
 */
class GraphBackupTest extends JobTestSupport {

    /**
     * Id of the mailbox the message is added to; the incremental count of one shows that the
     * backup request covers this mailbox.
     */
    private static final String USER = "5b3c1f0e-7a21-4c8e-9d11-2f6a0b1c0001";

    @Test
    void backupSavesTheMailboxAndChangeTrackingSavesOnlyTheChange() throws Exception {
        // The first run over an empty repository backs up everything; getDetailsOrThrow fails the
        // test if a counter key is missing from the details map.
        PrimaryProtocol.Status full = run(request("backup-graph.json"));

        assertEquals("SUCCESS", full.getState(), full.getErrorMessage());
        // Counters are strings: four messages, one of them with an attachment, two contacts and
        // two events, each kind with one attachment; the row checks below must agree with them.
        assertEquals("4", full.getDetailsOrThrow("cnt_msg"));
        assertEquals("1", full.getDetailsOrThrow("cnt_msg_att"));
        assertEquals("2", full.getDetailsOrThrow("cnt_cont"));
        assertEquals("1", full.getDetailsOrThrow("cnt_cont_att"));
        assertEquals("2", full.getDetailsOrThrow("cnt_cal"));
        assertEquals("1", full.getDetailsOrThrow("cnt_cal_att"));
        // Rows are filtered by point id, so only what this backup wrote is counted.
        assertEquals(4, subjects(full.getPointId()).size());
        assertEquals(2, count("OutlookContacts", full.getPointId()));
        assertEquals(2, count("OutlookCalendars", full.getPointId()));

        Mailbox mailbox = server.getMailbox(USER);
        // Graph-style JSON for the new message: the subject the incremental check looks for, and a
        // text body.
        ObjectNode message = JsonNodeFactory.instance.objectNode()
                .put("subject", "Added after the full backup")
                .put("isDraft", false);
        message.putObject("body").put("contentType", "text").put("content", "A new message");
        // Created under the store's lock, the same lock the named helper takes, so the change does
        // not interleave with other access to the store.
        server.getStore().locked(() -> mailbox.createItem(mailbox.requireFolder("inbox").getId(), ItemKind.MESSAGE, message));

        // Same request file again, but the repository now holds the first point, so this run
        // stores only the added message, under a new point id.
        PrimaryProtocol.Status incremental = run(request("backup-graph.json"));

        assertEquals("SUCCESS", incremental.getState(), incremental.getErrorMessage());
        assertEquals("1", incremental.getDetailsOrThrow("cnt_msg"));
        // Only the new subject appears under the new point, and no contact rows, since no contact
        // changed.
        assertEquals(List.of("Added after the full backup"), subjects(incremental.getPointId()));
        assertEquals(0, count("OutlookContacts", incremental.getPointId()));
    }

    @Test
    void aWrongClientSecretEndsTheJobWithTheSignInError() throws Exception {
        // The request file is parsed twice: once for the request to run and once to copy its
        // credentials with another client secret.
        PrimaryProtocol.Status status = run(request("backup-graph.json")
                .setCredentials(request("backup-graph.json").getCredentials().toBuilder().setClientSecret("wrong")));

        assertEquals("FAILED", status.getState());
        // The server's sign-in error code must reach the status message; the message is also the
        // assertion text, so a failure shows it.
        assertTrue(status.getErrorMessage().contains("AADSTS7000215"), status.getErrorMessage());
    }

    @Test
    void aTokenWithoutMailReadWriteEndsTheJobWithInsufficientPermissions() throws Exception {
        // A secret of its own, so that the token the module caches for the other tests is not used.
        String secret = server.getConfig().getClientSecret();
        // Saved for the finally block: the server's config is shared by every test in the class.
        List<String> roles = server.getConfig().getGraphRoles();
        server.getConfig().setClientSecret("secret-of-a-reader");
        // The server now accepts this secret and grants mail read only, without read-write, to the
        // token it issues.
        server.getConfig().setGraphRoles(List.of("Mail.Read", "Calendars.ReadWrite", "Contacts.ReadWrite", "MailboxSettings.Read"));
        try {
            PrimaryProtocol.Status status = run(request("backup-graph.json")
                    .setCredentials(request("backup-graph.json").getCredentials().toBuilder().setClientSecret("secret-of-a-reader")));

            assertEquals("FAILED", status.getState());
            // The job must carry this specific error id, not only a FAILED state.
            assertEquals(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode(), status.getErrorId());
        } finally {
            // Restored even when an assertion fails, so later tests still sign in with the
            // original secret and roles.
            server.getConfig().setClientSecret(secret);
            server.getConfig().setGraphRoles(roles);
        }
    }

    /**
     * Subjects of every message row stored under one point, in the order the database returns
     * them; the incremental check compares the result with a one-element list.
     */
    private static List<String> subjects(String pointId) throws SQLException {
        List<String> subjects = new ArrayList<>();
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT \"Subject\" FROM \"OutlookMessages\" WHERE \"PointId\" = ?")) {
            statement.setString(1, pointId);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    subjects.add(rows.getString(1));
                }
            }
        }
        return subjects;
    }

    /**
     * The table name is concatenated into the SQL because a JDBC parameter cannot stand for an
     * identifier; only the point id is bound.
     */
    private static long count(String table, String pointId) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM \"" + table + "\" WHERE \"PointId\" = ?")) {
            statement.setString(1, pointId);
            try (ResultSet rows = statement.executeQuery()) {
                // COUNT(*) yields exactly one row, so the result of next() is not checked.
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    private static Connection connect() throws SQLException {
        // Opens the repository's H2 file database in the folder the jobs write to; each call makes
        // a new connection, which the callers close in their try blocks.
        return DriverManager.getConnection("jdbc:h2:file:" + repository().resolve("repository"), "sa", "");
    }
}
