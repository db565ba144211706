package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.FolderRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * DAO for folder rows; reads are scoped to a point, and the root folder is the one whose parent
 * identifier is null.
 */
public interface FolderDao extends OutlookDao<FolderRow> {

    /**
     * Return row from table <b>ms_folder</b> by its id.
     *
     * @param folderId folder identifier
     * @return found row
     */
    default FolderRow get(String folderId) {
        // A row carrying only the id serves as the lookup key for the inherited get.
        final FolderRow folderRow = new FolderRow();
        folderRow.setId(folderId);
        return get(folderRow);
    }

    /**
     * Return count of rows from table <b>ms_folder</b> which related to point element.
     *
     * @param folderRow row {@link FolderRow folder row} to look up related rows
     * @return count of rows
     * @see #getRecursiveCount(FolderRow)
     */
    long getRecursiveCount(FolderRow folderRow);

    /**
     * Return list of rows from table <b>ms_folder</b> which related to point element.
     *
     * @param folderRow row {@link FolderRow folder row} to look up related rows
     * @param criteria  {@link DaoCriteria.Builder builder} for pagination and max result parameters
     * @return list of rows
     * @see #getRecursiveAll(FolderRow, DaoCriteria.Builder)
     */
    List<FolderRow> getRecursiveAll(FolderRow folderRow, DaoCriteria.Builder criteria);

    /**
     * Return list of rows from table <b>ms_folder</b> which related to point element
     * and folder element by parent-id.
     *
     * @param folderRow row {@link FolderRow folder row} to look up related rows by parent-id
     * @param criteria  {@link DaoCriteria.Builder builder} for pagination and max result parameters
     * @return list of rows
     * @see #getRecursiveByParent(FolderRow, DaoCriteria.Builder)
     */
    List<FolderRow> getRecursiveByParent(FolderRow folderRow, DaoCriteria.Builder criteria);

    /**
     * Return root row from table <b>ms_folder</b> by folder-id which is
     * related to folder element by point-id and parent identifier is <code>null</code>.
     *
     * @param pointId point identifier
     * @return found row
     * @see #getRootFolder(String)
     */
    FolderRow getRootFolder(String pointId);
}
