// Stand-in for Exchange Web Services: the mailbox a request acts on and the ids it names.
package com.company.stubs.ews;

import com.company.stubs.mailbox.MailFolder;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.MailUser;
import com.company.stubs.mailbox.Mailbox;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One request's view of the tenant: the impersonated user and the lookup of the folder and item
 * ids it sends. Ids are the model's ids as they are (letters and digits only, so the EWS and the
 * Graph spelling of an id are the same string). Like a real EWS id, which carries its mailbox, an
 * id is found in whichever mailbox holds it, the impersonated one first.
 */
final class EwsContext {

    /** What a well-formed id may hold: the base64 alphabet of Exchange ids. */
    private static final Pattern WELL_FORMED = Pattern.compile("^[A-Za-z0-9+/=]+$");

    final MailStore store;
    final MailUser user;

    EwsContext(MailStore store, MailUser user) {
        this.store = store;
        this.user = user;
    }

    /** A folder with the user whose mailbox holds it. */
    record FolderRef(MailUser owner, MailFolder folder) {
        Mailbox mailbox() {
            return owner.getMailbox();
        }
    }

    /** An item with the user whose mailbox holds it. */
    record ItemRef(MailUser owner, MailItem item) {
        Mailbox mailbox() {
            return owner.getMailbox();
        }
    }

    /** A user by principal name, mail address or object id, or null. */
    MailUser userByAddress(String address) {
        if (address == null) {
            return null;
        }
        String a = address.trim();
        for (MailUser u : store.getUsers()) {
            if (a.equalsIgnoreCase(u.getUserPrincipalName()) || a.equalsIgnoreCase(u.getMail()) || a.equalsIgnoreCase(u.getId())) {
                return u;
            }
        }
        return null;
    }

    /** Resolves a t:FolderId or t:DistinguishedFolderId element. */
    FolderRef folder(Element idElement) {
        String kind = idElement.getLocalName();
        if ("DistinguishedFolderId".equals(kind)) {
            MailUser owner = user;
            String address = Soap.text(Soap.child(idElement, "Mailbox"), "EmailAddress");
            if (address != null) {
                owner = userByAddress(address);
                if (owner == null) {
                    throw new EwsException("ErrorNonExistentMailbox", "The SMTP address has no mailbox associated with it.");
                }
            }
            MailFolder f = owner.getMailbox() == null ? null : owner.getMailbox().folder(idElement.getAttribute("Id"));
            if (f == null || f.getWellKnownName() == null) {
                throw EwsException.folderNotFound();
            }
            return new FolderRef(owner, f);
        }
        if ("FolderId".equals(kind) || "ParentFolderId".equals(kind) || "ToFolderId".equals(kind)) {
            return folderById(idElement.getAttribute("Id"));
        }
        throw EwsException.invalidRequest("Unexpected folder id element " + kind);
    }

    /** Resolves the one folder id inside a container such as m:ParentFolderId. */
    FolderRef folderIn(Element container) {
        List<Element> ids = folderIds(container);
        if (ids.isEmpty()) {
            throw EwsException.invalidRequest("A folder id is required.");
        }
        return folder(ids.get(0));
    }

    /** The t:FolderId and t:DistinguishedFolderId children of a container. */
    static List<Element> folderIds(Element container) {
        List<Element> ids = new ArrayList<>();
        for (Element e : Soap.children(container)) {
            if ("FolderId".equals(e.getLocalName()) || "DistinguishedFolderId".equals(e.getLocalName())) {
                ids.add(e);
            }
        }
        return ids;
    }

    /** A folder by unique id. */
    FolderRef folderById(String id) {
        checkWellFormed(id);
        for (MailUser u : usersActingFirst()) {
            MailFolder f = u.getMailbox().getFolders().stream().filter(x -> x.getId().equals(id)).findFirst().orElse(null);
            if (f != null) {
                return new FolderRef(u, f);
            }
        }
        throw EwsException.folderNotFound();
    }

    /** An item by unique id. */
    ItemRef item(String id) {
        checkWellFormed(id);
        for (MailUser u : usersActingFirst()) {
            MailItem item = u.getMailbox().item(id);
            if (item != null) {
                return new ItemRef(u, item);
            }
        }
        throw EwsException.itemNotFound();
    }

    /** Users with a mailbox, the impersonated one first. */
    List<MailUser> usersActingFirst() {
        List<MailUser> list = new ArrayList<>();
        if (user.getMailbox() != null) {
            list.add(user);
        }
        for (MailUser u : store.getUsers()) {
            if (u != user && u.getMailbox() != null) {
                list.add(u);
            }
        }
        return list;
    }

    /** Graph-form ids ('-', '_') and other strangers are malformed for EWS, as in Exchange. */
    private static void checkWellFormed(String id) {
        if (id == null || id.isEmpty() || !WELL_FORMED.matcher(id).matches()) {
            throw new EwsException("ErrorInvalidIdMalformed", "Id is malformed.");
        }
    }
}
