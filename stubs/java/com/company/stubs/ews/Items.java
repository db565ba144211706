// Stand-in for Exchange Web Services: FindItem, GetItem, CreateItem, UpdateItem, MoveItem and DeleteItem on the shared mailbox.
package com.company.stubs.ews;

import com.company.stubs.mailbox.DeleteMode;
import com.company.stubs.mailbox.ExtendedProperty;
import com.company.stubs.mailbox.ItemJson;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailFolder;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.Mailbox;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.w3c.dom.Element;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Item operations. Items of every kind live in the folders of the one tree, so FindItem on a
 * folder lists whatever it holds (messages, posts, contacts, contact groups, events), in the order
 * they were stored, which keeps offset paging stable.
 */
final class Items {

    /** FieldURIs a DeleteItemField may name and the model property each removes. */
    private static final Map<String, String> DELETABLE = Map.ofEntries(
            Map.entry("item:Subject", "subject"), Map.entry("item:Body", "body"), Map.entry("item:Categories", "categories"),
            Map.entry("item:Sensitivity", "sensitivity"), Map.entry("item:Importance", "importance"),
            Map.entry("message:ToRecipients", "toRecipients"), Map.entry("message:CcRecipients", "ccRecipients"),
            Map.entry("message:BccRecipients", "bccRecipients"), Map.entry("message:ReplyTo", "replyTo"),
            Map.entry("message:From", "from"), Map.entry("message:Sender", "sender"),
            Map.entry("calendar:Location", "location"), Map.entry("calendar:Recurrence", "recurrence"),
            Map.entry("contacts:CompanyName", "companyName"), Map.entry("contacts:JobTitle", "jobTitle"),
            Map.entry("contacts:Department", "department"), Map.entry("contacts:Generation", "generation"),
            Map.entry("contacts:Birthday", "birthday"), Map.entry("contacts:EmailAddresses", "emailAddresses"),
            Map.entry("distributionlist:Members", "members"));

    private final ItemWriter writer;

    Items(ItemWriter writer) {
        this.writer = writer;
    }

    // ---------------------------------------------------------------- read

    /** FindItem: the items of each parent folder that match the restriction, sorted and paged. */
    void find(EwsContext ctx, Element request, Soap.Out out) {
        Shape shape = Shape.of(Soap.child(request, "ItemShape"));
        String traversal = request.getAttribute("Traversal");
        Element view = Soap.child(request, "IndexedPageItemView");
        Element restriction = Soap.child(request, "Restriction");
        Element sortOrder = Soap.child(request, "SortOrder");
        for (Element parentId : EwsContext.folderIds(Soap.child(request, "ParentFolderIds"))) {
            EwsHandler.respond(out, "FindItemResponseMessage", () -> {
                EwsContext.FolderRef parent = ctx.folder(parentId);
                Predicate<MailItem> filter = Restriction.parse(restriction, Items::value);
                // The model keeps no associated (hidden) or soft-deleted items.
                List<MailItem> items = "Shallow".equals(traversal) || traversal.isEmpty()
                        ? parent.mailbox().items(parent.folder().getId(), null) : List.of();
                List<MailItem> matching = new ArrayList<>(items.stream().filter(filter).toList());
                sort(matching, sortOrder);
                Paging page = Paging.of(view, matching.size());
                Soap.Out body = new Soap.Out();
                page.writeRootStart(body);
                body.start("t:Items");
                for (MailItem item : matching.subList(page.from, page.to)) {
                    writer.write(body, item, shape, false, false);
                }
                body.end().end();
                return body.toString();
            });
        }
    }

    /** GetItem: one response message per item id, in the asked shape. */
    void get(EwsContext ctx, Element request, Soap.Out out) {
        Shape shape = Shape.of(Soap.child(request, "ItemShape"));
        for (Element id : Soap.children(Soap.child(request, "ItemIds"))) {
            EwsHandler.respond(out, "GetItemResponseMessage", () -> {
                MailItem item = ctx.item(id.getAttribute("Id")).item();
                Soap.Out body = new Soap.Out();
                body.start("m:Items");
                writer.write(body, item, shape, true, false);
                body.end();
                return body.toString();
            });
        }
    }

    // ---------------------------------------------------------------- write

    /**
     * CreateItem with MessageDisposition SaveOnly (the only one a backup restore uses; sending
     * mail is not stood in for). Items go to SavedItemFolderId, or to the kind's default folder.
     */
    void create(EwsContext ctx, Element request, Soap.Out out) {
        String disposition = request.getAttribute("MessageDisposition");
        Element savedFolder = Soap.child(request, "SavedItemFolderId");
        for (Element itemElement : Soap.children(Soap.child(request, "Items"))) {
            EwsHandler.respond(out, "CreateItemResponseMessage", () -> {
                if (!disposition.isEmpty() && !"SaveOnly".equals(disposition)) {
                    throw EwsException.invalidRequest("The stand-in only saves items (MessageDisposition SaveOnly); it does not send mail.");
                }
                ItemKind kind = ItemReader.kindOf(itemElement.getLocalName());
                if (kind == null) {
                    throw EwsException.invalidRequest("Items of type " + itemElement.getLocalName() + " are not supported.");
                }
                EwsContext.FolderRef folder = savedFolder != null ? ctx.folderIn(savedFolder) : defaultFolder(ctx, kind);
                ObjectNode json = ItemReader.read(itemElement, kind);
                if (kind == ItemKind.CONTACT_GROUP) {
                    keyMembers(folder.mailbox(), json.path("members"));
                }
                MailItem created = ItemJson.create(folder.mailbox(), folder.folder().getId(), kind, json);
                Soap.Out body = new Soap.Out();
                body.start("m:Items");
                // The answer names the type the client sent, which ews-java-api checks.
                ItemWriter.writeIdOnly(body, created, itemElement.getLocalName());
                body.end();
                return body.toString();
            });
        }
    }

    /** UpdateItem: SetItemField, AppendToItemField and DeleteItemField on each item. */
    void update(EwsContext ctx, Element request, Soap.Out out) {
        for (Element change : Soap.children(Soap.child(request, "ItemChanges"), "ItemChange")) {
            EwsHandler.respond(out, "UpdateItemResponseMessage", () -> {
                // Only the Id attribute of ItemId is read, so a ChangeKey is ignored and the
                // request's ConflictResolution attribute has no effect here, whereas Exchange
                // checks the ChangeKey and can refuse or report a conflicting update.
                EwsContext.ItemRef ref = ctx.item(Soap.child(change, "ItemId").getAttribute("Id"));
                String type = null;
                for (Element update : Soap.children(Soap.child(change, "Updates"))) {
                    List<Element> parts = Soap.children(update);
                    if (parts.size() > 1) {
                        type = parts.get(1).getLocalName();
                    }
                    apply(ref, update);
                }
                ref.mailbox().touch(ref.item());
                Soap.Out body = new Soap.Out();
                body.start("m:Items");
                ItemWriter.writeIdOnly(body, ref.item(), type);
                body.end();
                // The conflict count is always written as 0 here, because no change is ever
                // checked for conflicts; Exchange reports the actual number of conflicts.
                body.start("m:ConflictResults").element("t:Count", 0).end();
                return body.toString();
            });
        }
    }

    /** MoveItem: into a folder of the same mailbox; the item keeps its id. */
    void move(EwsContext ctx, Element request, Soap.Out out) {
        Element to = Soap.child(request, "ToFolderId");
        for (Element id : Soap.children(Soap.child(request, "ItemIds"))) {
            EwsHandler.respond(out, "MoveItemResponseMessage", () -> {
                EwsContext.ItemRef ref = ctx.item(id.getAttribute("Id"));
                EwsContext.FolderRef target = ctx.folderIn(to);
                if (target.mailbox() != ref.mailbox()) {
                    throw new EwsException("ErrorMoveCopyFailed", "Items cannot be moved to another mailbox.");
                }
                ref.mailbox().moveItem(ref.item(), target.folder().getId());
                Soap.Out body = new Soap.Out();
                body.start("m:Items");
                // The answer returns the item's unchanged id, while Exchange generally gives a
                // moved item a new ItemId.
                ItemWriter.writeIdOnly(body, ref.item(), null);
                body.end();
                return body.toString();
            });
        }
    }

    /**
     * DeleteItem: HardDelete to Recoverable Items\Purges, SoftDelete to Deletions,
     * MoveToDeletedItems to Deleted Items; archive items go to the archive's own recoverable
     * folders. Where the mailbox lacks the folder (or the item is in it already) the item is
     * removed for good.
     */
    void delete(EwsContext ctx, Element request, Soap.Out out) {
        DeleteMode mode = switch (request.getAttribute("DeleteType")) {
            case "HardDelete" -> DeleteMode.HARD;
            case "SoftDelete" -> DeleteMode.SOFT;
            case "MoveToDeletedItems" -> DeleteMode.MOVE_TO_DELETED_ITEMS;
            default -> throw new EwsException.Fault("ErrorSchemaValidation", "DeleteType is required.");
        };
        for (Element id : Soap.children(Soap.child(request, "ItemIds"))) {
            EwsHandler.respond(out, "DeleteItemResponseMessage", () -> {
                EwsContext.ItemRef ref = ctx.item(id.getAttribute("Id"));
                Mailbox mb = ref.mailbox();
                MailFolder archive = mb.folder("archiveroot");
                MailFolder archiveTarget = mode == DeleteMode.MOVE_TO_DELETED_ITEMS ? null
                        : mb.folder(mode == DeleteMode.HARD ? "archiverecoverableitemspurges" : "archiverecoverableitemsdeletions");
                if (archive != null && archiveTarget != null && mb.isInside(ref.item().getFolderId(), archive.getId())
                        && !archiveTarget.getId().equals(ref.item().getFolderId())) {
                    mb.moveItem(ref.item(), archiveTarget.getId());
                } else {
                    mb.deleteItem(ref.item(), mode);
                }
                return "";
            });
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void apply(EwsContext.ItemRef ref, Element update) {
        MailItem item = ref.item();
        List<Element> parts = Soap.children(update);
        Element field = parts.get(0);
        String op = update.getLocalName();
        if (op.equals("DeleteItemField")) {
            if (field.getLocalName().equals("ExtendedFieldURI")) {
                item.getExtendedProperties().remove(ExtendedProperty.key(ExtendedProps.idOf(field)));
            } else if ("distributionlist:Members:Member".equals(field.getAttribute("FieldURI"))) {
                String key = field.getAttribute("FieldIndex");
                Iterator<JsonNode> it = item.getProps().path("members").iterator();
                while (it.hasNext()) {
                    if (key.equals(it.next().path("key").asText())) {
                        it.remove();
                    }
                }
            } else {
                String name = DELETABLE.get(field.getAttribute("FieldURI"));
                if (name != null) {
                    item.getProps().remove(name);
                }
            }
            return;
        }
        if (parts.size() < 2) {
            throw EwsException.invalidRequest(op + " needs the item element with the new value.");
        }
        ObjectNode changes = ItemReader.read(parts.get(1), item.getKind());
        if (changes.has("itemClass")) {
            item.setItemClass(changes.remove("itemClass").asText());
        }
        for (JsonNode p : changes.path("singleValueExtendedProperties")) {
            item.putExtendedProperty(p.get("id").asText(), p.path("value").asText());
        }
        changes.remove("singleValueExtendedProperties");
        if (changes.has("members")) {
            keyMembers(ref.mailbox(), changes.get("members"));
        }
        ObjectNode props = item.getProps();
        changes.fields().forEachRemaining(e -> {
            JsonNode old = props.get(e.getKey());
            if (op.equals("AppendToItemField") && old instanceof ArrayNode oldArray && e.getValue().isArray()) {
                oldArray.addAll((ArrayNode) e.getValue());
            } else {
                props.set(e.getKey(), e.getValue());
            }
        });
    }

    /** Gives each group member without a key a new one, as Exchange does on save. */
    private static void keyMembers(Mailbox mailbox, JsonNode members) {
        for (JsonNode m : members) {
            if (!m.hasNonNull("key") && m instanceof ObjectNode o) {
                o.put("key", mailbox.newId());
            }
        }
    }

    private static EwsContext.FolderRef defaultFolder(EwsContext ctx, ItemKind kind) {
        String name = switch (kind) {
            case EVENT -> "calendar";
            case CONTACT, CONTACT_GROUP -> "contacts";
            default -> "drafts";
        };
        MailFolder f = ctx.user.getMailbox().folder(name);
        if (f == null) {
            throw EwsException.folderNotFound();
        }
        return new EwsContext.FolderRef(ctx.user, f);
    }

    private static void sort(List<MailItem> items, Element sortOrder) {
        List<Element> orders = Soap.children(sortOrder, "FieldOrder");
        for (int i = orders.size() - 1; i >= 0; i--) {
            Element field = Soap.children(orders.get(i)).get(0);
            boolean descending = "Descending".equals(orders.get(i).getAttribute("Order"));
            Comparator<MailItem> c = Comparator.comparing((MailItem item) -> value(item, field),
                    Comparator.nullsFirst(Restriction::compare));
            items.sort(descending ? c.reversed() : c);
        }
    }

    /** Item property values for restrictions and sorting, as text. */
    static String value(MailItem item, Element field) {
        JsonNode p = item.getProps();
        Instant created = item.getCreated();
        switch (field.getLocalName()) {
            case "ExtendedFieldURI":
                return ExtendedProps.itemValue(item, ExtendedProps.idOf(field));
            case "IndexedFieldURI": {
                // contacts:EmailAddress with FieldIndex EmailAddress1..3
                String index = field.getAttribute("FieldIndex");
                if (index.startsWith("EmailAddress")) {
                    JsonNode e = p.path("emailAddresses").path(Integer.parseInt(index.substring(12)) - 1);
                    return e.path("address").asText(null);
                }
                return null;
            }
            default:
                break;
        }
        return switch (field.getAttribute("FieldURI")) {
            case "item:Subject" -> item.getSubject();
            case "item:ItemClass" -> item.getItemClass();
            case "item:ItemId" -> item.getId();
            case "item:ParentFolderId" -> item.getFolderId();
            case "item:LastModifiedTime" -> item.getLastModified().toString();
            case "item:DateTimeCreated" -> created.toString();
            case "item:DateTimeReceived" -> ExtendedProps.time(p.path("receivedDateTime").asText(null), created);
            case "item:DateTimeSent" -> ExtendedProps.time(p.path("sentDateTime").asText(null), created);
            case "item:HasAttachments" -> String.valueOf(item.hasAttachments());
            case "item:Importance" -> ItemWriter.capitalise(p.path("importance").asText("normal"));
            case "item:Sensitivity" -> ItemWriter.capitalise(p.path("sensitivity").asText("normal"));
            case "item:Size" -> String.valueOf(item.size());
            case "item:IsDraft" -> String.valueOf(p.path("isDraft").asBoolean(false));
            case "item:Categories" -> String.join(" ", ItemWriter.strings(p.path("categories")));
            case "message:IsRead" -> String.valueOf(p.path("isRead").asBoolean(true));
            case "message:InternetMessageId" -> p.path("internetMessageId").asText(null);
            case "message:From" -> p.path("from").path("emailAddress").path("address").asText(null);
            case "calendar:Start" -> timeOf(ItemWriter.eventTime(p.path("start")));
            case "calendar:End" -> timeOf(ItemWriter.eventTime(p.path("end")));
            case "calendar:IsAllDayEvent" -> item.getKind() == ItemKind.EVENT ? String.valueOf(p.path("isAllDay").asBoolean(false)) : null;
            case "contacts:DisplayName" -> p.path("displayName").asText(null);
            case "contacts:GivenName" -> p.path("givenName").asText(null);
            case "contacts:Surname" -> p.path("surname").asText(null);
            case "contacts:CompanyName" -> p.path("companyName").asText(null);
            case "contacts:FileAs" -> p.path("fileAs").asText(null);
            default -> throw new EwsException("ErrorUnsupportedPathForQuery", "The property " + field.getAttribute("FieldURI") + " cannot be used in a restriction.");
        };
    }

    private static String timeOf(Instant i) {
        return i == null ? null : i.toString();
    }
}
