// Stand-in for MS Graph mailbox routes: mailFolders/messages, contactFolders/contacts, calendars/events.
package com.company.stubs.graph;

import com.company.stubs.mailbox.DeleteMode;
import com.company.stubs.mailbox.ItemJson;
import com.company.stubs.mailbox.MailAttachment;
import com.company.stubs.mailbox.MailFolder;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.MailUser;
import com.company.stubs.mailbox.Mailbox;
import com.company.stubs.mailbox.MimeWriter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Routes under users/{id}/ that reach the mailbox. Folder routes: list, get, create (names unique
 * among siblings, 409 ErrorFolderExists), rename, delete, childFolders. Item routes: list with
 * $filter and paging, delta, get, create, update, delete (to Deletions), permanentDelete (to
 * Purges), MIME $value, attachments (list, get, $value, add, remove, upload session) and contact
 * photos. An item is found by id wherever it lies, whatever folder the URL names, as Graph does.
 */
final class MailboxRoutes {

    private final UploadSessions uploads;

    MailboxRoutes(UploadSessions uploads) {
        this.uploads = uploads;
    }

    GraphResponse route(GraphRequest r, MailUser user, List<String> rest) {
        String head = rest.get(0);
        List<String> tail = rest.subList(1, rest.size());
        return switch (head) {
            case "mailFolders" -> folders(r, user, Family.MAIL, tail);
            case "contactFolders" -> folders(r, user, Family.CONTACT, tail);
            case "calendars" -> folders(r, user, Family.CALENDAR, tail);
            case "calendar" -> folders(r, user, Family.CALENDAR, prepend("calendar", tail));
            case "messages" -> items(r, user, Family.MAIL, null, tail);
            case "contacts" -> items(r, user, Family.CONTACT, null, tail);
            case "events" -> items(r, user, Family.CALENDAR, null, tail);
            default -> throw GraphException.noSegment(head);
        };
    }

    /** Permission check: reading needs X.Read or X.ReadWrite, anything else X.ReadWrite. */
    static void requireRole(GraphRequest r, String permission) {
        boolean ok = r.roles.contains(permission + ".ReadWrite") || (r.is("GET") && r.roles.contains(permission + ".Read"));
        if (!ok) {
            throw new GraphException(403, "ErrorAccessDenied", "Access is denied. Check credentials and try again.");
        }
    }

    // ---------------------------------------------------------------- folders

    private GraphResponse folders(GraphRequest r, MailUser user, Family family, List<String> rest) {
        requireRole(r, family.permission);
        Mailbox mb = user.getMailbox();
        if (rest.isEmpty()) {
            if (r.is("GET")) {
                return GraphResponse.ok(Paging.page(r, render(r, user, rootFolders(r, mb, family), family)));
            }
            if (r.is("POST")) {
                return createFolder(r, user, family, mb.requireFolder("msgfolderroot"));
            }
            throw GraphException.methodNotAllowed();
        }
        MailFolder folder = mb.folder(rest.get(0));
        if (folder == null) {
            throw GraphException.notFound("folder " + rest.get(0));
        }
        if (rest.size() == 1) {
            switch (r.method) {
                case "GET":
                    return GraphResponse.ok(GraphJson.folder(r, user, folder, family));
                case "PATCH": {
                    ObjectNode body = r.json();
                    String name = body.path(family == Family.CALENDAR ? "name" : "displayName").asText(null);
                    if (name != null) {
                        mb.renameFolder(folder, name);
                    }
                    return GraphResponse.ok(GraphJson.folder(r, user, folder, family));
                }
                case "DELETE":
                    mb.deleteFolder(folder);
                    return GraphResponse.noContent();
                default:
                    throw GraphException.methodNotAllowed();
            }
        }
        String segment = rest.get(1);
        if (segment.equals("childFolders")) {
            if (rest.size() > 2) {
                return folders(r, user, family, rest.subList(2, rest.size()));
            }
            if (r.is("GET")) {
                List<MailFolder> children = mb.children(folder.getId()).stream().filter(family::holds).toList();
                return GraphResponse.ok(Paging.page(r, render(r, user, children, family)));
            }
            if (r.is("POST")) {
                return createFolder(r, user, family, folder);
            }
            throw GraphException.methodNotAllowed();
        }
        if (segment.equals(family.itemSegment)) {
            return items(r, user, family, folder, rest.subList(2, rest.size()));
        }
        if (family == Family.CALENDAR && segment.equals("calendarView") && r.is("GET")) {
            // When both bounds are absent, every event in the folder passes. Graph's calendarView
            // requires startDateTime and endDateTime and answers 400 without them.
            Predicate<MailItem> inRange = rangeFilter(r);
            if (rest.size() == 3 && rest.get(2).equals("delta")) {
                // Events are matched and returned as stored, and a recurring series is never
                // expanded. Graph's calendarView returns each occurrence and exception that falls
                // inside the window.
                return GraphResponse.ok(Paging.delta(r, mb, folder.getId(), family.kind, inRange, i -> GraphJson.item(r, user, i)));
            }
            if (rest.size() == 2) {
                List<ObjectNode> events = new ArrayList<>();
                mb.items(folder.getId(), family.kind).stream().filter(inRange).forEach(i -> events.add(GraphJson.item(r, user, i)));
                return GraphResponse.ok(Paging.page(r, events));
            }
        }
        throw GraphException.noSegment(segment);
    }

    /**
     * Top-level folders of a family: mail folders under the message root; calendars, which Graph
     * lists flat; contact folders not inside another contact folder. The v1.0 list leaves the
     * default Contacts folder out (clients read it as contactFolders/contacts); beta lists it with
     * its wellKnownName.
     */
    private static List<MailFolder> rootFolders(GraphRequest r, Mailbox mb, Family family) {
        List<MailFolder> result = new ArrayList<>();
        switch (family) {
            case MAIL -> {
                MailFolder top = mb.folder("msgfolderroot");
                if (top != null) {
                    mb.children(top.getId()).stream().filter(family::holds).forEach(result::add);
                }
            }
            case CALENDAR -> mb.getFolders().stream().filter(family::holds).forEach(result::add);
            case CONTACT -> {
                for (MailFolder f : mb.getFolders()) {
                    MailFolder parent = mb.folder(f.getParentId());
                    boolean topLevel = parent == null || !parent.isContactFolder();
                    boolean hiddenDefault = "contacts".equals(f.getWellKnownName()) && !"beta".equals(r.version);
                    if (family.holds(f) && topLevel && !hiddenDefault) {
                        result.add(f);
                    }
                }
            }
        }
        return result;
    }

    private static GraphResponse createFolder(GraphRequest r, MailUser user, Family family, MailFolder parent) {
        ObjectNode body = r.json();
        String name = body.path("displayName").asText(body.path("name").asText(null));
        MailFolder created = user.getMailbox().createFolder(parent.getId(), name, family.folderClass);
        return GraphResponse.json(201, GraphJson.folder(r, user, created, family));
    }

    private static List<ObjectNode> render(GraphRequest r, MailUser user, List<MailFolder> folders, Family family) {
        List<ObjectNode> out = new ArrayList<>();
        folders.forEach(f -> out.add(GraphJson.folder(r, user, f, family)));
        return out;
    }

    // ---------------------------------------------------------------- items

    private GraphResponse items(GraphRequest r, MailUser user, Family family, MailFolder folder, List<String> rest) {
        requireRole(r, family.permission);
        Mailbox mb = user.getMailbox();
        if (rest.isEmpty()) {
            if (r.is("GET")) {
                List<MailItem> items;
                if (folder != null) {
                    items = mb.items(folder.getId(), family.kind);
                } else if (family == Family.MAIL) {
                    items = mb.items(null, family.kind);
                } else {
                    items = mb.items(mb.requireFolder(family.defaultFolder).getId(), family.kind);
                }
                Predicate<MailItem> filter = ODataFilter.parse(r.param("$filter"));
                List<ObjectNode> rendered = new ArrayList<>();
                items.stream().filter(filter).forEach(i -> rendered.add(GraphJson.item(r, user, i)));
                return GraphResponse.ok(Paging.page(r, rendered));
            }
            if (r.is("POST")) {
                MailFolder target = folder != null ? folder : mb.requireFolder(family.defaultFolder);
                MailItem created = ItemJson.create(mb, target.getId(), family.kind, contactFields(family, r.json()));
                return GraphResponse.json(201, GraphJson.item(r, user, created));
            }
            throw GraphException.methodNotAllowed();
        }
        if (rest.size() == 1 && rest.get(0).equals("delta") && r.is("GET")) {
            MailFolder target = folder != null ? folder : mb.requireFolder(family.defaultFolder);
            return GraphResponse.ok(Paging.delta(r, mb, target.getId(), family.kind, i -> true, i -> GraphJson.item(r, user, i)));
        }
        MailItem item = mb.item(rest.get(0));
        if (item == null || item.getKind() != family.kind) {
            throw GraphException.notFound(family.itemSegment + " " + rest.get(0));
        }
        if (rest.size() == 1) {
            switch (r.method) {
                case "GET":
                    return GraphResponse.ok(GraphJson.item(r, user, item));
                case "PATCH":
                    ItemJson.update(mb, item, contactFields(family, r.json()));
                    return GraphResponse.ok(GraphJson.item(r, user, item));
                case "DELETE":
                    mb.deleteItem(item, DeleteMode.SOFT);
                    return GraphResponse.noContent();
                default:
                    throw GraphException.methodNotAllowed();
            }
        }
        String segment = rest.get(1);
        List<String> tail = rest.subList(2, rest.size());
        if (segment.equals("$value") && tail.isEmpty() && family == Family.MAIL && r.is("GET")) {
            return GraphResponse.bytes(200, "message/rfc822", MimeWriter.write(item));
        }
        if (segment.equals("permanentDelete") && tail.isEmpty() && r.is("POST")) {
            mb.deleteItem(item, DeleteMode.HARD);
            return GraphResponse.noContent();
        }
        if (segment.equals("attachments") && family != Family.CONTACT) {
            return attachments(r, user, family, item, tail);
        }
        if (segment.equals("photo") && family == Family.CONTACT) {
            return photo(r, mb, item, tail);
        }
        throw GraphException.noSegment(segment);
    }

    /**
     * The beta contact writes phones and postal addresses as typed lists (phones, postalAddresses),
     * which Exchange keeps in the properties v1.0 shows as homePhones, businessPhones, mobilePhone
     * and homeAddress, businessAddress, otherAddress. A contact written the beta way is stored in
     * the v1.0 shape, so that it reads back alike; phones of other types stay in the list.
     */
    private static ObjectNode contactFields(Family family, ObjectNode json) {
        if (family != Family.CONTACT) {
            return json;
        }
        if (json.get("phones") instanceof ArrayNode phones) {
            ArrayNode others = json.arrayNode();
            for (JsonNode phone : phones) {
                String number = phone.path("number").asText(null);
                switch (phone.path("type").asText("")) {
                    case "home" -> json.withArrayProperty("homePhones").add(number);
                    case "business" -> json.withArrayProperty("businessPhones").add(number);
                    case "mobile" -> json.put("mobilePhone", number);
                    default -> others.add(phone);
                }
            }
            json.set("phones", others.isEmpty() ? null : others);
        }
        if (json.get("postalAddresses") instanceof ArrayNode addresses) {
            ArrayNode others = json.arrayNode();
            for (JsonNode address : addresses) {
                String type = address.path("type").asText("");
                if (address instanceof ObjectNode fields && List.of("home", "business", "other").contains(type)) {
                    ObjectNode stored = fields.deepCopy();
                    stored.remove("type");
                    json.set(type + "Address", stored);
                } else {
                    others.add(address);
                }
            }
            json.set("postalAddresses", others.isEmpty() ? null : others);
        }
        return json;
    }

    // ---------------------------------------------------------------- attachments

    private GraphResponse attachments(GraphRequest r, MailUser user, Family family, MailItem item, List<String> rest) {
        Mailbox mb = user.getMailbox();
        if (rest.isEmpty()) {
            if (r.is("GET")) {
                List<ObjectNode> list = new ArrayList<>();
                item.getAttachments().forEach(a -> list.add(GraphJson.attachment(a, true)));
                return GraphResponse.ok(Paging.page(r, list));
            }
            if (r.is("POST")) {
                ObjectNode body = r.json();
                if (!body.hasNonNull("name")) {
                    throw new GraphException(400, "ErrorInvalidRequest", "The attachment needs a name.");
                }
                MailAttachment a = ItemJson.attachment(mb.newId(), body);
                item.getAttachments().add(a);
                mb.touch(item);
                return GraphResponse.json(201, GraphJson.attachment(a, true));
            }
            throw GraphException.methodNotAllowed();
        }
        if (rest.size() == 1 && rest.get(0).equals("createUploadSession") && r.is("POST")) {
            return uploads.create(r, user, item, family);
        }
        MailAttachment a = item.getAttachment(rest.get(0));
        if (a == null) {
            throw GraphException.notFound("attachment " + rest.get(0));
        }
        if (rest.size() == 1) {
            if (r.is("GET")) {
                return GraphResponse.ok(GraphJson.attachment(a, true));
            }
            if (r.is("DELETE")) {
                item.getAttachments().remove(a);
                mb.touch(item);
                return GraphResponse.noContent();
            }
            throw GraphException.methodNotAllowed();
        }
        if (rest.size() == 2 && rest.get(1).equals("$value") && r.is("GET")) {
            return switch (a.getType()) {
                case FILE -> GraphResponse.bytes(200, a.getContentType(), a.getContent());
                case ITEM -> GraphResponse.bytes(200, "message/rfc822",
                        a.getItem() == null ? new byte[0] : MimeWriter.write(a.getItem(), List.of()));
                case REFERENCE -> throw new GraphException(400, "ErrorInvalidRequest", "A reference attachment has no content.");
            };
        }
        throw GraphException.noSegment(rest.get(rest.size() - 1));
    }

    // ---------------------------------------------------------------- contact photo

    private GraphResponse photo(GraphRequest r, Mailbox mb, MailItem contact, List<String> rest) {
        boolean value = rest.size() == 1 && rest.get(0).equals("$value");
        if (!rest.isEmpty() && !value) {
            throw GraphException.noSegment(rest.get(0));
        }
        switch (r.method) {
            case "GET": {
                byte[] photo = contact.getPhoto();
                if (photo == null) {
                    throw new GraphException(404, "ErrorItemNotFound", "The photo wasn't found.");
                }
                if (value) {
                    return GraphResponse.bytes(200, contact.getPhotoContentType(), photo);
                }
                ObjectNode meta = MailStore.JSON.createObjectNode();
                meta.put("@odata.mediaContentType", contact.getPhotoContentType());
                meta.put("@odata.mediaEtag", GraphJson.etag(contact.getChangeKey()));
                meta.put("id", "default");
                int[] size = imageSize(photo);
                meta.put("width", size[0]);
                meta.put("height", size[1]);
                return GraphResponse.ok(meta);
            }
            case "PUT":
            case "PATCH": {
                if (r.body.length == 0) {
                    throw new GraphException(400, "ErrorInvalidRequest", "The photo is empty.");
                }
                String type = r.header("Content-Type");
                contact.setPhoto(r.body.clone(), type == null || type.startsWith("application/octet-stream") ? "image/jpeg" : type);
                mb.touch(contact);
                return GraphResponse.bytes(200, null, null);
            }
            case "DELETE":
                contact.setPhoto(null, null);
                mb.touch(contact);
                return GraphResponse.noContent();
            default:
                throw GraphException.methodNotAllowed();
        }
    }

    private static int[] imageSize(byte[] image) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            return img == null ? new int[]{0, 0} : new int[]{img.getWidth(), img.getHeight()};
        } catch (IOException e) {
            return new int[]{0, 0};
        }
    }

    // ---------------------------------------------------------------- calendar view

    /**
     * Events that overlap startDateTime..endDateTime (names matched case-insensitively, dates with
     * or without time and offset); every event when the range is not given.
     */
    private static Predicate<MailItem> rangeFilter(GraphRequest r) {
        Instant from = null;
        Instant to = null;
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (e.getKey().equalsIgnoreCase("startDateTime")) {
                from = parseDate(e.getValue());
            } else if (e.getKey().equalsIgnoreCase("endDateTime")) {
                to = parseDate(e.getValue());
            }
        }
        Instant start = from;
        Instant end = to;
        return item -> {
            Instant s = eventTime(item.getProps().path("start"));
            Instant f = eventTime(item.getProps().path("end"));
            return (end == null || s == null || s.isBefore(end)) && (start == null || f == null || f.isAfter(start));
        };
    }

    private static Instant parseDate(String text) {
        Instant i = ItemJson.parseInstant(text);
        if (i != null) {
            return i;
        }
        try {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC);
            } catch (DateTimeParseException e2) {
                throw GraphException.badRequest("Invalid date '" + text + "'.");
            }
        }
    }

    /** A Graph dateTimeTimeZone as an instant; Windows zone names are read as UTC. */
    private static Instant eventTime(JsonNode dateTimeTimeZone) {
        String text = dateTimeTimeZone.path("dateTime").asText(null);
        if (text == null) {
            return null;
        }
        try {
            ZoneId zone;
            try {
                zone = ZoneId.of(dateTimeTimeZone.path("timeZone").asText("UTC"));
            } catch (RuntimeException e) {
                zone = ZoneOffset.UTC;
            }
            return LocalDateTime.parse(text).atZone(zone).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static List<String> prepend(String first, List<String> rest) {
        List<String> list = new ArrayList<>();
        list.add(first);
        list.addAll(rest);
        return list;
    }
}
