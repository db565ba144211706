/*
 * Restores items from a Graph-mode backup and checks what the test server's mailboxes hold
 * afterwards. One backup, taken before any test, supplies the point id. Each test then edits the
 * live mailbox and builds a recovery request by putting that point id, and vids looked up in the
 * repository, into a request file. It runs the request and inspects the items by folder, kind and
 * subject. The first two tests work on different items of the first mailbox, because they all
 * share the one point and the mailbox they change.
 */
package com.company.office365.outlook;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailAttachment;
import com.company.stubs.mailbox.MailFolder;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.Mailbox;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Restore over MS Graph (additional parameter MS_GRAPH_API), as the example host runs it, from a
 * Graph-mode backup of the stand-in's mailbox. The request files of stubs/requests get the point
 * id and the vids filled in, as the README's sed does; the vids are read from the repository.
 */
class GraphRecoveryTest extends JobTestSupport {

    /**
     * Ids of two mailboxes on the server: the default recovery file targets the first, and the
     * custom file sends its copy to the second.
     */
    private static final String MEGAN = "5b3c1f0e-7a21-4c8e-9d11-2f6a0b1c0001";
    private static final String ALEX = "5b3c1f0e-7a21-4c8e-9d11-2f6a0b1c0002";

    private static String pointId;

    @BeforeAll
    static void backUp() throws IOException {
        PrimaryProtocol.Status backup = run(request("backup-graph.json"));
        assertEquals("SUCCESS", backup.getState(), backup.getErrorMessage());
        pointId = backup.getPointId();
    }

    @Test
    void deletedItemsComeBackToTheirPlaceAndAFolderGoesToAnotherMailbox() throws Exception {
        Mailbox megan = server.getMailbox(MEGAN);
        // The originals are kept in locals before removal, so that their body, photo and
        // attachments can be compared with what the recovery creates.
        MailItem message = megan.item("u1MsgKickoff");
        MailItem contact = megan.item("u1ContactAlex");
        MailItem event = megan.item("u1EventReview");
        server.getStore().locked(() -> List.of(message, contact, event).forEach(megan::removeItem));

        // The default request restores each item to its place in the first mailbox.
        PrimaryProtocol.Status status = run(recovery("recover-graph.json", "u1MsgKickoff", "u1ContactAlex", "u1EventReview"));

        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        // Looked up by subject rather than by id; only fails unless exactly one item matches.
        MailItem restoredMessage = only(named(megan, "inbox", ItemKind.MESSAGE, "Project kickoff"));
        assertEquals(message.getProps().get("body"), restoredMessage.getProps().get("body"));
        assertSameFiles(message, restoredMessage);
        MailItem restoredContact = only(named(megan, "contacts", ItemKind.CONTACT, "Alex Wilber"));
        assertArrayEquals(contact.getPhoto(), restoredContact.getPhoto());
        // Only these contact fields are compared, not the whole property map.
        for (String field : List.of("emailAddresses", "businessPhones", "businessAddress", "personalNotes")) {
            assertEquals(contact.getProps().get(field), restoredContact.getProps().get(field), field);
        }
        MailItem restoredEvent = only(named(megan, "calendar", ItemKind.EVENT, "Quarterly review"));
        assertEquals(event.getProps().get("body"), restoredEvent.getProps().get("body"));
        assertSameFiles(event, restoredEvent);

        // Same vids, through the custom request file: the second mailbox must then hold the
        // message with its attachment, a budget message, and a Projects folder under its inbox
        // with a timeline message.
        status = run(recovery("recover-graph-custom.json", "u1MsgKickoff", "u1ContactAlex", "u1EventReview"));

        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        Mailbox alex = server.getMailbox(ALEX);
        assertSameFiles(message, only(named(alex, "inbox", ItemKind.MESSAGE, "Project kickoff")));
        only(named(alex, "inbox", ItemKind.MESSAGE, "Budget approval needed"));
        // The folder is found by display name among the inbox's children, because its id in the
        // second mailbox is not known beforehand.
        List<MailFolder> projects = alex.children(alex.requireFolder("inbox").getId()).stream()
                .filter(f -> f.getDisplayName().equals("Projects")).toList();
        only(named(alex, only(projects).getId(), ItemKind.MESSAGE, "Timeline draft v2"));
    }

    @Test
    void anItemStillInTheMailboxIsSkippedReplacedOrCopiedAsTheOverwriteBehaviourSays() throws Exception {
        Mailbox megan = server.getMailbox(MEGAN);
        // One builder serves all three runs, and only its overwrite behaviour changes, so each run
        // restores the same three items, which are still in the mailbox.
        PrimaryProtocol.Request.Builder request = recovery("recover-graph.json", "u1MsgBudget", "u1ContactPatti", "u1EventLunch");

        assertEquals("SUCCESS", run(request).getState());
        // With the file's own behaviour the existing items are skipped: each subject still matches
        // exactly one item, with its original id.
        assertEquals(List.of("u1MsgBudget"), ids(named(megan, "inbox", ItemKind.MESSAGE, "Budget approval needed")));
        assertEquals(List.of("u1ContactPatti"), ids(named(megan, "contacts", ItemKind.CONTACT, "Patti Fernandez")));
        assertEquals(List.of("u1EventLunch"), ids(named(megan, "calendar", ItemKind.EVENT, "Team lunch")));

        // OVERWRITE must replace each item: still one match per subject, but under an id other
        // than the original.
        request.getRecoveryBuilder().setOverwriteBehaviour("OVERWRITE");
        assertEquals("SUCCESS", run(request).getState());
        // Kept for the rename check, which needs the ids left after the overwrite.
        List<MailItem> messages = named(megan, "inbox", ItemKind.MESSAGE, "Budget approval needed");
        List<MailItem> contacts = named(megan, "contacts", ItemKind.CONTACT, "Patti Fernandez");
        List<MailItem> events = named(megan, "calendar", ItemKind.EVENT, "Team lunch");
        assertNotEquals("u1MsgBudget", only(messages).getId());
        assertNotEquals("u1ContactPatti", only(contacts).getId());
        assertNotEquals("u1EventLunch", only(events).getId());

        // RENAME keeps the current item and adds a copy next to it.
        request.getRecoveryBuilder().setOverwriteBehaviour("RENAME");
        assertEquals("SUCCESS", run(request).getState());
        assertRenamedCopy(messages, named(megan, "inbox", ItemKind.MESSAGE, "Budget approval needed"));
        assertRenamedCopy(contacts, named(megan, "contacts", ItemKind.CONTACT, "Patti Fernandez"));
        assertRenamedCopy(events, named(megan, "calendar", ItemKind.EVENT, "Team lunch"));
    }

    @Test
    void anIdThatThePointLacksEndsTheJobWithUnknownIdentifier() throws Exception {
        PrimaryProtocol.Request.Builder request = recovery("recover-graph.json", "u1MsgKickoff", "u1ContactAlex", "u1EventReview");
        String user = vid("Office365Users", "User", MEGAN);
        // The exports become a single object path, the user's vid, a slash and a message vid the
        // backup never stored; the job must fail and name that vid.
        request.clearExports().addExportsBuilder().addObjects(user + "/OutlookMessages:0000000000000000000OM");

        PrimaryProtocol.Status status = run(request);

        assertEquals("FAILED", status.getState());
        // Exact text, including the quotes and the exclamation mark.
        assertEquals("Unknown identifier \"OutlookMessages:0000000000000000000OM\"!", status.getErrorMessage());
    }

    /**
     * A recovery request file with its placeholders filled in for the given items of the first
     * user's Inbox, Contacts and Calendar.
     */
    private static PrimaryProtocol.Request.Builder recovery(String file, String message, String contact, String event)
            throws IOException, SQLException {
        // Keys are the placeholders in the request files; request replaces every occurrence of
        // each key in the text, in this map's order.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("POINT_ID", pointId);
        // vid finds the repository's own row id from the mailbox id, so every value here comes
        // from the backup taken in backUp, e.g. MESSAGE_VID becomes OutlookMessages: followed by
        // that message's stored id.
        values.put("USER_VID", vid("Office365Users", "User", MEGAN));
        values.put("INBOX_VID", vid("OutlookFolders", "Folder", "u1Inbox"));
        values.put("MESSAGE_VID", vid("OutlookMessages", "Message", message));
        values.put("CONTACTS_VID", vid("OutlookFolders", "Folder", "u1Contacts"));
        values.put("CONTACT_VID", vid("OutlookContacts", "Contact", contact));
        values.put("CALENDAR_VID", vid("OutlookFolders", "Folder", "u1Calendar"));
        values.put("EVENT_VID", vid("OutlookCalendars", "Calendar", event));
        return request(file, values);
    }

    /**
     * Each item must have exactly one attachment, and the two must have equal names and equal
     * bytes.
     */
    private static void assertSameFiles(MailItem original, MailItem restored) {
        MailAttachment file = only(original.getAttachments());
        MailAttachment copy = only(restored.getAttachments());
        assertEquals(file.getName(), copy.getName());
        assertArrayEquals(file.getContent(), copy.getContent());
    }

    /** The item before stays, and one more is there under its name with the recovered suffix. */
    private static void assertRenamedCopy(List<MailItem> before, List<MailItem> after) {
        // Two items now start with the subject: the one from before and the copy.
        assertEquals(2, after.size(), String.valueOf(after));
        // The copy is whichever item's id differs from the single item before.
        MailItem copy = after.stream().filter(i -> !i.getId().equals(only(before).getId())).findFirst().orElseThrow();
        // The copy's subject must end with "(recovered" and a timestamp: four digits, two, two
        // joined by dashes, a space, then hh:mm:ss.
        assertTrue(copy.getSubject().matches(".*\\(recovered \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\)"), copy.getSubject());
    }
}
