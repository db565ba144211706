/*
 * Backs up one mailbox once, then runs open, list, details, download and search requests against
 * the recovery point that backup made, checking each answer against expected labels, subjects,
 * names and bytes. Every request starts from a JSON file under stubs/requests, whose placeholders
 * browse fills in before parsing it into a protobuf request builder. Folder ids are never
 * hard-coded: folder walks the tree that open answers, by label, so most helpers run open again
 * before their own request. The static point set by backUp must exist before any request is built,
 * and succeed turns any non-success into a failed assertion that carries the job's error message.
 */
package com.company.office365.outlook;

import com.company.controller.remote.protocol.OlrProtocol;
import com.company.controller.remote.protocol.PrimaryProtocol;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Open, list, item details, attachment download and search, as the example host runs them, on the
 * recovery point that a Graph-mode backup of the stand-in's mailbox makes.
 */
class BrowseTest extends JobTestSupport {

    /**
     * Shared by every test and set once by backUp; browse substitutes it for POINT_ID, and
     * String.replace throws NullPointerException on a null replacement, so no request can be built
     * before backUp has run.
     */
    private static String point;

    /**
     * Runs once before all tests, so every test browses the same point instead of backing up
     * again.
     */
    @BeforeAll
    static void backUp() throws IOException {
        PrimaryProtocol.Status status = run(request("backup-graph.json"));
        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        point = status.getPointId();
    }

    @Test
    void openAnswersTheMailboxAndItsFolderTree() throws IOException {
        // The first mailbox's first folder is its root, whose subfolders the assertions below walk
        // by index.
        OlrProtocol.ExchangeMailbox mailbox = succeed(browse("open.json")).getExchangeMailboxes(0);

        assertEquals("megan.bowen@contoso.onmicrosoft.com", mailbox.getLabel());
        OlrProtocol.ExchangeFolder root = mailbox.getFolders(0);
        assertEquals(List.of("Mail", "Contacts", "Calendar"), labels(root.getSubfoldersList()));
        OlrProtocol.ExchangeFolder mail = root.getSubfolders(0);
        assertEquals(List.of("Inbox", "Drafts", "Sent Items", "Deleted Items", "Notes"), labels(mail.getSubfoldersList()));
        assertEquals(List.of("Projects"), labels(mail.getSubfolders(0).getSubfoldersList()));
        // Index 2 of the root's subfolders is Calendar, following the order asserted above; its
        // first subfolder must carry this flag value.
        assertEquals(0x1000, root.getSubfolders(2).getSubfolders(0).getFlags());
    }

    @Test
    void listAnswersTheItemsOfAFolderWithTheirTotalAndAPageOfThem() throws IOException {
        // Resolves the Inbox id through open, then lists it with the paging that list.json holds.
        PrimaryProtocol.Status.OlrResults inbox = list("Mail", "Inbox");
        // The total counts the folder's subfolders (Projects) with its messages.
        assertEquals(3, inbox.getTotal());
        assertEquals(List.of("Budget approval needed", "Project kickoff"), subjects(inbox.getExchangeMessagesList()));
        // The second message must carry a CC recipient with that address, not merely a To or Bcc
        // one.
        assertTrue(inbox.getExchangeMessages(1).getRecipientsList().stream()
                .anyMatch(n -> n.getType() == OlrProtocol.RecipientType.CC && n.getAddress().equals("patti.fernandez@fabrikam.example")));

        PrimaryProtocol.Request.Builder second = browse("list.json", "FOLDER_ID", folder("Mail", "Inbox"));
        // Paging example: with start 1 and limit 1 over the two messages above, the page skips
        // "Budget approval needed" and holds only "Project kickoff", while the total stays 3
        // because it does not depend on the page.
        PrimaryProtocol.Status.OlrResults page = succeed(second.setExchangeList(second.getExchangeList().toBuilder().setStart(1).setLimit(1)));
        assertEquals(3, page.getTotal());
        assertEquals(List.of("Project kickoff"), subjects(page.getExchangeMessagesList()));

        assertEquals(List.of("Alex Wilber", "Patti Fernandez"), list("Contacts", "Contacts").getExchangeContactsList().stream()
                .map(OlrProtocol.ExchangeContact::getName).sorted().toList());
        // Collectors.toMap throws IllegalStateException on a repeated key, so this also requires
        // the events' subjects to be unique.
        Map<String, List<String>> attendees = list("Calendar", "Calendar").getExchangeEventsList().stream()
                .collect(Collectors.toMap(OlrProtocol.ExchangeScheduleItem::getSubject, OlrProtocol.ExchangeScheduleItem::getAttendeesList));
        assertEquals(Map.of("Quarterly review", List.of("Alex Wilber", "Patti Fernandez"), "Team lunch", List.of()), attendees);

        // The path of the mailbox alone lists its root, which holds folders and no items.
        String mailbox = succeed(browse("open.json")).getExchangeMailboxes(0).getId();
        PrimaryProtocol.Request.Builder root = browse("list.json", "FOLDER_ID", "/" + mailbox);
        // The mailbox is set both in the folder path and in the list request itself.
        PrimaryProtocol.Status.OlrResults rootItems = succeed(root.setExchangeList(root.getExchangeList().toBuilder().setMailbox(mailbox)));
        assertEquals(0, rootItems.getExchangeMessagesCount() + rootItems.getExchangeContactsCount() + rootItems.getExchangeEventsCount());
    }

    @Test
    void detailsAnswerTheBodyRecipientsAttachmentsPhotoAndAttendeesOfAnItem() throws IOException {
        // Index 1 is "Project kickoff", following the list order asserted in the list test.
        OlrProtocol.ExchangeMessage message = details(list("Mail", "Inbox").getExchangeMessages(1).getId()).getExchangeMessages(0);
        assertTrue(message.getHtml().contains("the agenda for Monday is attached"), message.getHtml());
        assertEquals("Alex Wilber", message.getFrom());
        assertEquals("Patti Fernandez", message.getCc());
        assertEquals(List.of("agenda.txt"), message.getAttachmentsList().stream().map(OlrProtocol.ExchangeAttachment::getName).toList());

        OlrProtocol.ExchangeContact alex = details(list("Contacts", "Contacts").getExchangeContactsList().stream()
                .filter(n -> n.getName().equals("Alex Wilber")).findFirst().orElseThrow().getId()).getExchangeContacts(0);
        // The photo is expected as a data URI whose payload is the data file's contentBytes text
        // as it stands, so no decoding is needed for the comparison.
        assertEquals("data:image/jpeg;base64," + item("contacts", "u1ContactAlex").at("/photo/contentBytes").asText(), alex.getPhoto());
        assertEquals("Prefers mornings.", alex.getNotes());

        OlrProtocol.ExchangeScheduleItem review = details(event("Quarterly review").getId()).getExchangeEvents(0);
        assertTrue(review.getHtml().contains("Slides attached"), review.getHtml());
        assertEquals(List.of("Alex Wilber", "Patti Fernandez"), review.getAttendeesList());
        assertEquals("review-notes.txt", review.getAttachments(0).getName());
    }

    @Test
    void downloadSendsTheBytesOfAMessageOrEventAttachmentInBlocks() throws IOException {
        // Attachment ids come from the details answer, since list answers do not carry attachments
        // here.
        String mailAttachment = details(list("Mail", "Inbox").getExchangeMessages(1).getId()).getExchangeMessages(0).getAttachments(0).getId();
        String eventAttachment = details(event("Quarterly review").getId()).getExchangeEvents(0).getAttachments(0).getId();

        // The expected bytes are the Base64-decoded first attachment of the same item in the data
        // file.
        assertArrayEquals(attachment("messages", "u1MsgKickoff"), download(mailAttachment));
        assertArrayEquals(attachment("events", "u1EventReview"), download(eventAttachment));
    }

    @Test
    void searchFindsItemsByEachKeyAndAnswersPathsOfFolderIds() throws IOException {
        PrimaryProtocol.Status.OlrResults found = succeed(browse("search.json"));
        assertEquals(List.of("Project kickoff"), subjects(found.getExchangeMessagesList()));
        assertEquals("Patti Fernandez", found.getExchangeContacts(0).getName());
        assertEquals("Quarterly review", found.getExchangeEvents(0).getSubject());

        // The three lists replace the message, contact and event filters of search.json, in that
        // order.
        PrimaryProtocol.Status.OlrResults byAddress = search(List.of(filter("to", "lee.gu@")), List.of(filter("email", "alex.wilber@")), List.of());
        assertEquals(List.of("Timeline draft v2"), subjects(byAddress.getExchangeMessagesList()));
        // The id is the path of folder ids from the top folder down to the message.
        assertTrue(byAddress.getExchangeMessages(0).getId().startsWith(folder("Mail", "Inbox") + "/" + folder("Mail", "Inbox", "Projects") + "/OutlookMessages:"));
        assertEquals("Alex Wilber", byAddress.getExchangeContacts(0).getName());
        assertEquals(List.of("Re: Budget approval needed"), subjects(search(List.of(filter("body", "travel")), List.of(), List.of()).getExchangeMessagesList()));

        // An empty folder searches the messages of the whole mailbox.
        PrimaryProtocol.Request.Builder wholeMailbox = browse("search.json", "fake_root_folder_id", "");
        // Clearing contacts and events leaves only the message search, whose folder placeholder
        // was replaced by an empty string.
        wholeMailbox.setSearch(wholeMailbox.getSearch().toBuilder().clearContacts().clearEvents());
        assertEquals(List.of("Project kickoff"), subjects(succeed(wholeMailbox).getExchangeMessagesList()));

        // One filter per kind that matches nothing, so all three counts must be zero together.
        PrimaryProtocol.Status.OlrResults none = search(List.of(filter("subject", "no such subject")),
                List.of(filter("name", "nobody")), List.of(filter("subject", "no such event")));
        assertEquals(0, none.getExchangeMessagesCount() + none.getExchangeContactsCount() + none.getExchangeEventsCount());
    }

    @Test
    void listOfAFolderIdThatThePointLacksAnswersAnError() throws IOException {
        // run rather than succeed, because the failed status itself is what is checked.
        PrimaryProtocol.Status status = run(browse("list.json", "FOLDER_ID", "OutlookFolders:0000000000000000001OF"));

        assertEquals("FAILED", status.getState());
        // A failed list carries no results at all, not an empty result set.
        assertFalse(status.hasOlr());
    }

    /**
     * A request file of stubs/requests with its placeholders filled in, as the README's sed does:
     * POINT_ID with the backup's point, then the given placeholder and value pairs.
     */
    private static PrimaryProtocol.Request.Builder browse(String file, String... values) throws IOException {
        // POINT_ID is replaced first, then each name and value pair in turn, all occurrences at
        // once; e.g. browse("list.json", "FOLDER_ID", id) makes one pass with i = 0. An odd count
        // of values throws ArrayIndexOutOfBoundsException.
        String json = Files.readString(Path.of("stubs/requests", file), StandardCharsets.UTF_8).replace("POINT_ID", point);
        for (int i = 0; i < values.length; i += 2) {
            json = json.replace(values[i], values[i + 1]);
        }
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
        // Fields in the file are merged into a fresh builder; the repository is set afterwards, so
        // it overrides any the file holds.
        JsonFormat.parser().merge(json, request);
        return request.setRepository(repository().toString());
    }

    private static PrimaryProtocol.Status.OlrResults succeed(PrimaryProtocol.Request.Builder request) {
        PrimaryProtocol.Status status = run(request);
        // The status's error message becomes the assertion message, so a failed job shows its
        // reason.
        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        return status.getOlr();
    }

    /**
     * The id of the folder that open answers under the labels, from the mailbox's root down.
     */
    private static String folder(String... labels) throws IOException {
        // Each call runs open again, so a folder id always comes from the current point's tree.
        OlrProtocol.ExchangeFolder folder = succeed(browse("open.json")).getExchangeMailboxes(0).getFolders(0);
        for (String label : labels) {
            // Labels are compared after trimming, and a label missing at any level throws
            // NoSuchElementException.
            folder = folder.getSubfoldersList().stream().filter(n -> n.getLabel().trim().equals(label)).findFirst().orElseThrow();
        }
        return folder.getId();
    }

    private static PrimaryProtocol.Status.OlrResults list(String... labels) throws IOException {
        return succeed(browse("list.json", "FOLDER_ID", folder(labels)));
    }

    private static OlrProtocol.ExchangeScheduleItem event(String subject) throws IOException {
        return list("Calendar", "Calendar").getExchangeEventsList().stream()
                .filter(n -> n.getSubject().equals(subject)).findFirst().orElseThrow();
    }

    private static PrimaryProtocol.Status.OlrResults details(String itemId) throws IOException {
        return succeed(browse("details.json", "ITEM_ID", itemId));
    }

    /**
     * The blocks that the download sends before its final status, joined.
     */
    private static byte[] download(String attachmentId) throws IOException {
        List<PrimaryProtocol.Status> sent = new ArrayList<>();
        // The sent list collects every status the job sends before the final one it returns.
        PrimaryProtocol.Status status = run(browse("download.json", "ATTACHMENT_ID", attachmentId), sent);
        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Blocks are joined in the order they were sent, which must rebuild the attachment
        // exactly.
        sent.forEach(n -> bytes.writeBytes(n.getBlock().toByteArray()));
        return bytes.toByteArray();
    }

    private static PrimaryProtocol.Status.OlrResults search(List<OlrProtocol.ExchangeSearch.StringFilter> messages,
            List<OlrProtocol.ExchangeSearch.StringFilter> contacts, List<OlrProtocol.ExchangeSearch.StringFilter> events) throws IOException {
        PrimaryProtocol.Request.Builder request = browse("search.json");
        // Each kind is cleared before the new filters are added, so the file's own filters are
        // replaced rather than appended to.
        request.setSearch(request.getSearch().toBuilder()
                .clearMessages().addAllMessages(messages)
                .clearContacts().addAllContacts(contacts)
                .clearEvents().addAllEvents(events));
        return succeed(request);
    }

    private static OlrProtocol.ExchangeSearch.StringFilter filter(String key, String pattern) {
        return OlrProtocol.ExchangeSearch.StringFilter.newBuilder().setKey(key).setPattern(pattern).build();
    }

    private static List<String> labels(List<OlrProtocol.ExchangeFolder> folders) {
        return folders.stream().map(OlrProtocol.ExchangeFolder::getLabel).toList();
    }

    private static List<String> subjects(List<OlrProtocol.ExchangeMessage> messages) {
        return messages.stream().map(OlrProtocol.ExchangeMessage::getSubject).toList();
    }

    /**
     * A message, contact or event of the first mailbox in the stand-in's data file.
     */
    private static JsonNode item(String kind, String id) throws IOException {
        // The data file is read again on every call; a kind with no such path iterates as empty
        // and ends in the exception below.
        for (JsonNode item : new ObjectMapper().readTree(Path.of("stubs/data/mailbox.json").toFile()).at("/users/0/mailbox/" + kind)) {
            if (item.path("id").asText().equals(id)) {
                return item;
            }
        }
        throw new IllegalArgumentException(id);
    }

    private static byte[] attachment(String kind, String id) throws IOException {
        // Decodes the contentBytes of the item's first attachment only.
        return Base64.getDecoder().decode(item(kind, id).at("/attachments/0/contentBytes").asText());
    }
}
