/*
 * Mail or calendar folder model. Its display name is stored in the label inherited from
 * BaseResponse, and counts and flags are renamed to their JSON keys. getPidTagContentCount scans
 * the single-value extended properties for one matching tag. It returns that property's value as a
 * number, or 0 if nothing matches.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class Folder extends BaseResponse {

    private static final long serialVersionUID = 1133195762176462727L;

    /**
     * Read from and written to the "parentFolderId" key.
     */
    @JsonProperty("parentFolderId")
    private String parentId;

    private String wellKnownName;

    /**
     * Maps the "childFolderCount" key.
     */
    @JsonProperty("childFolderCount")
    private Long childCount;

    private Boolean isHidden;

    private Long unreadItemCount;

    private Long totalItemCount;

    private Long sizeInBytes;

    private Boolean canEdit;

    /**
     * Bound to "isDefaultCalendar". The accessors drop the "is".
     */
    @JsonProperty("isDefaultCalendar")
    private Boolean defaultCalendar;

    /**
     * Source for getPidTagContentCount. May be null when the reply lacks these properties.
     */
    private List<ExtendedProperty> singleValueExtendedProperties;

    private EmailAddress owner;

    /**
     * No field of its own: display name and label are one stored value.
     */
    public String getDisplayName() {
        return super.getLabel();
    }

    public void setDisplayName(String displayName) {
        super.setLabel(displayName);
    }

    /**
     * Alias writer. Setting name, displayName or label all change the same stored label.
     */
    public void setName(String name) {
        this.setDisplayName(name);
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getWellKnownName() {
        return wellKnownName;
    }

    public void setWellKnownName(String wellKnownName) {
        this.wellKnownName = wellKnownName;
    }

    public Long getChildCount() {
        return childCount;
    }

    public void setChildCount(Long childCount) {
        this.childCount = childCount;
    }

    /**
     * The annotation fixes the key as "isHidden". The getter name alone would give "hidden".
     */
    @JsonProperty("isHidden")
    public Boolean getHidden() {
        return isHidden;
    }

    public void setHidden(Boolean hidden) {
        isHidden = hidden;
    }

    public Long getUnreadItemCount() {
        return unreadItemCount;
    }

    public void setUnreadItemCount(Long unreadItemCount) {
        this.unreadItemCount = unreadItemCount;
    }

    public Long getTotalItemCount() {
        return totalItemCount;
    }

    public void setTotalItemCount(Long totalItemCount) {
        this.totalItemCount = totalItemCount;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public Boolean getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(Boolean canEdit) {
        this.canEdit = canEdit;
    }

    public Boolean getDefaultCalendar() {
        return defaultCalendar;
    }

    public void setDefaultCalendar(Boolean defaultCalender) {
        this.defaultCalendar = defaultCalender;
    }

    public List<ExtendedProperty> getSingleValueExtendedProperties() {
        return singleValueExtendedProperties;
    }

    public void setSingleValueExtendedProperties(List<ExtendedProperty> singleValueExtendedProperties) {
        this.singleValueExtendedProperties = singleValueExtendedProperties;
    }

    public EmailAddress getOwner() {
        return owner;
    }

    public void setOwner(EmailAddress owner) {
        this.owner = owner;
    }

    /**
     * Ignored by Jackson, so this derived value is never written out as a property.
     */
    @JsonIgnore
    public long getPidTagContentCount() {
        // A null list skips the scan and falls through to 0.
        if (Objects.nonNull(singleValueExtendedProperties)) {
            // Returns on the first match, so a later duplicate id is never read.
            for (ExtendedProperty e : singleValueExtendedProperties) {
                // 13826 = 0x3602, the PidTagContentCount property tag
                if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_CONTENT_COUNT), e.getId())) {
                    // Long.parseLong throws NumberFormatException if the matched value is not a
                    // plain decimal number.
                    return Long.parseLong(e.getValue());
                }
            }
        }
        // Also returned when the list is empty or no id matches.
        return 0;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
