/*
 * Fetches one message's full content from Microsoft Graph for a mailbox being backed up and wraps
 * it for storage. The download step builds the request path and retries failed requests with
 * ten-second pauses. It times the download and the conversion separately and returns null when the
 * message can't be loaded. On success the result holds the mailbox ID, the enumerated message, the
 * wrapped full message and an empty list.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.dao.model.PointRow;
import com.company.core.data.MeasureType;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.GraphMailboxThrottle;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.util.DownloadedMessageData;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import java.util.Collections;
import java.util.Objects;

public class MGMessageDownloader extends AbstractHandler<DownloadedMessageData, OutlookSessionFactory<?, ?>> {

    private final String targetMailboxId;

    private final PointRow pointRow;

    private final FolderRow parentFolderRow;

    private final Message rawMessage;

    public MGMessageDownloader(final String targetMailboxId, final PointRow pointRow, final FolderRow parentFolderRow, final Message rawMessage) {
        this.targetMailboxId = targetMailboxId;
        this.pointRow = pointRow;
        this.parentFolderRow = parentFolderRow;
        this.rawMessage = rawMessage;
    }

    @Override
    public DownloadedMessageData doHandle() {
        return downloadMessageWithMsGraphAPI();
    }

    private boolean isHoldFolder() {
        FolderType type = parentFolderRow.getType();
        return FolderType.LITIGATION_HOLD.equals(type) ||
                FolderType.IN_PLACE_HOLD.equals(type);
    }
    /**
     * True only when the message reports a parent folder ID and that ID differs from the folder
     * row it was enumerated under.
     */
    private boolean movedSinceEnumeration() {
        String currentParentFolderId = rawMessage.getParentFolderId();
        return StringUtils.notEmpty(currentParentFolderId) && !Objects.equals(currentParentFolderId, parentFolderRow.getExternalId());
    }

    private DownloadedMessageData downloadMessageWithMsGraphAPI() {
        getSessionFactory().info("Try to download data with MS Graph API for message ID: {}", rawMessage.getId());
        // Messages in hold folders are read through their folder-scoped messages path; all others
        // are read straight from the mailbox's messages collection.
        String messagePath = isHoldFolder() ?
                String.join("/", "users", targetMailboxId,"mailFolders", parentFolderRow.getExternalId(), "messages", rawMessage.getId()) :
                String.join("/", "users", targetMailboxId, "messages", rawMessage.getId());
        Message fullMessage = null;
        int attempts = 0;
        long downloadStart = DatetimeUtils.nowMillis();
        do {
            try {
                fullMessage = getSessionFactory().getGateFactory().getMessageGate().get(
                        Office365Util.createCriteriaV1(messagePath)
                                .setSuppressNotFoundWarning(
                                        // Suppress not-found warnings for hold folders
                                        isHoldFolder() ||
                                                // If generated draft moved to SentItems or another folder
                                                (Boolean.TRUE.equals(rawMessage.getDraft()) && movedSinceEnumeration())
                                )
                                .setMailboxKey(GraphMailboxThrottle.keyFor(getSessionFactory(), targetMailboxId))
                );
                // Any returned value ends the loop, including null, which is handled after the
                // loop.
                break;
            } catch (Throwable th) {
                getSessionFactory().warn("Failed to load item", th);
                String path = OutlookUtil.getFullFolderPath(getSessionFactory(), parentFolderRow);
                String messageInfo = StringUtils.getDetails(rawMessage.getSubject(), rawMessage.getId());
                String details = String.join("/", path, messageInfo);
                // Retries while the count before incrementing is at most 20: counts 0 to 20 give
                // 21 ten-second sleeps, about 210 seconds, and the 22nd failure gives up. It stops
                // at once when OutlookUtil reports the retry budget as reached for this error.
                boolean retryBudgetReached = OutlookUtil.isRetryReached(th, getSessionFactory(), details);
                if (!retryBudgetReached && attempts++ <= 20) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                } else {
                    // The error327 warning and the retry-reached log are added only when the local
                    // attempt count ran out, not when OutlookUtil had already reported the budget
                    // reached.
                    if (!retryBudgetReached) {
                        getSessionFactory().addWarning(NotificationService.ID.error327, details);
                        getSessionFactory().warn("retry reached {}", details);
                    }
                    // Retry limitation was reached
                    getSessionFactory().info("Message not found or corrupted (case 1), message ID: {}", rawMessage.getId());
                    // Download time is recorded on this give-up path as well, so each download is
                    // measured once whether it succeeds or not.
                    getSessionFactory().measure(MeasureType.MG_MESSAGE_DOWNLOAD_DRAFT).calcInteractionTime(downloadStart);
                    return null;
                }
            }
        } while (true);

        getSessionFactory().measure(MeasureType.MG_MESSAGE_DOWNLOAD_DRAFT).calcInteractionTime(downloadStart);
        if (fullMessage == null) {
            getSessionFactory().info("Message not found or corrupted (case 2), message ID: {}", rawMessage.getId());
            return null;
        }

        long convertStart = DatetimeUtils.nowMillis();
        // Conversion has its own measure, kept apart from the download time recorded above.
        MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory(), pointRow, parentFolderRow.getId(), false, fullMessage, false);
        getSessionFactory().measure(MeasureType.MG_MESSAGE_CONVERT).calcInteractionTime(convertStart);
        return new DownloadedMessageData(targetMailboxId, rawMessage, messageWrapper, Collections.emptyList());
    }
}
