/*
 * Pins the exact SQL text that createSelect emits for the criteria shapes the DAOs build, with no
 * database involved. The filter values pick the operator: a plain value renders =, a list IN,
 * Row.NULL_VALUE IS NULL, and a Condition <> or NOT IN. The criteria choose the select list (MAX,
 * COUNT, out columns or every column), GROUP BY, ORDER BY with its direction, and OFFSET/FETCH
 * paging. Each statement asserted here ends in a semicolon, which the DAOs strip before nesting
 * one select in another.
 */
package com.company.product.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.row.Row;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The SQL text of createSelect in the forms the DAOs build and post-process (strip the last
 * character, splice a subquery in place of ":IdColumn").
 */
class RowUtilsSelectTest {

    /**
     * Every MessageRow column, quoted, in COLUMN_NAMES order: the select list when no MAX, COUNT
     * or out columns are given.
     */
    private static final String ALL_MESSAGE_COLUMNS = Arrays.stream(MessageRow.COLUMN_NAMES)
            .map(name -> '"' + name + '"').collect(Collectors.joining(", "));

    /**
     * MessageDaoImpl.getRecursive and getRecursiveCount: main select over the ids of a
     * MAX/GROUP BY subquery, spliced in place of ":MessageId".
     */
    @Test
    void recursiveSelectAndCountSpliceIntoOneStatement() {
        MessageRow filter = new MessageRow();
        filter.setColumnValue(20, List.of("p1", "p2"));
        filter.setFolderId("f1");
        filter.setColumnValue(22, Condition.create(Status.DELETE));
        // The empty list makes MessageId render IN (:MessageId) in the main and count selects, the
        // token the subquery text later replaces.
        filter.setColumnValue(0, Collections.emptyList());

        String sub = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumnsHavingValue(filter, 20, 3))
                .setGroupColumns(RowUtils.buildColumns(filter, 1))
                .setMaxColumns(RowUtils.buildColumns(filter, 0))
                .setOrderColumns(RowUtils.buildColumns(filter)));
        // Only FolderId and PointId filter, since buildColumnsHavingValue picks from 20 and 3, so
        // Status and MessageId stay out; the columns appear in index order, not in the order
        // passed.
        assertEquals("SELECT MAX(\"MessageId\") FROM \"OutlookMessages\" WHERE \"FolderId\" = :FolderId"
                + " AND \"PointId\" IN (:PointId) GROUP BY \"ExternalMessageId\";", sub);
        // Without its semicolon, so it fits inside IN ( ).
        sub = sub.substring(0, sub.length() - 1);

        String main = RowUtils.createSelect(filter, DaoCriteria.newBuilder().setOffset(100).setLimit(50)
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 22))
                .setOrderColumns(RowUtils.buildColumns(MessageRow.class, 4))
                .setOrder(Ordering.DESC));
        // Offset 100 and limit 50 render as OFFSET 100 ROWS FETCH NEXT 50 ROWS ONLY; order column
        // 4 is Created, and Ordering.DESC turns into DESC.
        assertEquals("SELECT " + ALL_MESSAGE_COLUMNS + " FROM \"OutlookMessages\" WHERE \"MessageId\" IN ("
                + sub + ") AND \"Status\" <> :Status ORDER BY \"Created\" DESC OFFSET 100 ROWS FETCH NEXT 50 ROWS ONLY;",
                main.replace(":MessageId", sub));

        // The count form reuses the main filter with COUNT of the id; with empty order columns and
        // no paging it has no ORDER BY, OFFSET or FETCH.
        String count = RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(MessageRow.class))
                .setCountColumns(RowUtils.buildColumns(MessageRow.class, 0))
                .setFilterColumns(RowUtils.buildColumns(filter, 0, 22)));
        assertEquals("SELECT COUNT(\"MessageId\") FROM \"OutlookMessages\" WHERE \"MessageId\" IN (:MessageId)"
                + " AND \"Status\" <> :Status;", count);
    }

    /**
     * Root-folder lookups (BackupHandler, CommonBackupHandler): NULL_VALUE, lists and an
     * excluded list.
     */
    @Test
    void filterValuesRenderAsNullInAndNotIn() {
        FolderRow filter = new FolderRow();
        // NULL_VALUE in 6 (ParentFolderId) renders IS NULL with no parameter, the list in 7
        // (PointId) renders IN, and the Condition over a list in 4 (Type) renders NOT IN.
        filter.setColumnValue(6, Row.NULL_VALUE);
        filter.setColumnValue(7, List.of("p1"));
        filter.setColumnValue(4, Condition.create(List.of('G')));

        // Passed as 7, 6, 4, the filter columns appear in the WHERE clause as 4, 6, 7.
        assertEquals("SELECT MAX(\"FolderId\") FROM \"OutlookFolders\" WHERE \"Type\" NOT IN (:Type)"
                + " AND \"ParentFolderId\" IS NULL AND \"PointId\" IN (:PointId) GROUP BY \"ExternalFolderId\";",
                RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                        .setMaxColumns(RowUtils.buildColumns(FolderRow.class, 0))
                        .setFilterColumns(RowUtils.buildColumns(FolderRow.class, 7, 6, 4))
                        .setGroupColumns(RowUtils.buildColumns(FolderRow.class, 3))
                        .setOrderColumns(RowUtils.buildColumns(FolderRow.class))
                        .build()));
    }

    /**
     * Without a filter mask the columns holding a value filter; without order columns the
     * primary key orders; the int overload keeps its order; out columns narrow the list.
     */
    @Test
    void defaultsOrderOverloadAndOutColumns() {
        MessageRow message = new MessageRow();
        message.setExternalId("e1");
        message.setFolderId("f1");
        // No filter mask, so the two columns holding values filter; the order columns are set
        // empty, so there is no ORDER BY.
        assertEquals("SELECT MAX(\"MessageId\") FROM \"OutlookMessages\" WHERE \"ExternalMessageId\" = :ExternalMessageId"
                + " AND \"FolderId\" = :FolderId;", RowUtils.createSelect(message, DaoCriteria.newBuilder()
                .setMaxColumns(RowUtils.buildColumns(MessageRow.class, 0))
                .setOrderColumns(RowUtils.buildColumns(MessageRow.class)).build()));
        // No order columns at all: the primary key orders, ascending; a limit without an offset
        // renders only FETCH NEXT.
        assertEquals("SELECT \"MessageId\", \"ExternalMessageId\", \"PointId\" FROM \"OutlookMessages\""
                + " WHERE \"ExternalMessageId\" = :ExternalMessageId AND \"FolderId\" = :FolderId"
                + " ORDER BY \"MessageId\" ASC FETCH NEXT 10 ROWS ONLY;",
                RowUtils.createSelect(message, DaoCriteria.newBuilder().setLimit(10)
                        .setOutColumns(RowUtils.buildColumns(MessageRow.class, 0, 20, 1))));

        ContactRow contact = new ContactRow();
        // Index 15 of ContactRow is its Status column.
        contact.setColumnValue(15, Status.ACTIVE);
        // Order columns 3 then 0 come out as DisplayName then ContactId, the order they were
        // passed in.
        assertEquals("SELECT \"ContactId\" FROM \"OutlookContacts\" WHERE \"Status\" = :Status"
                + " ORDER BY \"DisplayName\" ASC, \"ContactId\" ASC;",
                RowUtils.createSelect(contact, DaoCriteria.newBuilder()
                        .setOutColumns(RowUtils.buildColumns(ContactRow.class, 0))
                        .setOrderColumns(3, 0)
                        .setOrder(Ordering.ASC)));
    }
}
