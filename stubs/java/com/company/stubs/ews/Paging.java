// Stand-in for Exchange Web Services: IndexedPageItemView and IndexedPageFolderView paging.
package com.company.stubs.ews;

import org.w3c.dom.Element;

/**
 * One page of a FindItem or FindFolder answer: MaxEntriesReturned entries from Offset, counted
 * from the start or (BasePoint End) from the end. The answer's m:RootFolder tells where the next
 * page starts (IndexedPagingOffset), how many match (TotalItemsInView) and whether this page holds
 * the last one (IncludesLastItemInRange), which ews-java-api reads as "more available".
 */
final class Paging {

    final int from;
    final int to;
    final int total;

    private Paging(int from, int to, int total) {
        this.from = from;
        this.to = to;
        this.total = total;
    }

    /** The page a view element asks for; no view means everything. */
    static Paging of(Element view, int total) {
        if (view == null) {
            return new Paging(0, total, total);
        }
        int max = view.hasAttribute("MaxEntriesReturned") ? Integer.parseInt(view.getAttribute("MaxEntriesReturned")) : Integer.MAX_VALUE;
        int offset = view.hasAttribute("Offset") ? Integer.parseInt(view.getAttribute("Offset")) : 0;
        if (max < 1 || offset < 0) {
            throw EwsException.invalidRequest("The paging view is invalid.");
        }
        int from;
        int to;
        if ("End".equals(view.getAttribute("BasePoint"))) {
            to = Math.max(0, total - offset);
            from = Math.max(0, to - max);
        } else {
            from = Math.min(offset, total);
            to = (int) Math.min((long) from + max, total);
        }
        return new Paging(from, to, total);
    }

    /** Opens m:RootFolder with the paging attributes; the caller writes the list and closes it. */
    void writeRootStart(Soap.Out out) {
        out.start("m:RootFolder").attr("IndexedPagingOffset", to).attr("TotalItemsInView", total)
                .attr("IncludesLastItemInRange", to >= total);
    }
}
