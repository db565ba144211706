// Stand-in for Exchange Web Services: FindFolder, GetFolder, CreateFolder and UpdateFolder on the shared mailbox.
package com.company.stubs.ews;

import com.company.stubs.mailbox.ExtendedProperty;
import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailFolder;
import com.company.stubs.mailbox.Mailbox;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Folder operations. The mailbox keeps one tree (root, message root, recoverable items, archive,
 * public folders root); EWS shows all of it, mail, contact and calendar folders alike, as
 * t:Folder, t:ContactsFolder or t:CalendarFolder after their class.
 */
final class Folders {

    /** FindFolder: the children (Shallow) or descendants (Deep) of each parent, paged and filtered. */
    void find(EwsContext ctx, Element request, Soap.Out out) {
        Shape shape = Shape.of(Soap.child(request, "FolderShape"));
        boolean deep = "Deep".equals(request.getAttribute("Traversal"));
        Element view = Soap.child(request, "IndexedPageFolderView");
        Element restrictionElement = Soap.child(request, "Restriction");
        for (Element parentId : EwsContext.folderIds(Soap.child(request, "ParentFolderIds"))) {
            EwsHandler.respond(out, "FindFolderResponseMessage", () -> {
                EwsContext.FolderRef parent = ctx.folder(parentId);
                Mailbox mb = parent.mailbox();
                Predicate<MailFolder> filter = Restriction.parse(restrictionElement, (f, field) -> value(mb, f, field));
                List<MailFolder> found = new ArrayList<>();
                collect(mb, parent.folder(), deep, found);
                List<MailFolder> matching = found.stream().filter(filter).toList();
                Paging page = Paging.of(view, matching.size());
                Soap.Out body = new Soap.Out();
                page.writeRootStart(body);
                body.start("t:Folders");
                for (MailFolder f : matching.subList(page.from, page.to)) {
                    writeFolder(body, mb, f, shape);
                }
                body.end().end();
                return body.toString();
            });
        }
    }

    /** GetFolder: one response message per folder id. */
    void get(EwsContext ctx, Element request, Soap.Out out) {
        Shape shape = Shape.of(Soap.child(request, "FolderShape"));
        for (Element id : EwsContext.folderIds(Soap.child(request, "FolderIds"))) {
            EwsHandler.respond(out, "GetFolderResponseMessage", () -> {
                EwsContext.FolderRef ref = ctx.folder(id);
                Soap.Out body = new Soap.Out();
                body.start("m:Folders");
                writeFolder(body, ref.mailbox(), ref.folder(), shape);
                body.end();
                return body.toString();
            });
        }
    }

    /** CreateFolder: each folder under the parent, with a name unique among its siblings. */
    void create(EwsContext ctx, Element request, Soap.Out out) {
        Element parentId = Soap.child(request, "ParentFolderId");
        for (Element folder : Soap.children(Soap.child(request, "Folders"))) {
            EwsHandler.respond(out, "CreateFolderResponseMessage", () -> {
                EwsContext.FolderRef parent = ctx.folderIn(parentId);
                String folderClass = Soap.text(folder, "FolderClass");
                if (folderClass == null) {
                    folderClass = switch (folder.getLocalName()) {
                        case "CalendarFolder" -> MailFolder.CLASS_CALENDAR;
                        case "ContactsFolder" -> MailFolder.CLASS_CONTACT;
                        case "TasksFolder" -> "IPF.Task";
                        default -> MailFolder.CLASS_MAIL;
                    };
                }
                MailFolder created = parent.mailbox().createFolder(parent.folder().getId(), Soap.text(folder, "DisplayName"), folderClass);
                Soap.Out body = new Soap.Out();
                // The answer names the type the client sent (a plain Folder may get a calendar
                // class); ews-java-api refuses an answer of another type than its local object.
                body.start("m:Folders").start("t:" + folder.getLocalName());
                body.start("t:FolderId").attr("Id", created.getId()).attr("ChangeKey", created.getChangeKey()).end();
                body.end().end();
                return body.toString();
            });
        }
    }

    /** UpdateFolder: display name and folder class (also as PidTagContainerClass) changes. */
    void update(EwsContext ctx, Element request, Soap.Out out) {
        for (Element change : Soap.children(Soap.child(request, "FolderChanges"), "FolderChange")) {
            EwsHandler.respond(out, "UpdateFolderResponseMessage", () -> {
                EwsContext.FolderRef ref = ctx.folder(EwsContext.folderIds(change).get(0));
                String type = elementName(ref.folder());
                for (Element update : Soap.children(Soap.child(change, "Updates"))) {
                    List<Element> parts = Soap.children(update);
                    if (parts.size() > 1) {
                        // As for CreateFolder, the answer keeps the client's type of the folder.
                        type = parts.get(1).getLocalName();
                    }
                    apply(ref, update);
                }
                Soap.Out body = new Soap.Out();
                body.start("m:Folders").start("t:" + type);
                body.start("t:FolderId").attr("Id", ref.folder().getId()).attr("ChangeKey", ref.folder().getChangeKey()).end();
                body.end().end();
                return body.toString();
            });
        }
    }

    private static void apply(EwsContext.FolderRef ref, Element update) {
        boolean delete = "DeleteFolderField".equals(update.getLocalName());
        Element field = Soap.children(update).get(0);
        Element folderElement = Soap.children(update).size() > 1 ? Soap.children(update).get(1) : null;
        String fieldName = field.getLocalName().equals("ExtendedFieldURI")
                ? (ExtendedProperty.tagOf(ExtendedProps.idOf(field)) == ExtendedProps.TAG_CONTAINER_CLASS ? "folder:FolderClass" : "")
                : field.getAttribute("FieldURI");
        switch (fieldName) {
            case "folder:DisplayName" -> {
                if (delete) {
                    throw EwsException.invalidRequest("The display name of a folder cannot be deleted.");
                }
                ref.mailbox().renameFolder(ref.folder(), Soap.text(folderElement, "DisplayName"));
            }
            case "folder:FolderClass" -> {
                String value = delete ? "" : Soap.text(folderElement, "FolderClass");
                if (value == null) {
                    value = Soap.text(Soap.child(folderElement, "ExtendedProperty"), "Value");
                }
                ref.folder().setFolderClass(value == null ? "" : value);
            }
            default -> {
                // Other folder properties (permissions, other extended properties) are not kept by
                // the model; the change is accepted and has no effect.
            }
        }
    }

    // ---------------------------------------------------------------- rendering

    static String elementName(MailFolder f) {
        if (f.isCalendarFolder()) {
            return "CalendarFolder";
        }
        if (f.isContactFolder()) {
            return "ContactsFolder";
        }
        return f.getFolderClass().startsWith("IPF.Task") ? "TasksFolder" : "Folder";
    }

    static void writeFolder(Soap.Out out, Mailbox mb, MailFolder f, Shape shape) {
        String name = elementName(f);
        out.start("t:" + name);
        out.start("t:FolderId").attr("Id", f.getId()).attr("ChangeKey", f.getChangeKey()).end();
        if (shape.wants("folder:ParentFolderId", true) && f.getParentId() != null) {
            out.start("t:ParentFolderId").attr("Id", f.getParentId()).end();
        }
        if (shape.wants("folder:FolderClass", true) && !f.getFolderClass().isEmpty()) {
            out.element("t:FolderClass", f.getFolderClass());
        }
        if (shape.wants("folder:DisplayName", true)) {
            out.element("t:DisplayName", f.getDisplayName());
        }
        if (shape.wants("folder:TotalCount", true)) {
            out.element("t:TotalCount", mb.items(f.getId(), null).size());
        }
        if (shape.wants("folder:ChildFolderCount", true)) {
            out.element("t:ChildFolderCount", mb.children(f.getId()).size());
        }
        for (String id : shape.extended) {
            String value = ExtendedProps.folderValue(mb, f, id);
            if (value != null) {
                out.start("t:ExtendedProperty");
                ExtendedProps.writeFieldUri(out, id);
                out.element("t:Value", value).end();
            }
        }
        // Only a t:Folder gets UnreadCount here, while Exchange also returns it on a TasksFolder,
        // whose schema type extends FolderType.
        if (name.equals("Folder") && shape.wants("folder:UnreadCount", true)) {
            out.element("t:UnreadCount", mb.items(f.getId(), ItemKind.MESSAGE).stream().filter(i -> !i.flag("isRead", true)).count());
        }
        out.end();
    }

    // ---------------------------------------------------------------- helpers

    private static void collect(Mailbox mb, MailFolder parent, boolean deep, List<MailFolder> into) {
        for (MailFolder child : mb.children(parent.getId())) {
            into.add(child);
            if (deep) {
                collect(mb, child, true, into);
            }
        }
    }

    /** Folder property values for restrictions. */
    private static String value(Mailbox mb, MailFolder f, Element field) {
        if (field.getLocalName().equals("ExtendedFieldURI")) {
            return ExtendedProps.folderValue(mb, f, ExtendedProps.idOf(field));
        }
        return switch (field.getAttribute("FieldURI")) {
            case "folder:DisplayName" -> f.getDisplayName();
            case "folder:FolderClass" -> f.getFolderClass().isEmpty() ? null : f.getFolderClass();
            case "folder:TotalCount" -> String.valueOf(mb.items(f.getId(), null).size());
            case "folder:ChildFolderCount" -> String.valueOf(mb.children(f.getId()).size());
            case "folder:FolderId" -> f.getId();
            case "folder:ParentFolderId" -> f.getParentId();
            default -> null;
        };
    }
}
