/*
 * Read-only view of an attachment row's fields, letting code work with any row type that
 * implements it.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.Row;

public interface AbstractAttachmentRow extends Row {

    String getId();

    String getExternalId();

    Long getSize();

    String getType();

    String getName();

    String getContentId();

    boolean isInline();
}
