/*
 * Holds one DetailedInfo entry for each data category of an Outlook, OneNote, hold or
 * public-folder backup session, and reports these entries in two ways. getStepInfos merges the
 * entries that share a logical step into four step-level entries, while fillBackupDetails writes
 * every entry under its own key into the backup details map. getCorrectedLastPointRow checks the
 * previous point before an incremental run and throws if its API mode differs from the current
 * session's. The entries are created once with the factory and exposed by reference, so whatever a
 * caller records on them is what both reports read later.
 */
package com.company.office365.outlook.data;

import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.company.controller.remote.protocol.PrimaryProtocol;
import com.company.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The type parameters narrow the base factory's DAO and gate types to their Outlook factory
 * subtypes.
 */
public class OutlookSessionFactory<D extends OutlookDaoFactory, G extends OutlookGateFactory> extends SessionFactory<D, G> {

    /**
     * Users form a step of their own and are the one entry that getStepInfos does not merge with
     * anything.
     */
    private final DetailedInfo detailedUsers = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_USER_DATA);

    /**
     * Each mailbox-style category has three entries: folder, item and attachment. They are tagged
     * with the folder-structure, content and attachment steps, and getStepInfos merges entries
     * across categories by that grouping.
     */
    private final DetailedInfo detailedMailFolders = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedMessages = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedMessageAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_ATTACHMENT);

    private final DetailedInfo detailedContactFolders = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedContacts = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedContactAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_ATTACHMENT);

    private final DetailedInfo detailedCalendarFolders = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedCalendars = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedCalendarAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_ATTACHMENT);

    /**
     * All four OneNote entries carry the OneNote step tag. Even so, getStepInfos reports
     * notebooks, sections and pages under content and resources under attachments, so this tag
     * does not decide where they are reported.
     */
    private final DetailedInfo detailedNotebooks = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.BACKUP_ONE_NOTES);
    private final DetailedInfo detailedSections = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.BACKUP_ONE_NOTES);
    private final DetailedInfo detailedPages = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.BACKUP_ONE_NOTES);
    private final DetailedInfo detailedResources = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.BACKUP_ONE_NOTES);

    private final DetailedInfo detailedLitigationHoldFolders = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedLitigationHoldItems = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedLitigationHoldAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_ATTACHMENT);

    private final DetailedInfo detailedPublicFolderFolders = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedPublicFolderItems = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedPublicFolderAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_ATTACHMENT);

    private final DetailedInfo detailedInPlaceFolders = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedInPlaceItems = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedInPlaceAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_ATTACHMENT);

    private final DetailedInfo detailedInPlaceHoldFolders = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedInPlaceHoldItems = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedInPlaceHoldAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_ATTACHMENT);


    /**
     * Adds no setup of its own: the request and shared resources go straight to the base factory,
     * and the field initializers above have already created every entry.
     */
    public OutlookSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        super(request, resources);
    }

    /**
     * These getters return the live field instances. Anything recorded through them therefore
     * shows up in both getStepInfos and fillBackupDetails.
     */
    public DetailedInfo getDetailedUsers() {
        return detailedUsers;
    }

    public DetailedInfo getDetailedMailFolders() {
        return detailedMailFolders;
    }

    public DetailedInfo getDetailedMessages() {
        return detailedMessages;
    }

    public DetailedInfo getDetailedMessageAttachments() {
        return detailedMessageAttachments;
    }

    public DetailedInfo getDetailedContactFolders() {
        return detailedContactFolders;
    }

    public DetailedInfo getDetailedContacts() {
        return detailedContacts;
    }

    public DetailedInfo getDetailedContactAttachments() {
        return detailedContactAttachments;
    }

    public DetailedInfo getDetailedCalendarFolders() {
        return detailedCalendarFolders;
    }

    public DetailedInfo getDetailedCalendars() {
        return detailedCalendars;
    }

    public DetailedInfo getDetailedCalendarAttachments() {
        return detailedCalendarAttachments;
    }

    public DetailedInfo getDetailedNotebooks() {
        return detailedNotebooks;
    }

    public DetailedInfo getDetailedSections() {
        return detailedSections;
    }

    public DetailedInfo getDetailedPages() {
        return detailedPages;
    }

    public DetailedInfo getDetailedResources() {
        return detailedResources;
    }

    public DetailedInfo getDetailedLitigationHoldFolders() {
        return detailedLitigationHoldFolders;
    }

    public DetailedInfo getDetailedLitigationHoldItems() {
        return detailedLitigationHoldItems;
    }

    public DetailedInfo getDetailedLitigationHoldAttachments() {
        return detailedLitigationHoldAttachments;
    }

    public DetailedInfo getDetailedPublicFolderFolders() {
        return detailedPublicFolderFolders;
    }

    public DetailedInfo getDetailedPublicFolderItems() {
        return detailedPublicFolderItems;
    }

    public DetailedInfo getDetailedPublicFolderAttachments() {
        return detailedPublicFolderAttachments;
    }

    public DetailedInfo getDetailedInPlaceFolders() {
        return detailedInPlaceFolders;
    }

    public DetailedInfo getDetailedInPlaceItems() {
        return detailedInPlaceItems;
    }

    public DetailedInfo getDetailedInPlaceAttachments() {
        return detailedInPlaceAttachments;
    }

    public DetailedInfo getDetailedInPlaceHoldFolders() {
        return detailedInPlaceHoldFolders;
    }

    public DetailedInfo getDetailedInPlaceHoldItems() {
        return detailedInPlaceHoldItems;
    }

    public DetailedInfo getDetailedInPlaceHoldAttachments() {
        return detailedInPlaceHoldAttachments;
    }


    /**
     * A null point passes straight through, so the API-mode check runs only when a previous point
     * exists.
     */
    public PointRow getCorrectedLastPointRow(PointRow lastPointRow) {
        if (lastPointRow == null) {
            return lastPointRow;
        }
        // A mode change is not repaired here. The method throws with the
        // FULL_ACTIVE_BACKUP_REQUIRED code, which stops the run from continuing from a point
        // recorded under the other mode.
        if (OutlookUtil.apiModeChanged(this, lastPointRow)) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.FULL_ACTIVE_BACKUP_REQUIRED.getCode())
                    .setMessage("Microsoft 365 API mode changed. Full Active backup is required.")
                    .build();
        }
        // Despite the method's name, the row comes back exactly as it was passed in; the method
        // only validates it.
        return lastPointRow;
    }

    /**
     * Returns four entries in a fixed order: users, then merged folder structure, merged content
     * and merged attachments. Arrays.asList gives a fixed-size list, so callers cannot add or
     * remove entries.
     */
    protected List<DetailedInfo> getStepInfos() {
        // The folder merge takes seven entries. The content merge takes ten, three of them OneNote
        // entries. The attachment merge takes eight, including OneNote resources.
        return Arrays.asList(
                detailedUsers,
                SessionUtil.mergeInfos(
                        JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE,
                        detailedMailFolders, detailedContactFolders, detailedCalendarFolders,
                        detailedInPlaceFolders, detailedInPlaceHoldFolders, detailedLitigationHoldFolders, detailedPublicFolderFolders),
                SessionUtil.mergeInfos(
                        JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_PROCESS_CONTENT,
                        detailedMessages, detailedContacts, detailedCalendars,
                        detailedNotebooks, detailedSections, detailedPages,
                        detailedInPlaceItems, detailedInPlaceHoldItems, detailedLitigationHoldItems, detailedPublicFolderItems),
                SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_ATTACHMENT,
                        detailedMessageAttachments, detailedContactAttachments, detailedCalendarAttachments,
                        detailedInPlaceAttachments, detailedInPlaceHoldAttachments, detailedLitigationHoldAttachments, detailedPublicFolderAttachments,
                        detailedResources)
        );
    }

    /**
     * Adds a cbt flag for some product types, then one count key per category entry.
     */
    @Override
    protected void fillBackupDetails(Map<String, Object> backupDetails) {
        // The base entries are written first, and the Outlook-specific keys follow.
        super.fillBackupDetails(backupDetails);
        // Only O365_TEAMS, USER_MAILBOX and OTHER_MAILBOX get the cbt key. Any other product type
        // falls through the switch, which has no default, so the map gets no cbt entry at all
        // rather than false.
        switch (RepositoryUtil.getProductType(this)) {
            case O365_TEAMS:
            case USER_MAILBOX:
            case OTHER_MAILBOX:
                // ProtobufUtil decides the flag from this session at the moment the details are
                // filled.
                backupDetails.put("cbt", ProtobufUtil.isCbtEnabled(this));
                break;
        }
        // Each entry goes through the three-argument overload under a fixed key. Keys are grouped
        // by category as folder, item and attachment, the same triples that getStepInfos merges,
        // but here every category stays separate.
        fillBackupDetails(backupDetails, "cnt_usr", detailedUsers);

        fillBackupDetails(backupDetails, "cnt_msg_fldr", detailedMailFolders);
        fillBackupDetails(backupDetails, "cnt_msg", detailedMessages);
        fillBackupDetails(backupDetails, "cnt_msg_att", detailedMessageAttachments);

        fillBackupDetails(backupDetails, "cnt_cal_fldr", detailedCalendarFolders);
        fillBackupDetails(backupDetails, "cnt_cal", detailedCalendars);
        fillBackupDetails(backupDetails, "cnt_cal_att", detailedCalendarAttachments);

        fillBackupDetails(backupDetails, "cnt_cont_fldr", detailedContactFolders);
        fillBackupDetails(backupDetails, "cnt_cont", detailedContacts);
        fillBackupDetails(backupDetails, "cnt_cont_att", detailedContactAttachments);

        fillBackupDetails(backupDetails, "cnt_ip_fldr", detailedInPlaceFolders);
        fillBackupDetails(backupDetails, "cnt_ip_item", detailedInPlaceItems);
        fillBackupDetails(backupDetails, "cnt_ip_att", detailedInPlaceAttachments);

        fillBackupDetails(backupDetails, "cnt_iph_fldr", detailedInPlaceHoldFolders);
        fillBackupDetails(backupDetails, "cnt_iph_item", detailedInPlaceHoldItems);
        fillBackupDetails(backupDetails, "cnt_iph_att", detailedInPlaceHoldAttachments);

        fillBackupDetails(backupDetails, "cnt_lh_fldr", detailedLitigationHoldFolders);
        fillBackupDetails(backupDetails, "cnt_lh_item", detailedLitigationHoldItems);
        fillBackupDetails(backupDetails, "cnt_lh_att", detailedLitigationHoldAttachments);

        fillBackupDetails(backupDetails, "cnt_pf_fldr", detailedPublicFolderFolders);
        fillBackupDetails(backupDetails, "cnt_pf_item", detailedPublicFolderItems);
        fillBackupDetails(backupDetails, "cnt_pf_att", detailedPublicFolderAttachments);

        // OneNote entries are reported one key each. This includes resources, which getStepInfos
        // counts under attachments.
        fillBackupDetails(backupDetails, "cnt_on_n", detailedNotebooks);
        fillBackupDetails(backupDetails, "cnt_on_s", detailedSections);
        fillBackupDetails(backupDetails, "cnt_on_p", detailedPages);
        fillBackupDetails(backupDetails, "cnt_on_r", detailedResources);
    }
}
