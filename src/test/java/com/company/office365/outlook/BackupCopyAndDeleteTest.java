/*
 * Backs up one mailbox twice in Graph mode, with one inbox message added between the runs. It then
 * checks a copy of the second point into another repository, and the deletion of the first point,
 * by browsing points through the same request path. The @BeforeAll step keeps both point ids and a
 * View of the second point in static fields that all tests share. Each test compares its result
 * with that View, which was taken before any test changed the repository. The shown code does not
 * fix the test order, so the copy test must hold whether or not the first point was already
 * deleted.
 */
package com.company.office365.outlook;

import com.company.controller.backup.remote.protocol.BackupProtocol;
import com.company.controller.remote.protocol.OlrProtocol;
import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.Mailbox;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Copy of a backup into a second repository and deletion of a recovery point, as the example host
 * runs them, on two Graph-mode backups of the stand-in's mailbox; the second one after a message
 * was added. What a point holds is judged by browsing it: open, a list of every folder, the details
 * of every item and the bytes of every attachment.
 */
class BackupCopyAndDeleteTest extends JobTestSupport {

    /**
     * Id passed to server.getMailbox to reach the mailbox that gets the extra inbox message.
     */
    private static final String USER = "5b3c1f0e-7a21-4c8e-9d11-2f6a0b1c0001";

    /**
     * Point id of the first backup, made before the message was added; only the deletion test
     * removes it.
     */
    private static String first;
    /**
     * Point id of the second backup, which holds the added message; this is the point that gets
     * copied and browsed.
     */
    private static String second;
    /**
     * Browse result of the second point, taken once before any test runs, used as the yardstick
     * for both the copy and the post-deletion checks.
     */
    private static View source;

    @BeforeAll
    static void backUpTwice() throws IOException {
        // Asserts success and keeps the point id, so a failed first backup stops every test here.
        first = backUp();
        Mailbox mailbox = server.getMailbox(USER);
        // The subject set here is the first entry in the sorted item list that the deletion test
        // expects.
        ObjectNode message = JsonNodeFactory.instance.objectNode()
                .put("subject", "Added after the full backup")
                .put("isDraft", false);
        message.putObject("body").put("contentType", "text").put("content", "A new message");
        // The change to the store goes through locked, as every store change in these tests does.
        server.getStore().locked(() -> mailbox.createItem(mailbox.requireFolder("inbox").getId(), ItemKind.MESSAGE, message));
        second = backUp();
        // Browsing now records the View before the deletion test can alter the shared repository.
        source = browse(repository(), second);
    }

    @Test
    void aCopyInASecondRepositoryBrowsesLikeItsSource() throws IOException, SQLException {
        Path copy = folder.resolve("copy");

        // Every other setting of the copy comes from copy.json; only the target and the point to
        // copy are set here.
        PrimaryProtocol.Status status = run(request("copy.json").setTargetRepository(copy.toString()).setSourceSavepoint(point(second)));

        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        // Equal Views mean every recorded answer matches, as well as the sorted item names and the
        // attachment bytes.
        assertEquals(source, browse(copy, second));

        // A copy that broke partway leaves its point running and without some of its rows; the
        // copy run again completes it.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + copy.resolve("repository"), "sa", "");
             PreparedStatement running = connection.prepareStatement("UPDATE \"Points\" SET \"Status\" = 0 WHERE \"PointId\" = ?");
             PreparedStatement lost = connection.prepareStatement("DELETE FROM \"OutlookMessages\" WHERE \"PointId\" = ?")) {
            // The same point id goes into both statements, so the damage hits only the copied
            // point.
            running.setString(1, second);
            lost.setString(1, second);
            // Exactly one Points row must flip and at least one message row must go; otherwise the
            // second run would have nothing to mend and would pass anyway.
            assertEquals(1, running.executeUpdate());
            assertTrue(lost.executeUpdate() > 0);
        }
        // This is the identical request again, and it must succeed on a target that already holds
        // a damaged copy of the point.
        status = run(request("copy.json").setTargetRepository(copy.toString()).setSourceSavepoint(point(second)));

        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        assertEquals(source, browse(copy, second));
    }

    @Test
    void afterTheFirstPointIsDeletedTheSecondStillShowsEveryItemOfBothRuns() throws IOException {
        // Deletes the first point from the shared repository that the second point also lives in.
        PrimaryProtocol.Status status = run(request("delete-backup.json").setSourceSavepoint(point(first)));

        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        View view = browse(repository(), second);
        // Sorted names from every listed folder: the added message plus the items present before
        // it, so deleting the first point must not take items from the second.
        assertEquals(List.of("Added after the full backup", "Alex Wilber", "Budget approval needed", "Patti Fernandez",
                "Project kickoff", "Quarterly review", "Re: Budget approval needed", "Team lunch", "Timeline draft v2"), view.items());
        // Keys are attachment names, and values are the downloaded blocks joined as UTF-8 text.
        assertEquals(Map.of("agenda.txt", "Project kickoff agenda\n1. Budget\n2. Timeline\n3. Risks\n",
                "review-notes.txt", "Q2 review: revenue up 4%, churn down 1%.\n"), view.attachments());
        assertEquals(source, view);
        PrimaryProtocol.Status open = run(on(repository(), first, PrimaryProtocol.Request.newBuilder().setCommand("OPEN")));
        // After deletion, opening the first point must fail as RESOURCE_NOT_FOUND rather than
        // return an empty point.
        assertEquals(PrimaryProtocolExtender.ErrorCode.RESOURCE_NOT_FOUND.getCode(), open.getErrorId(), open.getErrorMessage());
    }

    @Test
    void deletingAPointThatTheRepositoryLacksEndsWithAnError() throws IOException {
        // The test expects the repository to lack this id, so the delete job must fail instead of
        // succeeding with nothing removed.
        PrimaryProtocol.Status status = run(request("delete-backup.json").setSourceSavepoint(point("0000000000000000001RP")));

        assertEquals("FAILED", status.getState());
        assertEquals(PrimaryProtocolExtender.ErrorCode.RESOURCE_NOT_FOUND.getCode(), status.getErrorId(), status.getErrorMessage());
    }

    /**
     * Runs backup-graph.json, asserts success so that callers never get an id from a failed run,
     * and returns the new point id.
     */
    private static String backUp() throws IOException {
        PrimaryProtocol.Status status = run(request("backup-graph.json"));
        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        return status.getPointId();
    }

    /**
     * Wraps a bare id into the RecoveryPoint message that requests take as their source savepoint.
     */
    private static BackupProtocol.RecoveryPoint point(String id) {
        return BackupProtocol.RecoveryPoint.newBuilder().setId(id).build();
    }

    /**
     * What browsing a point shows: every answer as JSON without its random helper, the names of
     * the items listed, and the downloaded bytes of each attachment by name.
     */
    private record View(List<String> answers, List<String> items, Map<String, String> attachments) {
    }

    /**
     * Opens the point, walks every folder of its first mailbox, and lists up to 100 items per
     * folder. It then asks for details of each listed message, contact and event, and downloads
     * each attachment found in those details. Answers are recorded in request order, while item
     * names are sorted at the end.
     */
    private static View browse(Path repository, String pointId) throws IOException {
        // The TreeMap keeps attachments ordered by name, so two Views compare equal regardless of
        // download order.
        View view = new View(new ArrayList<>(), new ArrayList<>(), new TreeMap<>());
        PrimaryProtocol.Status open = browse(view, repository, pointId, PrimaryProtocol.Request.newBuilder().setCommand("OPEN"));
        // Only the first mailbox of the OPEN answer is walked.
        OlrProtocol.ExchangeMailbox mailbox = open.getOlr().getExchangeMailboxes(0);
        // Folders whose id contains "fake_" are left out of listing and of the View.
        for (OlrProtocol.ExchangeFolder folder : folders(mailbox.getFoldersList()).filter(f -> !f.getId().contains("fake_")).toList()) {
            // Each folder is listed from 0 with a limit of 100, so a folder holding more items
            // shows only its first 100 here.
            PrimaryProtocol.Status list = browse(view, repository, pointId, PrimaryProtocol.Request.newBuilder().setCommand("LIST")
                    .setExchangeList(OlrProtocol.ExchangeList.newBuilder().setMailbox(mailbox.getId())
                            .setFolder(mailbox.getId() + "/" + folder.getId()).setStart(0).setLimit(100)));
            // Ids from all three item kinds are gathered so that each one gets a DETAILED_INFO
            // request.
            List<String> ids = new ArrayList<>();
            list.getOlr().getExchangeMessagesList().forEach(m -> { ids.add(m.getId()); view.items().add(m.getSubject()); });
            list.getOlr().getExchangeContactsList().forEach(c -> { ids.add(c.getId()); view.items().add(c.getName()); });
            list.getOlr().getExchangeEventsList().forEach(e -> { ids.add(e.getId()); view.items().add(e.getSubject()); });
            for (String id : ids) {
                PrimaryProtocol.Status.OlrResults detail = browse(view, repository, pointId, exports("DETAILED_INFO", id)).getOlr();
                // Attachments are taken from the details of messages and events only; contacts
                // contribute none here.
                for (OlrProtocol.ExchangeAttachment attachment : Stream.concat(
                        detail.getExchangeMessagesList().stream().flatMap(m -> m.getAttachmentsList().stream()),
                        detail.getExchangeEventsList().stream().flatMap(e -> e.getAttachmentsList().stream())).toList()) {
                    // A download may answer with several statuses, and this list receives them in
                    // order.
                    List<PrimaryProtocol.Status> sent = new ArrayList<>();
                    run(on(repository, pointId, exports("DOWNLOAD", attachment.getId())), sent);
                    // Blocks are joined in arrival order; no blocks give "". A second attachment
                    // with the same name replaces the first.
                    view.attachments().put(attachment.getName(), sent.stream().map(s -> s.getBlock().toString(StandardCharsets.UTF_8))
                            .reduce("", String::concat));
                }
            }
        }
        // Natural-order sort, so the folder walk order does not affect item comparison; answers
        // stay unsorted.
        view.items().sort(null);
        return view;
    }

    /**
     * Runs one request on the point and asserts success. It records the answer as JSON with the
     * helper cleared on a copy, and returns the status unchanged.
     */
    private static PrimaryProtocol.Status browse(View view, Path repository, String pointId, PrimaryProtocol.Request.Builder request)
            throws IOException {
        PrimaryProtocol.Status status = run(on(repository, pointId, request));
        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        // Clearing works on a builder copy, so callers still see the helper in the returned
        // status.
        PrimaryProtocol.Status.Builder answer = status.toBuilder();
        answer.getOlrBuilder().clearHelper();
        view.answers().add(JsonFormat.printer().print(answer));
        return status;
    }

    /**
     * Sets entry type, repository and savepoint on the builder passed in, and returns that same
     * builder.
     */
    private static PrimaryProtocol.Request.Builder on(Path repository, String pointId, PrimaryProtocol.Request.Builder request) {
        return request.setEntryType("USER_MAILBOX").setRepository(repository.toString()).setSourceSavepoint(point(pointId));
    }

    /**
     * Builds a new request carrying a single export with a single object id.
     */
    private static PrimaryProtocol.Request.Builder exports(String command, String id) {
        return PrimaryProtocol.Request.newBuilder().setCommand(command)
                .addExports(OlrProtocol.ExchangeExport.newBuilder().addObjects(id));
    }

    /**
     * Flattens the tree depth first, with each folder before its subfolders, e.g. Inbox,
     * Inbox/Projects, then the next top folder.
     */
    private static Stream<OlrProtocol.ExchangeFolder> folders(List<OlrProtocol.ExchangeFolder> folders) {
        return folders.stream().flatMap(f -> Stream.concat(Stream.of(f), folders(f.getSubfoldersList())));
    }
}
