/*
 * Runs the SQL that RowUtils generates against an in-memory H2 database whose OutlookMessages
 * table is built from MessageRow's column names and types. Rows go in through a plain INSERT bound
 * by mapSqlParameters and come back through createSelect and createMapper, so one round trip
 * checks binding, type mapping and partial column lists together. The second test builds the DAOs'
 * nested select by splicing a MAX/GROUP BY subquery into the main query, and checks that only the
 * newest version of a live item comes back.
 */
package com.company.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.InferenceClassification;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Binding, mapping and the generated SQL against a real H2 database, on the OutlookMessages table
 * created from MessageRow's own metadata.
 */
class RowUtilsH2Test {

    /**
     * Recreated before each test, on a new database.
     */
    private NamedParameterJdbcTemplate jdbc;

    @BeforeEach
    void createTable() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // The class name plus nanoTime gives each test its own empty database; DB_CLOSE_DELAY=-1
        // keeps an in-memory H2 database alive while no connection is open, which the template
        // needs because it opens and closes a connection per call.
        dataSource.setURL("jdbc:h2:mem:" + getClass().getSimpleName() + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        jdbc = new NamedParameterJdbcTemplate(dataSource);
        // One definition per column, the quoted name followed by the H2 type name from
        // COLUMN_TYPES, in COLUMN_INDEXES order.
        String columns = Arrays.stream(MessageRow.COLUMN_INDEXES)
                .mapToObj(i -> '"' + MessageRow.COLUMN_NAMES[i] + "\" " + MessageRow.COLUMN_TYPES[i].getName())
                .collect(Collectors.joining(", "));
        // MessageId is the primary key, so every generated id must differ from the others.
        jdbc.getJdbcOperations().execute("CREATE TABLE \"OutlookMessages\" (" + columns + ", PRIMARY KEY (\"MessageId\"))");
    }

    @Test
    void rowSurvivesInsertAndSelectAlsoWithPartialColumns() {
        MessageRow row = message("e1", Status.ACTIVE);
        insert(row);

        // Only the id is set, and columns holding a value filter by default, so the select finds
        // this one row.
        MessageRow filter = new MessageRow();
        filter.setId(row.getId());
        List<MessageRow> all = jdbc.query(RowUtils.createSelect(filter, DaoCriteria.newBuilder()),
                RowUtils.mapSqlParameters(filter), RowUtils.createMapper(MessageRow.me()));
        // Whole-row equality: every column must map back unchanged, including the timestamps with
        // their milliseconds and the enums.
        assertEquals(List.of(row), all);
        assertEquals(Importance.HIGH, all.get(0).getImportance());

        // Out columns 0, 20 and 1 select only MessageId, ExternalMessageId and PointId; the other
        // fields, such as the status, stay null in the mapped row.
        MessageRow partial = jdbc.query(RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                        .setOutColumns(RowUtils.buildColumns(MessageRow.class, 0, 20, 1))),
                RowUtils.mapSqlParameters(filter), RowUtils.createMapper(MessageRow.me())).get(0);
        assertEquals(row.getPointId(), partial.getPointId());
        assertEquals(row.getExternalId(), partial.getExternalId());
        assertNull(partial.getStatus());
    }

    /**
     * The DAO's recursive select returns the newest version per external id and skips deleted
     * items: the generated SQL runs on H2 and ids order by age.
     */
    @Test
    void splicedRecursiveSelectFindsNewestLiveVersions() {
        // Two versions of e1 and a deleted e2, all in folder f1 and point p2; the ids are
        // generated in this order, so newer has the greatest e1 id.
        MessageRow old = message("e1", Status.ACTIVE);
        MessageRow newer = message("e1", Status.MODIFY);
        MessageRow deleted = message("e2", Status.DELETE);
        insert(old);
        insert(newer);
        insert(deleted);

        MessageRow filter = new MessageRow();
        // A list in column 20 (PointId) renders IN (:PointId), and a Condition in column 22
        // (Status) renders <> :Status.
        filter.setColumnValue(20, List.of("p1", "p2"));
        filter.setFolderId("f1");
        filter.setColumnValue(22, Condition.create(Status.DELETE));
        // Parameters are mapped before column 0 gets its empty list; that list only makes the main
        // select render MessageId IN (:MessageId), a token that is replaced by the subquery text
        // rather than bound.
        var params = RowUtils.mapSqlParameters(filter);
        filter.setColumnValue(0, Collections.emptyList());
        // Filters on PointId and FolderId, the columns among 20 and 3 that hold a value, groups by
        // column 1 (the external id) and keeps MAX of column 0, giving the newest id per external
        // id; no order columns means no ORDER BY.
        String sub = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumnsHavingValue(filter, 20, 3))
                .setGroupColumns(RowUtils.buildColumns(filter, 1))
                .setMaxColumns(RowUtils.buildColumns(filter, 0))
                .setOrderColumns(RowUtils.buildColumns(filter)));
        // Drops the trailing semicolon so the subquery can sit inside IN ( ).
        sub = sub.substring(0, sub.length() - 1);
        // Ids from the subquery, status not DELETE, newest Created first, at most ten rows.
        String main = RowUtils.createSelect(filter, DaoCriteria.newBuilder().setOffset(0).setLimit(10)
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 22))
                .setOrderColumns(RowUtils.buildColumns(MessageRow.class, 4))
                .setOrder(Ordering.DESC));

        // For e1 the subquery yields newer's id; e2's only version is the deleted one, which the
        // status condition removes, so one row remains.
        assertEquals(List.of(newer), jdbc.query(main.replace(":MessageId", sub), params,
                RowUtils.createMapper(MessageRow.me())));
    }

    private void insert(MessageRow row) {
        // VALUES are matched to columns by position, in COLUMN_NAMES order, so this works only
        // while COLUMN_INDEXES lists the columns in that same order.
        String values = Arrays.stream(MessageRow.COLUMN_NAMES).map(name -> ":" + name).collect(Collectors.joining(", "));
        jdbc.update("INSERT INTO \"OutlookMessages\" VALUES (" + values + ")", RowUtils.mapSqlParameters(row));
    }

    private static MessageRow message(String externalId, Status status) {
        MessageRow row = new MessageRow();
        row.generateId(null);
        row.setExternalId(externalId);
        row.setChangeKey("ck");
        row.setFolderId("f1");
        // A fixed instant with 123 milliseconds, so equality after the round trip shows the
        // fraction survives.
        Timestamp time = new Timestamp(1_700_000_000_123L);
        row.setCreated(time);
        row.setModified(time);
        row.setReceived(time);
        row.setSent(time);
        row.setHasAttachment(true);
        row.setFlagged(false);
        row.setSubject("subject");
        row.setImmutableId("imm");
        row.setImportance(Importance.HIGH);
        row.setRead(true);
        row.setDraft(false);
        row.setReadReceiptRequested(false);
        row.setDeliveryReceiptRequested(true);
        row.setInferenceClassification(InferenceClassification.OTHER);
        row.setSize(12345L);
        row.setFileId("file");
        // Point p2 lies in the p1/p2 list the recursive test filters on.
        row.setPointId("p2");
        row.setChecksum("sum");
        row.setStatus(status);
        return row;
    }
}
