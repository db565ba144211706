package com.company.office365.outlook;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;
import com.company.stubs.mailbox.AppConfig;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailFolder;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.Mailbox;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * Backup of a mailbox in EWS mode (no MS_GRAPH_API), as the example host runs it: mail, contacts
 * and calendars over Graph, archive, holds and public folders over EWS, against the stand-in's
 * mailbox. Each test backs up into a repository of its own, so none is an incremental run of
 * another.
 */
class EwsBackupTest extends JobTestSupport {

    private static final String USER = "5b3c1f0e-7a21-4c8e-9d11-2f6a0b1c0001";

    @Test
    void backupSavesEveryRequestedTypeWithArchiveHoldsAndPublicFolders() throws Exception {
        PrimaryProtocol.Status status = run(request("backup-ews.json"));

        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        assertEquals(List.of(), status.getWarningsList());
        String[][] counts = {{"cnt_msg_fldr", "6"}, {"cnt_msg", "4"}, {"cnt_msg_att", "1"},
                {"cnt_cont_fldr", "2"}, {"cnt_cont", "2"}, {"cnt_cont_att", "1"},
                {"cnt_cal_fldr", "1"}, {"cnt_cal", "2"}, {"cnt_cal_att", "1"},
                {"cnt_ip_fldr", "1"}, {"cnt_ip_item", "1"}, {"cnt_ip_att", "1"},
                {"cnt_iph_fldr", "1"}, {"cnt_iph_item", "1"}, {"cnt_lh_fldr", "1"}, {"cnt_lh_item", "1"},
                {"cnt_pf_fldr", "1"}, {"cnt_pf_item", "1"}};
        for (String[] count : counts) {
            assertEquals(count[1], status.getDetailsOrThrow(count[0]), count[0]);
        }
        // The four mails with the archive's, the two holds' and the public folder's item.
        assertEquals(List.of("Budget approval needed", "Project kickoff", "Q4 2023 results", "Re: Budget approval needed",
                        "Supplier contract (on hold)", "Timeline draft v2", "Weekly newsletter", "Welcome to Company News"),
                query(repository(), "SELECT \"Subject\" FROM \"OutlookMessages\" ORDER BY 1"));
        // Contacts come from Graph beta, whose typed phone list fills the business and mobile columns.
        assertEquals(List.of("+1 858 555 0110 / +1 858 555 0111"), query(repository(),
                "SELECT \"BusinessPhone\" || ' / ' || \"CellPhone\" FROM \"OutlookContacts\" WHERE \"ExternalContactId\" = 'u1ContactAlex'"));
    }

    @Test
    void messagesNamedForEwsAreSavedByTheEwsItemHandler() throws Exception {
        Path repository = folder.resolve("ews-messages");
        PrimaryProtocol.Status status = run(request("backup-ews.json")
                .setRepository(repository.toString()).setFlags(8).addEwsApi("messages"));

        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        assertEquals("4", status.getDetailsOrThrow("cnt_msg"));
        assertEquals("1", status.getDetailsOrThrow("cnt_msg_att"));
        // The EWS item handler keeps, for each mail folder with items, the last modification time
        // that the next run starts from; the Graph handlers keep none.
        assertEquals(List.of("Drafts", "Inbox", "Projects"), query(repository,
                "SELECT f.\"DisplayName\" FROM \"PointAttributes\" a JOIN \"OutlookFolders\" f ON a.\"Value\" LIKE f.\"FolderId\" || '|%'"
                        + " WHERE a.\"Code\" = 'DELTA_BY_LAST_MODIFIED' ORDER BY 1"));
    }

    @Test
    void withoutFullAccessAsAppTheArchiveStopsTheJobAndLitigationHoldIsLeftOut() throws Exception {
        // A secret of its own, so that the token the module caches for the other tests is not used.
        AppConfig config = server.getConfig();
        String secret = config.getClientSecret();
        List<String> roles = config.getEwsRoles();
        ObjectNode user = server.getStore().user(USER).getProfile();
        JsonNode licences = user.get("assignedLicenses");
        config.setClientSecret("secret-without-ews");
        config.setEwsRoles(List.of());
        try {
            PrimaryProtocol.Status archive = run(withoutEws(8 | 64, "no-ews-archive"));

            assertEquals("FAILED", archive.getState());
            assertEquals(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode(), archive.getErrorId());

            // Office 365 E3, without Exchange Online (Plan 2): the hold check turns Litigation Hold
            // off on the licence. With Plan 2 it would go on to EWS, which refuses the token
            // (401), and the job would fail as "EWS is disabled".
            server.getStore().locked(() -> user.putArray("assignedLicenses").addObject()
                    .put("skuId", "6fd2c87f-b296-42f0-b197-1e91e994b900").putArray("disabledPlans"));
            PrimaryProtocol.Status hold = run(withoutEws(8 | 1024, "no-ews-hold"));

            assertEquals("SUCCESS", hold.getState(), hold.getErrorMessage());
            assertEquals("4", hold.getDetailsOrThrow("cnt_msg"));
            assertEquals("false", hold.getDetailsOrThrow("litigation hold"));
            assertEquals(List.of(PrimaryProtocol.Status.Warning.newBuilder()
                    .setId("error355").setMessage("Litigation Hold is disabled").build()), hold.getWarningsList());
        } finally {
            server.getStore().locked(() -> user.set("assignedLicenses", licences));
            config.setClientSecret(secret);
            config.setEwsRoles(roles);
        }
    }

    @Test
    void archiveFoldersThatAreNotMailFoldersAreSkippedPageByPage() throws Exception {
        // Two pages of contact folders in the archive, which counting and backup both skip: a
        // skipped folder must move the page on, or the same page is read for ever.
        Mailbox mailbox = server.getStore().user(USER).getMailbox();
        List<MailFolder> added = new ArrayList<>();
        server.getStore().locked(() -> {
            for (int i = 0; i < 200; i++) {
                added.add(mailbox.createFolder("u1ArchiveTop", "Contacts " + i, "IPF.Contact"));
            }
        });
        try {
            PrimaryProtocol.Status status = assertTimeoutPreemptively(Duration.ofMinutes(2), () -> run(request("backup-ews.json")
                    .setRepository(folder.resolve("ews-archive-pages").toString()).setFlags(64)));

            assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
            assertEquals("1", status.getDetailsOrThrow("cnt_ip_fldr"));
        } finally {
            server.getStore().locked(() -> added.forEach(mailbox::deleteFolder));
        }
    }

    @Test
    void sizesAreFilledInForMoreThanOnePageOfMessages() throws Exception {
        // The full listing saves messages with size 0 and the sizes are then fetched a page of
        // 500 rows at a time; a row given its size leaves the next page's query.
        Mailbox mailbox = server.getStore().user(USER).getMailbox();
        MailFolder notes = server.getStore().locked(() -> {
            MailFolder created = mailbox.createFolder("inbox", "Many notes", "IPF.Note");
            for (int i = 0; i < 600; i++) {
                ObjectNode props = MailStore.JSON.createObjectNode().put("subject", "Note " + i);
                props.putObject("body").put("contentType", "text").put("content", "Note number " + i);
                mailbox.createItem(created.getId(), ItemKind.MESSAGE, props);
            }
            return created;
        });
        try {
            Path repository = folder.resolve("ews-many-messages");
            PrimaryProtocol.Status status = run(request("backup-ews.json").setRepository(repository.toString()).setFlags(8));

            assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
            assertEquals(List.of("600"), query(repository, "SELECT COUNT(*) FROM \"OutlookMessages\" WHERE \"Subject\" LIKE 'Note %' AND \"Size\" > 0"));
        } finally {
            server.getStore().locked(() -> mailbox.deleteFolder(notes));
        }
    }

    private static PrimaryProtocol.Request.Builder withoutEws(int flags, String repository) throws Exception {
        PrimaryProtocol.Request.Builder request = request("backup-ews.json");
        return request.setRepository(folder.resolve(repository).toString()).setFlags(flags)
                .setCredentials(request.getCredentials().toBuilder().setClientSecret("secret-without-ews"));
    }

    private static List<String> query(Path repository, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + repository.resolve("repository"), "sa", "");
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }
}
