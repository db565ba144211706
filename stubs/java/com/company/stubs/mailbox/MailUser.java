// Stand-in for Microsoft Entra ID and Exchange Online: one user with licences and mailbox.
package com.company.stubs.mailbox;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A directory user: the Graph user object, its licence details, its mailbox settings and its
 * mailbox (null for a user without one).
 */
public final class MailUser {

    private final ObjectNode profile;
    private final ArrayNode licenseDetails;
    private final ObjectNode mailboxSettings;
    private final Mailbox mailbox;

    MailUser(ObjectNode profile, ArrayNode licenseDetails, ObjectNode mailboxSettings, Mailbox mailbox) {
        this.profile = profile;
        this.licenseDetails = licenseDetails;
        this.mailboxSettings = mailboxSettings;
        this.mailbox = mailbox;
    }

    public String getId() {
        return profile.path("id").asText();
    }

    public String getUserPrincipalName() {
        return profile.path("userPrincipalName").asText();
    }

    public String getDisplayName() {
        return profile.path("displayName").asText();
    }

    /** SMTP address; the principal name when the user object has no mail. */
    public String getMail() {
        // Graph gives a null mail when the user object has none; this stub returns the principal
        // name instead.
        return profile.path("mail").asText(getUserPrincipalName());
    }

    /** The Graph user object (id, displayName, userPrincipalName, assignedLicenses...). */
    public ObjectNode getProfile() {
        return profile;
    }

    /** Graph licenseDetails objects (skuPartNumber, servicePlans...). */
    public ArrayNode getLicenseDetails() {
        return licenseDetails;
    }

    /** Graph mailboxSettings object (userPurpose, userPurposeV2, timeZone...). */
    public ObjectNode getMailboxSettings() {
        return mailboxSettings;
    }

    /** The mailbox, or null when the user has none. */
    public Mailbox getMailbox() {
        return mailbox;
    }
}
