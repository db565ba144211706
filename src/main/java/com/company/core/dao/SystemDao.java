package com.company.core.dao;

import com.company.core.dao.model.FileRow;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Raw SQL with named parameters on the session's repository (it takes part in the session's open
 * transaction), and the tables of the legacy blob formats.
 */
public class SystemDao implements SessionBound {

    // Format v2 keeps the blobs of a point in a table of its own, named by this and the point id.
    private static final String POINT_BLOB_TABLE_PREFIX = FileRow.TABLE_NAME + "_";

    /**
     * Volatile, so a factory set on one thread is seen by queries run on another.
     */
    private volatile SessionFactory<?, ?> sessionFactory;

    @Override
    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The single value of the first row (a count, a MAX), or null when there is no row.
     */
    public <T> T singleQuery(String sql, MapSqlParameterSource params, Class<T> type) {
        // queryForList instead of queryForObject, which throws on zero rows; when there are
        // several rows only the first is read.
        List<T> values = jdbc().queryForList(sql, params, type);
        return values.isEmpty() ? null : values.get(0);
    }

    public <T> List<T> query(String sql, MapSqlParameterSource params, RowMapper<T> mapper) {
        return jdbc().query(sql, params, mapper);
    }

    /**
     * The single column of every row.
     */
    public <T> List<T> queryList(String sql, MapSqlParameterSource params, Class<T> type) {
        return jdbc().queryForList(sql, params, type);
    }

    /**
     * @return the number of rows changed
     */
    public int update(String sql, MapSqlParameterSource params) {
        return jdbc().update(sql, params);
    }

    /**
     * The table holding the legacy blobs of the point: its own table once one was made for it
     * (format v2), else the shared table of {@link FileRow} (format v1).
     */
    public String getBlobTableName(PointRow pointRow) {
        if (Objects.nonNull(pointRow)) {
            String pointTable = POINT_BLOB_TABLE_PREFIX + pointRow.getId();
            // Matched with its exact case, since the table is created under a quoted name,
            // "Files_" plus the point id.
            Long tables = singleQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = :TableName",
                    new MapSqlParameterSource("TableName", pointTable), Long.class);
            if (tables > 0) {
                return pointTable;
            }
        }
        return FileRow.TABLE_NAME;
    }

    /**
     * Makes the point's own blob table. Point ids are unique in the repository, so the object
     * does not take part in the name.
     */
    public void createRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow) {
        // The quotes keep the name's case and any character of the point id; objectRow takes no
        // part in the name.
        jdbc().update("CREATE TABLE IF NOT EXISTS \"" + POINT_BLOB_TABLE_PREFIX + pointRow.getId()
                + "\" (\"FileId\" VARCHAR PRIMARY KEY, \"Content\" BLOB NOT NULL)", new MapSqlParameterSource());
    }

    public void dropRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow) {
        // IF EXISTS lets a point without its own table, or a second call, pass without error.
        jdbc().update("DROP TABLE IF EXISTS \"" + POINT_BLOB_TABLE_PREFIX + pointRow.getId() + "\"",
                new MapSqlParameterSource());
    }

    private NamedParameterJdbcTemplate jdbc() {
        // Looked up on every call; setSessionFactory must have run before the first query.
        return sessionFactory.getDaoFactory().getRepository().getJdbcTemplate();
    }
}
