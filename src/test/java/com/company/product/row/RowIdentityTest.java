/*
 * Checks the identity rules of repository rows without a database. Generated ids must grow in
 * string order and carry a fixed suffix. Vids must join a table name and an id with a colon, split
 * back apart, and pass validVid only for their own row class. RowUtils.checksum must change with
 * column order, with the column a value sits in, and between an empty and an unset value.
 */
package com.company.product.row;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;

import org.junit.jupiter.api.Test;

/**
 * Ids, vids and checksums: stored in repositories and shown to the UI, so their rules must hold.
 */
class RowIdentityTest {

    /**
     * MAX(id) picks the newest version, so every new id must sort after all earlier ones.
     */
    @Test
    void generatedIdsIncreaseAsStringsAndHoldNoSlash() {
        String previous = "";
        // Two thousand ids in quick succession; each must compare greater than the one before.
        for (int i = 0; i < 2000; i++) {
            MessageRow row = new MessageRow();
            row.generateId(null);
            String id = row.getId();
            assertTrue(id.compareTo(previous) > 0, id + " after " + previous);
            // No slash or colon, because a vid puts a colon between table and id and an object
            // path joins vids with a slash, as in the recovery test's export.
            assertTrue(id.endsWith(MessageRow.ID_SUFFIX) && !id.contains("/") && !id.contains(":"), id);
            previous = id;
        }
    }

    @Test
    void vidSplitsIntoTableAndIdAndIsNullSafe() {
        FolderRow folder = new FolderRow();
        // A row with no id, and one whose id column holds Row.NULL_VALUE, both give a null vid.
        assertNull(folder.toVid());
        folder.setColumnValue(0, Row.NULL_VALUE);
        assertNull(folder.toVid());
        folder.generateId(null);

        String vid = folder.toVid();
        assertEquals("OutlookFolders:" + folder.getId(), vid);
        assertTrue(RowUtils.isVid(vid));
        assertEquals("OutlookFolders", RowUtils.getVidPrefix(vid));
        assertEquals(folder.getId(), RowUtils.getVidId(vid));

        assertFalse(RowUtils.isVid(null));
        assertNull(RowUtils.getVidPrefix(null));
        assertNull(RowUtils.getVidId(null));
        // A value without a table prefix is not a vid: it has no prefix, and its id part is the
        // whole value.
        assertFalse(RowUtils.isVid("fake_root_folder_id"));
        assertNull(RowUtils.getVidPrefix("fake_root_folder_id"));
        assertEquals("fake_root_folder_id", RowUtils.getVidId("fake_root_folder_id"));

        assertDoesNotThrow(() -> RowUtils.validVid(FolderRow.class, vid));
        // validVid checks the prefix against the row class: a folder vid fails for messages, and a
        // bare id fails for folders.
        assertThrows(CommonException.class, () -> RowUtils.validVid(MessageRow.class, vid));
        assertThrows(CommonException.class, () -> RowUtils.validVid(FolderRow.class, "fake_root_folder_id"));
    }

    @Test
    void checksumDependsOnOrderOfIndexesAndValues() {
        // The checks below take indexes 1 and 2 to be the columns these two setters fill.
        MessageRow a = new MessageRow();
        a.setExternalId("x");
        a.setChangeKey("y");
        MessageRow same = new MessageRow();
        same.setExternalId("x");
        same.setChangeKey("y");
        assertEquals(RowUtils.checksum(a, 1, 2), RowUtils.checksum(same, 1, 2));
        // Swapping the index order changes the sum, even for the same row.
        assertNotEquals(RowUtils.checksum(a, 1, 2), RowUtils.checksum(a, 2, 1));

        MessageRow valueThenNull = new MessageRow();
        valueThenNull.setExternalId("x");
        MessageRow nullThenValue = new MessageRow();
        nullThenValue.setChangeKey("x");
        // The same value in a different column must not collide, so an unset column still counts
        // in the sum.
        assertNotEquals(RowUtils.checksum(valueThenNull, 1, 2), RowUtils.checksum(nullThenValue, 1, 2));

        MessageRow empty = new MessageRow();
        empty.setExternalId("");
        // An empty string and an unset column must give different sums.
        assertNotEquals(RowUtils.checksum(empty, 1), RowUtils.checksum(new MessageRow(), 1));
    }
}
