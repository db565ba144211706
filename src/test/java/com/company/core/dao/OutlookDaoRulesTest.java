/*
 * Checks the mail module's repository DAOs against one small dataset that is rebuilt for each test
 * in a temporary folder. setUp stores one folder, then one message version per call, and gives
 * every message version one recipient row and one body row. Each test then goes through one area:
 * recursive reads, text searches, the temporary last-savepoint set of an incremental run,
 * retention moves, or the blob store. Most assertions collect subjects into a set, so row order is
 * never checked and separate counts are used where duplicates would matter.
 */
package com.company.core.dao;

import static com.company.core.dao.RepositoryFixture.fill;
import static com.company.core.dao.RepositoryFixture.version;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RetentionUtil;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * The rules the backup, browse and retention jobs rest on, through the module's own DAOs: a full
 * point with messages A, B and C, and an incremental child where A changed and B was deleted.
 */
class OutlookDaoRulesTest {

    /**
     * JUnit gives each test its own empty directory, so no test sees rows left by another.
     */
    @TempDir
    Path repository;

    private RepositoryFixture fixture;
    private PointRow full;
    private PointRow incremental;
    /**
     * Saved at the full point only; saveMessage copies its id into every message, so it must be
     * stored before the first message.
     */
    private FolderRow folder;

    @BeforeEach
    void setUp() {
        // The fixture saves its object row at once, and both points below refer to it.
        fixture = new RepositoryFixture(repository);
        full = fixture.point(null);
        // The parent id set here is what getAllParentIds later walks to build the chain
        // [incremental, full].
        incremental = fixture.point(full);

        folder = new FolderRow();
        folder.setExternalId("inbox");
        folder.setType(FolderType.MAIL);
        // version generates the folder's id before the save, and that id is what the messages and
        // filters use from here on.
        fixture.dao().getFolderDao().save(version(folder, fixture.session(), full.getId(), Status.ACTIVE));

        // Call order matters: version generates a fresh id on each call, so the incremental rows
        // for A and B are created after their full-point rows and are the newer versions.
        saveMessage("A", "Quarterly Report", full, Status.ACTIVE);
        saveMessage("B", "Lunch", full, Status.ACTIVE);
        saveMessage("C", "Holiday plans", full, Status.ACTIVE);
        // Same external id as the full-point A but a new subject, so each read shows which version
        // of A it picked.
        saveMessage("A", "Quarterly Report v2", incremental, Status.MODIFY);
        saveMessage("B", "Lunch", incremental, Status.DELETE);
    }

    @AfterEach
    void tearDown() {
        // Closes the DAO factory and the Spring context that the fixture opened for this test.
        fixture.close();
    }

    @Test
    void recursiveReadsShowTheNewestLiveVersionAtEachPoint() {
        MessageDao messages = fixture.dao().getMessageDao();

        // The filter covers the chain [incremental, full]. A resolves to its MODIFY row, B to its
        // DELETE row, which drops it, and C comes from the full point, which leaves two subjects.
        assertEquals(Set.of("Quarterly Report v2", "Holiday plans"), subjects(messages.getRecursive(
                messageFilter(incremental), DaoCriteria.newBuilder().setOffset(0).setLimit(100))));
        // The count query applies the same newest-live rule as the list, so 2 also rules out
        // duplicate rows that the set would hide.
        assertEquals(2, messages.getRecursiveCount(messageFilter(incremental)));
        // From the full point the chain is that point alone, so the older A subject and B, which
        // are deleted only later, are still visible.
        assertEquals(Set.of("Quarterly Report", "Lunch", "Holiday plans"), subjects(messages.getRecursive(
                messageFilter(full), DaoCriteria.newBuilder())));
        // The folder, stored in the full point only, is seen from its child.
        assertEquals(List.of("inbox"), fixture.dao().getFolderDao().getRecursiveFull(incremental, Dao.EMPTY_CRITERIA)
                .stream().map(FolderRow::getExternalId).toList());
    }

    @Test
    void searchesMatchTextOfVisibleItemsOnly() {
        MessageDao messages = fixture.dao().getMessageDao();
        MessageRow bySubject = new MessageRow();
        bySubject.setPointId(incremental.getId());
        bySubject.setFolderId(folder.getId());
        // Upper case against "Quarterly Report v2" shows a case-insensitive substring match; the
        // older "Quarterly Report" row contains it too, but the newer version hides it.
        bySubject.setSubject("REPORT");
        assertEquals(Set.of("Quarterly Report v2"), subjects(messages.search(bySubject)));
        bySubject.setFolderId(null);
        bySubject.setSubject("lunch");
        // B is deleted at the incremental point, so the full-mailbox search misses it there.
        assertTrue(messages.search(bySubject).isEmpty());

        RecipientRow recipient = new RecipientRow();
        recipient.setAddress("Boss@Example.com");
        MessageRow inFolder = new MessageRow();
        inFolder.setPointId(incremental.getId());
        inFolder.setFolderId(folder.getId());
        assertEquals(Set.of("Quarterly Report v2"), subjects(messages.searchMessages(recipient, inFolder)));
        MailBodyRow body = new MailBodyRow();
        // Matches the body "Notes: holiday plans for everyone" that saveMessage stored for C in
        // lower case.
        body.setBody("PLANS FOR");
        assertEquals(Set.of("Holiday plans"), subjects(messages.searchMessages(body, inFolder)));

        ContactRow contact = new ContactRow();
        contact.setExternalId("K");
        contact.setFolderId(folder.getId());
        contact.setDisplayName("Jane Doe");
        contact.setEmailAddress("jane@example.com");
        // Stored at the full point only, yet the search from the incremental point finds it, and
        // "doe" matches case-insensitively.
        fixture.dao().getContactDao().save(version(contact, fixture.session(), full.getId(), Status.ACTIVE));
        ContactRow byName = new ContactRow();
        byName.setPointId(incremental.getId());
        byName.setDisplayName("doe");
        assertEquals(List.of("Jane Doe"), fixture.dao().getContactDao().searchName(byName).stream()
                .map(ContactRow::getDisplayName).toList());

        // One attachment on the live A and one on the deleted B: only A's counts.
        List<String> chain = fixture.dao().getPointDao().getAllParentIds(incremental.getId());
        // The chain lists the point itself first and then its ancestors, ending at the full point.
        assertEquals(List.of(incremental.getId(), full.getId()), chain);
        attach(messageId("Quarterly Report v2"));
        attach(messageId("Lunch"));
        assertEquals(1, fixture.dao().getMailAttachmentDao().getRecursiveCount(chain));
    }

    @Test
    void incrementalRunFindsUnchangedItemsAndWritesTheRestAsDeleted() {
        // A third point below the incremental one, the point the next run would write into.
        PointRow next = fixture.point(incremental);
        MessageDao messages = fixture.dao().getMessageDao();
        MessageRow folderFilter = new MessageRow();
        // The folder column is given a list holding the one folder id, not a single value as in
        // the other filters.
        folderFilter.setColumnValue(MessageRow.FOLDER_ID_INDEX, List.of(folder.getId()));

        TransactionalProvider.wrap(() -> {
            // Fills the temporary last-savepoint set that the calls below read, limited by
            // folderFilter. It runs inside the wrap, so the set belongs to the session's open
            // transaction.
            RepositoryUtil.preparePreviousBackups(fixture.session(), next, folderFilter, messages, null);
            // The handler's worker threads share its open transaction and see the prepared set.
            List<MessageRow> seen = CompletableFuture.supplyAsync(
                    () -> messages.getTempLastSavepoint(List.of("A", "B", "C", "D"))).join();
            // D was never stored and is absent. B is present even though its newest row is a
            // deletion, which is why getDeleted below has to skip it.
            assertEquals(Set.of("Quarterly Report v2", "Lunch", "Holiday plans"), subjects(seen));
            // A is found again in this run.
            assertEquals(1, messages.deleteTempLastSavepoint(seen.stream()
                    .filter(row -> row.getExternalId().equals("A")).map(MessageRow::getId).toList()));
        }, fixture.session());
        // The module narrows the set with its own SQL.
        assertEquals(0, fixture.dao().getSystemDao().update("DELETE FROM \"_OutlookMessages\" WHERE \"FolderId\" != :FolderId;",
                new MapSqlParameterSource("FolderId", folder.getId())));

        // What is left and not deleted already is gone from the mailbox: C only.
        List<MessageRow> gone = messages.getDeleted();
        // B's DELETE row is not reported again, so no second deletion is written for it.
        assertEquals(Set.of("Holiday plans"), subjects(gone));
        // Removed from the set before version runs, because version gives each row a new id and
        // the set holds the old ones.
        messages.deleteTempLastSavepoint(gone.stream().map(MessageRow::getId).toList());
        // Each gone row becomes a new DELETE version at next; the full-point row for C stays where
        // it is.
        gone.forEach(row -> version(row, fixture.session(), next.getId(), Status.DELETE));
        // One row written, for C.
        assertEquals(1, messages.saveTotal(gone));
        // With C's entry removed, the set holds nothing left to delete.
        assertTrue(messages.getDeleted().isEmpty());

        // At next, C's DELETE row is the newest version, so only A's v2 stays visible, and B stays
        // hidden by its earlier deletion.
        assertEquals(Set.of("Quarterly Report v2"), subjects(messages.getRecursive(messageFilter(next), DaoCriteria.newBuilder())));
    }

    @Test
    void deletingThePointMovesWhatTheChildStillNeeds() {
        // Messages are moved and then de-duplicated with the Outlook-specific cleanup before the
        // folders go through the generic move and cleanup.
        RetentionUtil.moveItems(fixture.session(), full, incremental, MessageRow.class, 0, 20);
        RetentionUtil.cleanupDuplicatedOutlookRows(fixture.session(), incremental, fixture.dao().getMessageDao(), MessageRow.class);
        RetentionUtil.moveItems(fixture.session(), full, incremental, FolderRow.class, 0, 7);
        RetentionUtil.cleanupDuplicatedRows(fixture.session(), incremental, fixture.dao().getFolderDao(), FolderRow.class, 0, 7, 9);

        // The child keeps one row per item: the newest A and C; B's deletion hides nothing now.
        MessageRow inChild = new MessageRow();
        inChild.setPointId(incremental.getId());
        // Reads only the child's own rows, not the chain, so this shows what the move placed
        // there.
        assertEquals(Set.of("Quarterly Report v2", "Holiday plans"), subjects(fixture.dao().getMessageDao().getRows(inChild)));
        MessageRow inDeleted = new MessageRow();
        inDeleted.setPointId(full.getId());
        // No message row is left at the full point.
        assertTrue(fixture.dao().getMessageDao().getRows(inDeleted).isEmpty());
        // The folder is still seen exactly once from the child after its move and cleanup.
        assertEquals(1, fixture.dao().getFolderDao().getRecursiveFull(incremental, Dao.EMPTY_CRITERIA).size());
    }

    @Test
    void blobsReadBackAsTheyWereSaved() {
        FileDao files = fixture.dao().getFileDao();
        MessageRow message = new MessageRow();
        message.setId(messageId("Lunch"));
        // Items are stored as serialized objects, attachments often as raw content.
        assertEquals(ByteUtils.bytes("serialized item").length,
                files.save(ByteUtils.bytes("serialized item"), full, message, BlobPrefix.OFFICE365_MAIL));
        // The item reads back as the type it was saved as; reading it as Integer fails with the
        // CONVERT code.
        assertEquals("serialized item", files.read(message, full, String.class, true, BlobPrefix.OFFICE365_MAIL));
        assertEquals(ExceptionCode.CONVERT, assertThrows(CommonException.class,
                () -> files.read(message, full, Integer.class, true, BlobPrefix.OFFICE365_MAIL)).getCode());

        byte[] mime = "From: boss@example.com\r\n\r\nHello".getBytes(StandardCharsets.UTF_8);
        // Saved from a stream under the attachment prefix, so it is stored as raw MIME bytes, and
        // reading it back as a String fails.
        files.save(new ByteArrayInputStream(mime), full, message, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
        assertEquals(ExceptionCode.CONVERT, assertThrows(CommonException.class,
                () -> files.read(message, full, String.class, true, BlobPrefix.OFFICE365_MAIL_ATTACHMENT)).getCode());
        // readFull returns the raw bytes unchanged, whatever their content.
        assertArrayEquals(mime, files.readFull(message, full, BlobPrefix.OFFICE365_MAIL_ATTACHMENT));
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        List<Integer> sizes = new ArrayList<>();
        files.readTo(message, full, chunk -> {
            sizes.add(chunk.length);
            chunks.writeBytes(chunk);
        }, true, BlobPrefix.OFFICE365_MAIL_ATTACHMENT, 16);
        assertArrayEquals(mime, chunks.toByteArray());
        // The 31-byte MIME comes in a 16-byte chunk and then a 15-byte chunk, in order, with chunk
        // size 16.
        assertEquals(List.of(16, mime.length - 16), sizes);
        // The file on disk holds exactly the saved bytes.
        assertEquals(mime.length, files.getFile(message, full, BlobPrefix.OFFICE365_MAIL_ATTACHMENT).length());

        // A row with no blob of that kind reads as empty.
        assertEquals(0, files.readFull(message, full, true, BlobPrefix.OFFICE365_CONTACT_PHOTO).length);

        // Older points keep blobs in the database: the shared table (v1), then a table per point (v2).
        PointRow old = fixture.point(null);
        // The version is changed only on the in-memory row after point() has saved it, and the
        // saves below are given this row.
        old.setVersion("10.0.0.1");
        files.save(mime, old, message, BlobPrefix.OFFICE365_MAIL);
        // A null point with no prefix reads back the bytes just saved for old.
        assertArrayEquals(mime, files.readFull(message, null, false, null));
        fixture.dao().getSystemDao().createRecoveryPointBlobTable(null, old);
        // The per-point table name is "Files_" followed by the point id.
        assertEquals("Files_" + old.getId(), fixture.dao().getSystemDao().getBlobTableName(old));
        files.save(ByteUtils.bytes("v2 item"), old, message, BlobPrefix.OFFICE365_MAIL);
        // After that table exists, reading through old returns "v2 item" rather than the earlier
        // MIME.
        assertEquals("v2 item", files.read(message, old, String.class, false, null));
        List<InputStream> streams = new ArrayList<>();
        // readStream hands each stream to the consumer; the first one is read in full below.
        files.readStream(message, old, streams::add);
        assertArrayEquals(ByteUtils.bytes("v2 item"), ((ByteArrayInputStream) streams.get(0)).readAllBytes());
        // The String cast selects the delete overload whose last parameter is a String. One row is
        // removed, and the null-point read is empty after it.
        assertEquals(1, files.delete(List.of(message), null, (String) null));
        assertEquals(0, files.readFull(message, null, false, null).length);
    }

    /**
     * Stores one version of a message with its own recipient and body rows, linked by the message
     * id that version generated before the save.
     */
    private void saveMessage(String externalId, String subject, PointRow point, Status status) {
        MessageRow message = new MessageRow();
        message.setExternalId(externalId);
        message.setFolderId(folder.getId());
        message.setSubject(subject);
        fixture.dao().getMessageDao().save(version(message, fixture.session(), point.getId(), status));

        RecipientRow recipient = fill(new RecipientRow());
        recipient.generateId(fixture.session());
        recipient.setMessageId(message.getId());
        // Only the two Quarterly Report versions get the boss address that the recipient search
        // looks for.
        recipient.setAddress(subject.startsWith("Quarterly") ? "boss@example.com" : "friend@example.com");
        MailBodyRow body = fill(new MailBodyRow());
        body.generateId(fixture.session());
        body.setMessageId(message.getId());
        // The subject is lower-cased inside fixed text, so the body search for "PLANS FOR" depends
        // on case-insensitive matching.
        body.setBody("Notes: " + subject.toLowerCase() + " for everyone");
        fixture.dao().getRecipientDao().save(recipient);
        fixture.dao().getMailBodyDao().save(body);
    }

    /**
     * One attachment row for the given message, with every other column given a fill default.
     */
    private void attach(String messageId) {
        MailAttachmentRow attachment = fill(new MailAttachmentRow());
        attachment.generateId(fixture.session());
        attachment.setMessageId(messageId);
        fixture.dao().getMailAttachmentDao().save(attachment);
    }

    /**
     * Looks up by subject alone, with no point or status in the filter.
     */
    private String messageId(String subject) {
        MessageRow filter = new MessageRow();
        filter.setSubject(subject);
        return fixture.dao().getMessageDao().get(filter).getId();
    }

    private MessageRow messageFilter(PointRow point) {
        MessageRow filter = new MessageRow();
        // The point column takes the whole parent chain, so the read covers every point the given
        // one builds on.
        filter.setColumnValue(MessageRow.POINT_ID_INDEX, fixture.dao().getPointDao().getAllParentIds(point.getId()));
        filter.setFolderId(folder.getId());
        // A status condition built from DELETE; the recursive results above leave out B where its
        // deletion is the newest row.
        filter.setColumnValue(MessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        return filter;
    }

    /**
     * Collecting into a set drops duplicates and ignores order.
     */
    private static Set<String> subjects(List<MessageRow> rows) {
        return rows.stream().map(MessageRow::getSubject).collect(Collectors.toSet());
    }
}
