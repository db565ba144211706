/*
 * Makes one EWS-mode backup before the tests, with contacts taken through EWS, and then restores
 * items with request files whose placeholders are filled from that point. The tests delete or
 * change items in the shared mailbox under locked, run a recovery, and compare each restored item
 * with the MailItem object kept from before. The recovery method builds each request from pointId
 * and vids looked up in the repository. The members, attendees and assertSameFiles methods turn
 * items into values that can be compared. All tests share one point and one mailbox, so changes
 * made by one test stay in place for those that follow.
 */
package com.company.office365.outlook;

import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailAttachment;
import com.company.stubs.mailbox.MailFolder;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.Mailbox;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Restore over EWS (no MS_GRAPH_API among the recovery parameters), as the example host runs it,
 * from an EWS-mode backup of the stand-in's mailbox that takes contacts through EWS, so that the
 * contact group keeps its members. The request files of stubs/requests get the point id and the
 * vids filled in, as the README's sed does; the vids are read from the repository.
 */
class EwsRecoveryTest extends JobTestSupport {

    /**
     * Mailbox that is backed up, emptied of items and restored into; its vid fills USER_VID.
     */
    private static final String MEGAN = "5b3c1f0e-7a21-4c8e-9d11-2f6a0b1c0001";
    /**
     * Mailbox that receives the custom recovery.
     */
    private static final String ALEX = "5b3c1f0e-7a21-4c8e-9d11-2f6a0b1c0002";

    /**
     * Set once by the backup before the tests run, and filled into every request as POINT_ID.
     */
    private static String pointId;

    @BeforeAll
    static void backUpOverEws() throws IOException {
        // Clearing the additional backup parameters removes the Graph-mode setting. Naming
        // contacts for EWS makes the contact group keep its members. Cbt is turned off.
        PrimaryProtocol.Request.Builder backup = request("backup-graph.json")
                .clearBackupAdditionalParams().setCbtEnabled(false).addEwsApi("contacts");
        PrimaryProtocol.Status status = run(backup);
        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        pointId = status.getPointId();
    }

    @Test
    void deletedItemsComeBackToTheirPlaceAndAFolderGoesToAnotherMailbox() throws Exception {
        // The MailItem objects are kept before removal so their props, photo and attachments can
        // still be compared after the restore.
        Mailbox megan = server.getMailbox(MEGAN);
        MailItem message = megan.item("u1MsgKickoff");
        MailItem contact = megan.item("u1ContactAlex");
        MailItem group = megan.item("u1GroupProject");
        MailItem event = megan.item("u1EventReview");
        server.getStore().locked(() -> List.of(message, contact, group, event).forEach(megan::removeItem));

        // Restores the three named items, plus the placeholders' group, into the mailbox they came
        // from.
        PrimaryProtocol.Status status = run(recovery("recover-ews.json", "u1MsgKickoff", "u1ContactAlex", "u1EventReview"));

        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        // The restored copy is found by folder, kind and name, since it gets a new id.
        MailItem restoredMessage = only(named(megan, "inbox", ItemKind.MESSAGE, "Project kickoff"));
        assertEquals("IPM.Note", restoredMessage.getItemClass());
        assertEquals(message.getProps().get("body"), restoredMessage.getProps().get("body"));
        assertEquals(message.getProps().get("ccRecipients"), restoredMessage.getProps().get("ccRecipients"));
        assertSameFiles(message, restoredMessage);
        MailItem restoredContact = only(named(megan, "contacts", ItemKind.CONTACT, "Alex Wilber"));
        assertArrayEquals(contact.getPhoto(), restoredContact.getPhoto());
        // Fields are compared one by one, with the field name as the failure text, so a mismatch
        // names the field.
        for (String field : List.of("givenName", "surname", "companyName", "businessPhones", "businessAddress", "personalNotes")) {
            assertEquals(contact.getProps().get(field), restoredContact.getProps().get(field), field);
        }
        MailItem restoredGroup = only(named(megan, "contacts", ItemKind.CONTACT_GROUP, "Project Team"));
        // Members are compared as sorted "name <address>" strings, so their order in the group
        // does not matter.
        assertEquals(members(group), members(restoredGroup));
        MailItem restoredEvent = only(named(megan, "calendar", ItemKind.EVENT, "Quarterly review"));
        for (String field : List.of("body", "start", "end", "location")) {
            assertEquals(event.getProps().get(field), restoredEvent.getProps().get(field), field);
        }
        assertEquals(attendees(event), attendees(restoredEvent));
        assertSameFiles(event, restoredEvent);

        // Restores the same three items through the custom request file, which sends them to the
        // other mailbox.
        status = run(recovery("recover-ews-custom.json", "u1MsgKickoff", "u1ContactAlex", "u1EventReview"));

        assertEquals("SUCCESS", status.getState(), status.getErrorMessage());
        Mailbox alex = server.getMailbox(ALEX);
        assertSameFiles(message, only(named(alex, "inbox", ItemKind.MESSAGE, "Project kickoff")));
        // Beyond the message itself, the other inbox must also receive Budget approval needed and
        // a Projects subfolder holding Timeline draft v2.
        only(named(alex, "inbox", ItemKind.MESSAGE, "Budget approval needed"));
        // Exactly one Projects child of that inbox may exist, or the restore would have made it
        // twice.
        List<MailFolder> projects = alex.children(alex.requireFolder("inbox").getId()).stream()
                .filter(f -> f.getDisplayName().equals("Projects")).toList();
        only(named(alex, only(projects).getId(), ItemKind.MESSAGE, "Timeline draft v2"));
    }

    @Test
    void anItemStillInTheMailboxIsLeftOnSkipAndDeletedAndMadeAnewOnOverwrite() throws Exception {
        Mailbox megan = server.getMailbox(MEGAN);
        // These items were never removed, so the default run must leave them alone.
        PrimaryProtocol.Request.Builder request = recovery("recover-ews.json", "u1MsgBudget", "u1ContactPatti", "u1EventLunch");

        assertEquals("SUCCESS", run(request).getState());
        // Each list holds exactly the original id, so no second copy was made.
        assertEquals(List.of("u1MsgBudget"), ids(named(megan, "inbox", ItemKind.MESSAGE, "Budget approval needed")));
        assertEquals(List.of("u1ContactPatti"), ids(named(megan, "contacts", ItemKind.CONTACT, "Patti Fernandez")));
        assertEquals(List.of("u1EventLunch"), ids(named(megan, "calendar", ItemKind.EVENT, "Team lunch")));

        // The same builder is changed in place, so the second run differs only in its overwrite
        // behaviour.
        request.getRecoveryBuilder().setOverwriteBehaviour("OVERWRITE");
        assertEquals("SUCCESS", run(request).getState());
        MailItem message = only(named(megan, "inbox", ItemKind.MESSAGE, "Budget approval needed"));
        MailItem contact = only(named(megan, "contacts", ItemKind.CONTACT, "Patti Fernandez"));
        MailItem event = only(named(megan, "calendar", ItemKind.EVENT, "Team lunch"));
        // New ids show each item was deleted and made anew rather than edited.
        assertNotEquals("u1MsgBudget", message.getId());
        assertNotEquals("u1ContactPatti", contact.getId());
        assertNotEquals("u1EventLunch", event.getId());
        // A hard delete puts the replaced items into Recoverable Items\Purges.
        MailFolder purges = megan.requireFolder("recoverableitemspurges");
        for (String id : List.of("u1MsgBudget", "u1ContactPatti", "u1EventLunch")) {
            // The replaced items can still be read by their old ids, now inside the purges folder.
            assertEquals(purges.getId(), megan.item(id).getFolderId(), id);
        }
        // The new items carry the old items' content, read from those purged originals.
        assertEquals(megan.item("u1MsgBudget").getProps().get("body"), message.getProps().get("body"));
        assertEquals(megan.item("u1ContactPatti").getProps().get("homeAddress"), contact.getProps().get("homeAddress"));
        assertEquals(megan.item("u1EventLunch").getProps().get("start"), event.getProps().get("start"));
    }

    @Test
    void aContactGroupStillInTheMailboxGetsBackTheMembersItLost() throws Exception {
        Mailbox megan = server.getMailbox(MEGAN);
        MailItem group = only(named(megan, "contacts", ItemKind.CONTACT_GROUP, "Project Team"));
        Set<String> before = members(group);
        server.getStore().locked(() -> {
            // Drops the group's first member in place; the group must have at least one member, or
            // next throws.
            Iterator<JsonNode> it = group.getProps().path("members").iterator();
            it.next();
            it.remove();
        });
        PrimaryProtocol.Request.Builder request = recovery("recover-ews.json", "u1MsgKickoff", "u1ContactAlex", "u1EventReview");
        // The group is stored in OutlookFolders, so its vid is looked up like a folder's.
        String groupVid = vid("OutlookFolders", "Folder", "u1GroupProject");
        String groupPath = request.getExports(0).getObjectsList().stream().filter(p -> p.endsWith(groupVid)).findFirst().orElseThrow();
        // Keeps only the export path ending in the group's vid, so that this run restores just the
        // group; orElseThrow fails the test if the file has no such path.
        request.clearExports().addExportsBuilder().addObjects(groupPath);

        assertEquals("SUCCESS", run(request).getState());

        MailItem restored = only(named(megan, "contacts", ItemKind.CONTACT_GROUP, "Project Team"));
        // The same id shows the existing group was updated rather than recreated.
        assertEquals(group.getId(), restored.getId());
        assertEquals(before, members(restored));
    }

    @Test
    void aPathOfAnIdThatThePointLacksEndsTheJobWithUnknownIdentifier() throws Exception {
        PrimaryProtocol.Request.Builder request = recovery("recover-ews.json", "u1MsgKickoff", "u1ContactAlex", "u1EventReview");
        // A real user vid followed by a calendar segment whose id the test expects the point to
        // lack.
        request.clearExports().addExportsBuilder().addObjects(vid("Office365Users", "User", MEGAN) + "/OutlookCalendars:0000000000000000000OE");

        PrimaryProtocol.Status status = run(request);

        assertEquals("FAILED", status.getState());
        // The message quotes the segment that could not be resolved, not the whole path.
        assertEquals("Unknown identifier \"OutlookCalendars:0000000000000000000OE\"!", status.getErrorMessage());
    }

    /**
     * A recovery request file with its placeholders filled in for the given items of the first
     * user's Inbox, Contacts and Calendar, and its contact group.
     */
    private static PrimaryProtocol.Request.Builder recovery(String file, String message, String contact, String event)
            throws IOException, SQLException {
        // Each vid is read from the repository by table, kind and external id, and request(file,
        // values) fills the file's placeholders from this map.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("POINT_ID", pointId);
        values.put("USER_VID", vid("Office365Users", "User", MEGAN));
        values.put("INBOX_VID", vid("OutlookFolders", "Folder", "u1Inbox"));
        values.put("MESSAGE_VID", vid("OutlookMessages", "Message", message));
        values.put("CONTACTS_VID", vid("OutlookFolders", "Folder", "u1Contacts"));
        values.put("CONTACT_VID", vid("OutlookContacts", "Contact", contact));
        values.put("GROUP_VID", vid("OutlookFolders", "Folder", "u1GroupProject"));
        values.put("CALENDAR_VID", vid("OutlookFolders", "Folder", "u1Calendar"));
        values.put("EVENT_VID", vid("OutlookCalendars", "Calendar", event));
        return request(file, values);
    }

    /** A group's members as "name <address>". */
    private static Set<String> members(MailItem group) {
        // The TreeSet sorts the entries and merges duplicate members; a missing name or address
        // becomes "" through Jackson's path().asText().
        Set<String> members = new TreeSet<>();
        group.getProps().path("members").forEach(m -> members.add(m.path("name").asText() + " <" + m.path("address").asText() + ">"));
        return members;
    }

    /** An event's attendees as "type address". */
    private static Set<String> attendees(MailItem event) {
        Set<String> attendees = new TreeSet<>();
        // The address sits under emailAddress, hence the JSON Pointer; a missing one gives "".
        event.getProps().path("attendees").forEach(a -> attendees.add(a.path("type").asText() + " " + a.at("/emailAddress/address").asText()));
        return attendees;
    }

    /**
     * Each item must carry exactly one attachment, and the two must match in name and bytes.
     */
    private static void assertSameFiles(MailItem original, MailItem restored) {
        MailAttachment file = only(original.getAttachments());
        MailAttachment copy = only(restored.getAttachments());
        assertEquals(file.getName(), copy.getName());
        assertArrayEquals(file.getContent(), copy.getContent());
    }
}
