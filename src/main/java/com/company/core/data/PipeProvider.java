package com.company.core.data;

import com.company.core.dao.model.PointRow;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.io.File;

import org.slf4j.Logger;

/**
 * Sink of a stream repository, told which blobs of an incremental run stay as they were and which
 * files are gone. A folder repository keeps every blob of earlier points in place, so here the
 * calls are only logged.
 */
public class PipeProvider {

    private final Logger logger;

    public PipeProvider(Logger logger) {
        this.logger = logger;
    }

    public void fileNotChanged(Row row, PointRow pointRow, BlobPrefix prefix) {
        logger.debug("Blob not changed: {} {} in point {}", prefix, row.getId(), pointRow.getId());
    }

    public void fileRemoved(File file) {
        logger.debug("File removed: {}", file);
    }
}
