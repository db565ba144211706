package com.company.core.gate;

import com.company.core.util.SkipItem;

import java.util.List;
import java.util.function.Consumer;

/**
 * Pages through a listing: each next call fetches the page the previous one linked to
 * (@odata.nextLink), and the link for the next change query (@odata.deltaLink) is kept once the
 * last page is read.
 */
public interface IteratorGate<T> {

    /**
     * True before the first page and while the last page linked to another.
     */
    boolean hasNext();

    /**
     * The items of the next page; entries the service could not give are reported to the
     * callback (null: they are only logged) instead of failing the listing.
     */
    List<T> next(Consumer<SkipItem> callbackSkip);

    default List<T> next() {
        return next(null);
    }

    /**
     * The link the next call to next follows.
     */
    String getNextLink();

    /**
     * Set only after the last page has been read.
     */
    String getDeltaLink();
}
