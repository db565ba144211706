package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.BlobCleanup;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.ArrayUtils;
import com.company.product.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * The content of rows: the blob store in the repository folder, and the legacy formats kept in the
 * database.
 * <p>
 * Blob store (format v3, points of version 10.1.0.45708 on): the blob of a row is the file
 * "blobs/&lt;blob id&gt;/&lt;prefix&gt;content.blob" under the repository folder, holding exactly
 * the bytes that were saved. The blob id is the value of the row's column registered in
 * {@link BlobCleanup} for that file name (a file id for attachments), or the row's id. Ids are
 * unique in the repository, so the point does not take part in the name, and a row moved into
 * another point keeps its blob.
 * <p>
 * Legacy formats: one row per blob in {@link SystemDao#getBlobTableName}, named by the row's file
 * id (its id when it has none), whatever the prefix.
 * <p>
 * What is saved is opaque here: serialized objects ({@code ByteUtils.bytes}) are read back with
 * {@link #read}, raw content (MIME, photos, pages) with {@link #readFull} or {@link #readTo}.
 */
public class FileDao implements SessionBound {

    private static final String BLOB_FOLDER = "blobs";
    private static final String BLOB_FILE_SUFFIX = "content.blob";
    // Chunk of readTo when the caller names none.
    private static final int DEFAULT_CHUNK_SIZE = 4194304;

    private volatile SessionFactory<?, ?> sessionFactory;

    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Stores the bytes as the row's blob in the point's format.
     *
     * @return the number of bytes stored
     */
    public long save(byte[] bytes, PointRow pointRow, Row row, BlobPrefix prefix) {
        return save(new ByteArrayInputStream(bytes), pointRow, row, prefix);
    }

    public long save(InputStream is, PointRow pointRow, Row row, BlobPrefix prefix) {
        return save(is, pointRow, row, prefix, SessionUtil.isV3(sessionFactory, pointRow));
    }

    /**
     * Stores what is left in the stream as the row's blob, replacing one saved before.
     *
     * @param v3 true for the blob store, false for the point's legacy blob table
     * @return the number of bytes stored
     */
    public long save(InputStream is, PointRow pointRow, Row row, BlobPrefix prefix, boolean v3) {
        try {
            if (!v3) {
                byte[] bytes = is.readAllBytes();
                getSystemDao().update("MERGE INTO \"" + getSystemDao().getBlobTableName(pointRow)
                                + "\" (\"FileId\", \"Content\") KEY (\"FileId\") VALUES (:FileId, :Content)",
                        new MapSqlParameterSource("FileId", getLegacyId(row)).addValue("Content", bytes));
                return bytes.length;
            }
            File file = getFile(row, pointRow, prefix);
            Files.createDirectories(file.getParentFile().toPath());
            // Written aside and moved in place, so a reader never sees half a blob.
            Path part = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".part");
            try {
                long size = Files.copy(is, part, StandardCopyOption.REPLACE_EXISTING);
                Files.move(part, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return size;
            } finally {
                Files.deleteIfExists(part);
            }
        } catch (IOException ex) {
            throw CommonException.build(ex, "Failed to save the %s blob of %s", prefix, row.getId());
        }
    }

    /**
     * The object serialized into the blob (by ByteUtils.bytes).
     *
     * @throws CommonException with code CONVERT when the blob holds no object of that type, e.g.
     *                         raw content, or a class that {@link FileUtils#OBJECT_FILTER} refuses:
     *                         the callers then read it with {@link #readFull}
     */
    @SuppressWarnings("unchecked")
    public <T> T read(Row row, PointRow pointRow, Class<T> type, boolean v3, BlobPrefix prefix) {
        Object object;
        try (InputStream is = open(row, pointRow, v3, prefix);
             ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(is))) {
            ois.setObjectInputFilter(FileUtils.OBJECT_FILTER);
            object = ois.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw convertFailure(ex, row, type);
        }
        if (!type.isInstance(object)) {
            throw convertFailure(null, row, type);
        }
        return (T) object;
    }

    /**
     * Every byte of the blob; empty when the row has none.
     *
     * @param pointRow null, with v3 false, for the shared table of format v1
     */
    public byte[] readFull(Row row, PointRow pointRow, boolean v3, BlobPrefix prefix) {
        if (!exists(row, pointRow, v3, prefix)) {
            return ArrayUtils.emptyByte();
        }
        try (InputStream is = open(row, pointRow, v3, prefix)) {
            return is.readAllBytes();
        } catch (IOException ex) {
            throw CommonException.build(ex, "Failed to read the %s blob of %s", prefix, row.getId());
        }
    }

    /**
     * {@link #readFull(Row, PointRow, boolean, BlobPrefix)} in the point's own format.
     */
    public byte[] readFull(Row row, PointRow pointRow, BlobPrefix prefix) {
        return readFull(row, pointRow, SessionUtil.isV3(sessionFactory, pointRow), prefix);
    }

    public void readTo(Row row, PointRow pointRow, Consumer<byte[]> consumer, boolean v3, BlobPrefix prefix) {
        readTo(row, pointRow, consumer, v3, prefix, DEFAULT_CHUNK_SIZE);
    }

    /**
     * Hands the blob to the consumer in chunks of the given size (the last one shorter).
     */
    public void readTo(Row row, PointRow pointRow, Consumer<byte[]> consumer, boolean v3, BlobPrefix prefix, int chunkSize) {
        try (InputStream is = open(row, pointRow, v3, prefix)) {
            readTo(is, consumer, chunkSize);
        } catch (IOException ex) {
            throw CommonException.build(ex, "Failed to read the %s blob of %s", prefix, row.getId());
        }
    }

    public void readTo(InputStream is, Consumer<byte[]> consumer) {
        readTo(is, consumer, DEFAULT_CHUNK_SIZE);
    }

    public void readTo(InputStream is, Consumer<byte[]> consumer, int chunkSize) {
        try {
            byte[] buffer = new byte[chunkSize];
            int filled;
            while ((filled = is.readNBytes(buffer, 0, chunkSize)) > 0) {
                consumer.accept(filled == chunkSize ? buffer.clone() : Arrays.copyOf(buffer, filled));
            }
        } catch (IOException ex) {
            throw CommonException.build(ex, "Failed to read a blob stream");
        }
    }

    /**
     * Hands the row's legacy blob of the point (format v1 or v2) to the consumer as a stream, an
     * empty one when there is none.
     */
    public void readStream(Row row, PointRow pointRow, Consumer<InputStream> consumer) {
        consumer.accept(new ByteArrayInputStream(readFull(row, pointRow, false, null)));
    }

    /**
     * The blob store file of the row, whether it exists or not.
     */
    public File getFile(Row row, PointRow pointRow, BlobPrefix prefix) {
        String fileName = prefix.getPrefix() + BLOB_FILE_SUFFIX;
        Object blobId = row.getColumnValue(BlobCleanup.getIdColumn(fileName, row.getClass()));
        // An attachment saved before its file id is set is named by its id, which is what the
        // file id is then set to.
        String folder = blobId instanceof String id ? id : row.getId();
        return new File(new File(getBlobRoot(), folder), fileName);
    }

    /**
     * Size of the row's blob in the point's format; 0 when there is none.
     */
    public long getBlobSize(Row row, PointRow pointRow, BlobPrefix prefix) {
        if (SessionUtil.isV3(sessionFactory, pointRow)) {
            return getFile(row, pointRow, prefix).length();
        }
        Long size = getSystemDao().singleQuery("SELECT OCTET_LENGTH(\"Content\") FROM \"" + getSystemDao().getBlobTableName(pointRow)
                + "\" WHERE \"FileId\" = :FileId", new MapSqlParameterSource("FileId", getLegacyId(row)), Long.class);
        return Objects.isNull(size) ? 0 : size;
    }

    /**
     * Deletes the legacy blobs of the rows.
     *
     * @param tableName the blob table; null for the point's ({@link SystemDao#getBlobTableName})
     * @return the number of blobs deleted
     */
    public int delete(List<? extends Row> rows, PointRow pointRow, String tableName) {
        if (rows.isEmpty()) {
            return 0;
        }
        String table = Objects.nonNull(tableName) ? tableName : getSystemDao().getBlobTableName(pointRow);
        return getSystemDao().update("DELETE FROM \"" + table + "\" WHERE \"FileId\" IN (:FileIds)",
                new MapSqlParameterSource("FileIds", rows.stream().map(FileDao::getLegacyId).toList()));
    }

    /**
     * Deletes the blob store files of the rows under the prefix.
     *
     * @return the number of files deleted
     */
    public int delete(List<? extends Row> rows, PointRow pointRow, BlobPrefix prefix) {
        int count = 0;
        for (Row row : rows) {
            File file = getFile(row, pointRow, prefix);
            try {
                if (Files.deleteIfExists(file.toPath())) {
                    count++;
                }
                // The folder of a row goes with its last blob.
                File folder = file.getParentFile();
                String[] left = folder.list();
                if (Objects.nonNull(left) && left.length == 0) {
                    Files.deleteIfExists(folder.toPath());
                }
            } catch (IOException ex) {
                throw CommonException.build(ex, "Failed to delete \"%s\"", file);
            }
        }
        return count;
    }

    private File getBlobRoot() {
        return new File(ApplicationContextProvider.getBean(RepositoryProvider.class).getFolder(sessionFactory), BLOB_FOLDER);
    }

    private boolean exists(Row row, PointRow pointRow, boolean v3, BlobPrefix prefix) {
        if (v3) {
            return getFile(row, pointRow, prefix).isFile();
        }
        Long count = getSystemDao().singleQuery("SELECT COUNT(*) FROM \"" + getSystemDao().getBlobTableName(pointRow)
                + "\" WHERE \"FileId\" = :FileId", new MapSqlParameterSource("FileId", getLegacyId(row)), Long.class);
        return count > 0;
    }

    private InputStream open(Row row, PointRow pointRow, boolean v3, BlobPrefix prefix) throws IOException {
        if (v3) {
            File file = getFile(row, pointRow, prefix);
            if (!file.isFile()) {
                throw CommonException.newBuilder()
                        .setCode(ExceptionCode.ITEM_NOT_FOUND)
                        .setMessage("No %s blob for %s in the repository", prefix, row.getId())
                        .build();
            }
            return Files.newInputStream(file.toPath());
        }
        byte[] content = getSystemDao().singleQuery("SELECT \"Content\" FROM \"" + getSystemDao().getBlobTableName(pointRow)
                + "\" WHERE \"FileId\" = :FileId", new MapSqlParameterSource("FileId", getLegacyId(row)), byte[].class);
        if (Objects.isNull(content)) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.ITEM_NOT_FOUND)
                    .setMessage("No legacy blob for %s in the repository", row.getId())
                    .build();
        }
        return new ByteArrayInputStream(content);
    }

    /**
     * The legacy formats name a blob by the row's file id, or by its id when it has no file id.
     */
    private static String getLegacyId(Row row) {
        int fileIdIndex = AbstractDao.indexOf(row, IndexDefinition.FILE_ID);
        Object fileId = fileIdIndex < 0 ? null : row.getColumnValue(fileIdIndex);
        return fileId instanceof String id ? id : row.getId();
    }

    private static CommonException convertFailure(Exception cause, Row row, Class<?> type) {
        return CommonException.newBuilder()
                .setCode(ExceptionCode.CONVERT)
                .setMessage("The blob of %s holds no %s", row.getId(), type.getSimpleName())
                .setCause(cause)
                .build();
    }

    private SystemDao getSystemDao() {
        return sessionFactory.getDaoFactory().getSystemDao();
    }
}
