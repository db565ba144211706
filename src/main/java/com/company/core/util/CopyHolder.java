package com.company.core.util;

import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A row of a backup copy with the blob files that go with it.
 */
public class CopyHolder {

    private final Row row;
    private final List<Pair<File, BlobPrefix>> files;

    public CopyHolder(Row row) {
        // An empty list that cannot be changed, so getFiles never returns null for a row without
        // files.
        this(row, Collections.emptyList());
    }

    public CopyHolder(Row row, List<Pair<File, BlobPrefix>> files) {
        this.row = row;
        // The list is held as given, not copied.
        this.files = files;
    }

    public Row getRow() {
        return row;
    }

    public List<Pair<File, BlobPrefix>> getFiles() {
        return files;
    }
}
