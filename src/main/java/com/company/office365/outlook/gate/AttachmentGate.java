/*
 * Adds two attachment operations to the generic gate: requesting an upload session from criteria,
 * and uploading byte content with a position, file size and content range.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;

public interface AttachmentGate extends Office365Gate<Attachment> {

    String ATTACHMENTS_PATH = "attachments";

    String ATTACHMENTS_UPLOAD_SESSION_PATH = "createUploadSession";

    UploadSessionResponse largeUpload(GateCriteria uploadCriteria);

    long uploadContent(String uploadUrl, long position, byte[] buffer, long fileSize, String contentRange);
}
