// Stand-in for MS Graph: server-driven paging (@odata.nextLink) and delta queries (@odata.deltaLink).
package com.company.stubs.graph;

import com.company.stubs.mailbox.ItemKind;
import com.company.stubs.mailbox.MailItem;
import com.company.stubs.mailbox.Mailbox;
import com.company.stubs.mailbox.MailStore;
import com.company.stubs.mailbox.Tombstone;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Pages of a collection and delta rounds.
 *
 * <p>A page holds $top entries, else the Prefer odata.maxpagesize, else Graph's default of 10,
 * from $skip on; when more remain, @odata.nextLink repeats the request with the next $skip.
 *
 * <p>A delta round reports, in change order, the items added or changed in a folder after a change
 * number and the items that left it. Its state travels in the links: a nextLink carries
 * $skiptoken=base.cursor.upTo (round start, last change sent, round end) and the last page carries
 * a deltaLink with $deltatoken=upTo, from which the next round starts. A first round (no token) has
 * base 0 and reports no removals, as Graph does.
 */
final class Paging {

    static final int DEFAULT_PAGE_SIZE = 10;
    private static final int MAX_PAGE_SIZE = 1000;

    private Paging() {
    }

    static int pageSize(GraphRequest r) {
        int top = r.intParam("$top", 0);
        int size = top > 0 ? top : r.maxPageSize() > 0 ? r.maxPageSize() : DEFAULT_PAGE_SIZE;
        return Math.min(size, MAX_PAGE_SIZE);
    }

    /** One page of an already rendered collection. */
    static ObjectNode page(GraphRequest r, List<ObjectNode> all) {
        int skip = Math.max(0, r.intParam("$skip", 0));
        int size = pageSize(r);
        ObjectNode out = MailStore.JSON.createObjectNode();
        ArrayNode value = out.putArray("value");
        int end = Math.min(all.size(), skip + size);
        for (int i = skip; i < end; i++) {
            value.add(all.get(i));
        }
        if (end < all.size()) {
            out.put("@odata.nextLink", r.link(Map.of("$skip", String.valueOf(end))));
        }
        return out;
    }

    /**
     * One page of a delta round over a folder.
     *
     * @param keep   further condition on current items (e.g. a calendar view's time range)
     * @param render renders a current item
     */
    static ObjectNode delta(GraphRequest r, Mailbox mb, String folderId, ItemKind kind,
                            Predicate<MailItem> keep, Function<MailItem, ObjectNode> render) {
        long base;
        long cursor;
        long upTo;
        String skipToken = r.param("$skiptoken");
        String deltaToken = r.param("$deltatoken");
        try {
            if (skipToken != null) {
                String[] parts = skipToken.split("\\.");
                base = Long.parseLong(parts[0]);
                cursor = Long.parseLong(parts[1]);
                upTo = Long.parseLong(parts[2]);
            } else {
                // A delta token here never ages out, however old it is. Graph can reject an
                // expired one and require a full resync.
                base = deltaToken == null ? 0 : Long.parseLong(deltaToken);
                cursor = base;
                upTo = mb.currentSeq();
            }
        } catch (RuntimeException e) {
            throw new GraphException(400, "SyncStateInvalid", "The sync state is invalid or expired.");
        }
        List<Object> changes = mb.changes(folderId, kind, cursor, upTo, base > 0);
        changes.removeIf(c -> c instanceof MailItem item && !keep.test(item));

        int size = r.maxPageSize() > 0 ? Math.min(r.maxPageSize(), MAX_PAGE_SIZE) : pageSize(r);
        ObjectNode out = MailStore.JSON.createObjectNode();
        ArrayNode value = out.putArray("value");
        long last = cursor;
        for (int i = 0; i < Math.min(size, changes.size()); i++) {
            Object c = changes.get(i);
            value.add(c instanceof MailItem item ? render.apply(item) : GraphJson.removed((Tombstone) c));
            last = Mailbox.seqOf(c);
        }
        Map<String, String> link = new HashMap<>();
        link.put("$skip", null);
        if (changes.size() > size) {
            link.put("$deltatoken", null);
            link.put("$skiptoken", base + "." + last + "." + upTo);
            out.put("@odata.nextLink", r.link(link));
        } else {
            link.put("$skiptoken", null);
            link.put("$deltatoken", String.valueOf(upTo));
            out.put("@odata.deltaLink", r.link(link));
        }
        return out;
    }
}
