/*
 * Maps any OneNote item Graph returns into one mutable bean: the same fields serve notebooks,
 * sections and pages, and each kind leaves the keys it lacks at null. Parents nest as further
 * OneNote objects, so Jackson reads the notebook and section of a page with this same class. Two
 * JSON keys differ from the Java names, isShared and isDefault, and both are tied through
 * annotations.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.Map;

/**
 * One class for a OneNote notebook, section or page; each fills the keys it has (a page has a
 * title instead of a displayName). Timestamps are read from any ISO-8601 form and written as
 * ISO-8601 in UTC.
 */
public class OneNote extends BaseResponse {

    /**
     * Fixed Java serialization id; keep it unless a field change breaks copies stored earlier.
     */
    private static final long serialVersionUID = -5328713606154082306L;

    private String displayName;

    /**
     * A page sets title and leaves displayName null, so code that needs an item's name must try
     * both.
     */
    private String title;

    /**
     * Uses the same UTC string form as Message; a Timestamp keeps fractional seconds.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp createdDateTime;

    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp lastModifiedDateTime;

    /**
     * Graph identity sets, keyed "user", "application" or "device"; each identity has an id and
     * a displayName.
     */
    private Map<String, User> createdBy;

    /**
     * Same identity-map shape as createdBy.
     */
    private Map<String, User> lastModifiedBy;

    /**
     * A parent holds only the keys Graph nests inside it, so its own parents and URLs may be null;
     * walk the chain with null checks.
     */
    private OneNote parentNotebook;

    private OneNote parentSection;

    /**
     * Each kind fills only the child URLs it has, so check these three for null before use.
     */
    private String pagesUrl;

    private String sectionsUrl;

    private String sectionGroupsUrl;

    private String self;

    /**
     * A plain string, so any role value Graph sends is kept without being mapped to a fixed set.
     */
    private String userRole;

    private Boolean defaultItem;

    /**
     * Annotating the field renames the whole property, so getShared and setShared also use
     * "isShared".
     */
    @JsonProperty("isShared")
    private Boolean shared;

    /**
     * A single Link object, not a list, even though the key is plural.
     */
    private Link links;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(Timestamp createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public Timestamp getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(Timestamp lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public Map<String, User> getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Map<String, User> createdBy) {
        this.createdBy = createdBy;
    }

    public Map<String, User> getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(Map<String, User> lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public OneNote getParentNotebook() {
        return parentNotebook;
    }

    public void setParentNotebook(OneNote parentNotebook) {
        this.parentNotebook = parentNotebook;
    }

    public OneNote getParentSection() {
        return parentSection;
    }

    public void setParentSection(OneNote parentSection) {
        this.parentSection = parentSection;
    }

    public String getPagesUrl() {
        return pagesUrl;
    }

    public void setPagesUrl(String pagesUrl) {
        this.pagesUrl = pagesUrl;
    }

    public String getSectionsUrl() {
        return sectionsUrl;
    }

    public void setSectionsUrl(String sectionsUrl) {
        this.sectionsUrl = sectionsUrl;
    }

    public String getSectionGroupsUrl() {
        return sectionGroupsUrl;
    }

    public void setSectionGroupsUrl(String sectionGroupsUrl) {
        this.sectionGroupsUrl = sectionGroupsUrl;
    }

    public String getSelf() {
        return self;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    /**
     * "default" is a Java keyword, so the field has another name and the JSON key "isDefault" is
     * put on the accessors, which the field name does not link to.
     */
    @JsonProperty("isDefault")
    public Boolean getDefault() {
        return defaultItem;
    }

    @JsonProperty("isDefault")
    public void setDefault(Boolean defaultItem) {
        this.defaultItem = defaultItem;
    }

    public Boolean getShared() {
        return shared;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public Link getLinks() {
        return links;
    }

    public void setLinks(Link links) {
        this.links = links;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
