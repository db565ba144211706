/*
 * User gate type with path segments for users, owners, members, accepted and rejected senders, and
 * mailbox settings, and no extra methods.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.User;

public interface UserGate extends Office365Gate<User> {

    String USERS_PATH = "users";

    String OWNERS_PATH = "owners";

    String MEMBERS_PATH = "members";

    String ACCEPTED_SENDERS_PATH = "acceptedSenders";

    String REJECTED_SENDERS_PATH = "rejectedSenders";

    String MAILBOX_SETTINGS_PATH = "mailboxSettings";
}
