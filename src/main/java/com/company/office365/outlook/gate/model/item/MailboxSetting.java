package com.company.office365.outlook.gate.model.item;

/**
 * Mailbox settings reduced to the user purpose value.
 */
public class MailboxSetting extends BaseResponse {

    private static final long serialVersionUID = 7997045150136465433L;

    /**
     * The JSON key is "userPurposeV2", taken from the field name as is.
     */
    private UserPurposeType userPurposeV2;

    public UserPurposeType getUserPurposeV2() {
        return userPurposeV2;
    }

    public void setUserPurposeV2(UserPurposeType userPurposeV2) {
        this.userPurposeV2 = userPurposeV2;
    }
}
