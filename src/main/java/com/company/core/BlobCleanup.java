package com.company.core;

import com.company.product.row.Row;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which rows own the blobs of the repository: each blob file name ("office365_mail_content.blob")
 * belongs to a row class, and the value of one of its columns names the blob's folder. The blob
 * store locates blobs by it, and whatever removes rows finds their blobs by it.
 */
public final class BlobCleanup {

    /**
     * Lookups iterate a snapshot taken when they start, so a registration running meanwhile never
     * makes them fail.
     */
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private BlobCleanup() {
    }

    /**
     * @param blobFileName the prefix of the blob kind followed by "content.blob"
     * @param rowClass     the rows owning blobs of that kind
     * @param idColumn     the column of those rows whose value names the blob
     */
    public static void registerHandler(String blobFileName, Class<? extends Row> rowClass, int idColumn) {
        // The configuration may be built more than once in a process (tests); one entry is enough.
        HANDLERS.removeIf(handler -> handler.blobFileName().equals(blobFileName) && handler.rowClass() == rowClass);
        // The column index is not checked here; getIdColumn hands it back as it is.
        HANDLERS.add(new Handler(blobFileName, rowClass, idColumn));
    }

    /**
     * The column naming the blob of that file name for rows of that class; 0, the row's id, when
     * nothing was registered.
     */
    public static int getIdColumn(String blobFileName, Class<? extends Row> rowClass) {
        // Classes are compared by identity; at most one entry per pair matches, because
        // registering replaces the earlier one.
        return HANDLERS.stream()
                .filter(handler -> handler.blobFileName().equals(blobFileName) && handler.rowClass() == rowClass)
                .mapToInt(Handler::idColumn)
                .findFirst()
                .orElse(0);
    }

    /**
     * The blob file names registered for rows of that class.
     */
    public static List<String> getBlobFileNames(Class<? extends Row> rowClass) {
        // Empty when nothing is registered for the class; the list is unmodifiable.
        return HANDLERS.stream()
                .filter(handler -> Objects.equals(handler.rowClass(), rowClass))
                .map(Handler::blobFileName)
                .toList();
    }

    private record Handler(String blobFileName, Class<? extends Row> rowClass, int idColumn) {
    }
}
