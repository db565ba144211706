/*
 * Maps Graph contact, recipient and attendee JSON onto one mutable bean: Jackson fills each key
 * through its setter and writes it back through its getter, so any key a payload lacks stays null.
 * Because it extends BaseResponse, a failed call still gives a Contact whose error is set while
 * the fields here stay empty. No method here checks, converts or links values; nested parts such
 * as addresses, phones and the photo are held as their own model objects, and lists are kept as
 * given.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * One class for three Graph shapes: a contact, a recipient ({emailAddress}) and an attendee
 * ({type, status, emailAddress, proposedNewTime}). Each JSON object fills only the part it has.
 * Timestamps are read from any ISO-8601 form and written as ISO-8601 in UTC.
 */
public class Contact extends BaseResponse {

    /**
     * Pins the serialized form's version, so adding a field does not by itself make streams
     * written before the change unreadable.
     */
    private static final long serialVersionUID = -1694357224617310468L;

    /**
     * A field of its own because BaseResponse keeps label out of JSON; the two are not linked, so
     * setLabel leaves displayName unchanged and the reverse holds too.
     */
    private String displayName;

    /**
     * Set when the object is a recipient, attendee or organizer.
     */
    private EmailAddress emailAddress;

    /**
     * Attendee only. There is a single setter on purpose: callers also pass null, which a
     * second overload would make ambiguous.
     */
    private AttendeeType type;

    /**
     * Attendee only.
     */
    private ResponseStatus status;

    /**
     * Attendee only.
     */
    private ProposedNewTime proposedNewTime;

    private Photo photo;

    /**
     * Present only in delta answers, for contacts deleted since the last run.
     */
    @JsonProperty("@removed")
    private Map<String, Object> removed;

    /**
     * The contact's own list, separate from the single emailAddress above; a recipient fills that
     * one and leaves this null.
     */
    private List<EmailAddress> emailAddresses;

    /**
     * Phone objects kept beside the plain-string homePhones, businessPhones and mobilePhone;
     * nothing here keeps the two forms in step, so code that edits one must update the other
     * itself.
     */
    private List<Phone> phones;

    private List<String> homePhones;

    private List<String> businessPhones;

    /**
     * A single string, while home and business numbers are lists; an absent key leaves it null,
     * not empty.
     */
    private String mobilePhone;

    private Address homeAddress;

    private Address businessAddress;

    private Address otherAddress;

    /**
     * Kept apart from the three single address fields; nothing copies between them, so a reader
     * that looks at only one form misses addresses held in the other.
     */
    private List<Address> postalAddresses;

    private List<WebSite> websites;

    private List<String> imAddresses;

    /**
     * Kept as given, in order and with any duplicates; nothing here checks the names against a
     * category list.
     */
    private List<String> categories;

    /**
     * Written as a UTC string, so the date part can shift: an instant of midnight on 2 May at
     * UTC+2 is written with the date 1 May and the hour 22.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp birthday;

    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp weddingAnniversary;

    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp createdDateTime;

    /**
     * Same UTC string form as the other timestamps; the offset of the source text is not kept, so
     * compare instants rather than the written strings.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, timezone = "UTC")
    private Timestamp lastModifiedDateTime;

    /**
     * The name parts are stored as given; displayName is never derived from them here, so changing
     * givenName or surname leaves displayName as it was.
     */
    private String givenName;

    private String middleName;

    private String surname;

    private String nickName;

    private String title;

    private String suffix;

    private String generation;

    private String yomiGivenName;

    private String yomiSurname;

    private String yomiCompanyName;

    private String companyName;

    private String department;

    private String jobTitle;

    private String officeLocation;

    private String profession;

    /**
     * A plain name string, not a reference to another Contact or user object.
     */
    private String manager;

    private String assistantName;

    private String spouseName;

    private String fileAs;

    private String gender;

    private String businessHomePage;

    /**
     * Nothing copies between this and notes below, so code that fills one must set the other
     * itself when both are wanted.
     */
    private String personalNotes;

    /**
     * The EWS notes text; Graph itself carries personalNotes.
     */
    private String notes;

    private String description;

    /**
     * Stored as the string received; this class neither checks it nor updates it when other fields
     * change.
     */
    private String changeKey;

    /**
     * Only records a folder id; setting it does not move anything, it changes only what is written
     * out.
     */
    private String parentFolderId;

    /**
     * Not a Graph key: the module keeps the immutable id it fetched separately in the stored copy.
     */
    private String immutableId;

    /**
     * Null when the answer has no such key, which a caller must tell apart from an empty list sent
     * as [].
     */
    private List<ExtendedProperty> singleValueExtendedProperties;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public EmailAddress getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(EmailAddress emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Null for plain contacts and recipients, whose JSON has no type key.
     */
    public AttendeeType getType() {
        return type;
    }

    public void setType(AttendeeType type) {
        this.type = type;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public ProposedNewTime getProposedNewTime() {
        return proposedNewTime;
    }

    public void setProposedNewTime(ProposedNewTime proposedNewTime) {
        this.proposedNewTime = proposedNewTime;
    }

    /**
     * Null when the payload had no photo object; a present one is a separate Photo bean shared by
     * reference.
     */
    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public Map<String, Object> getRemoved() {
        return removed;
    }

    public void setRemoved(Map<String, Object> removed) {
        this.removed = removed;
    }

    public List<EmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(List<EmailAddress> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public List<String> getHomePhones() {
        return homePhones;
    }

    public void setHomePhones(List<String> homePhones) {
        this.homePhones = homePhones;
    }

    public List<String> getBusinessPhones() {
        return businessPhones;
    }

    public void setBusinessPhones(List<String> businessPhones) {
        this.businessPhones = businessPhones;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public Address getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(Address homeAddress) {
        this.homeAddress = homeAddress;
    }

    public Address getBusinessAddress() {
        return businessAddress;
    }

    public void setBusinessAddress(Address businessAddress) {
        this.businessAddress = businessAddress;
    }

    public Address getOtherAddress() {
        return otherAddress;
    }

    public void setOtherAddress(Address otherAddress) {
        this.otherAddress = otherAddress;
    }

    /**
     * Returns the held list itself, so adding to it changes this contact; null when the payload
     * had no such key.
     */
    public List<Address> getPostalAddresses() {
        return postalAddresses;
    }

    public void setPostalAddresses(List<Address> postalAddresses) {
        this.postalAddresses = postalAddresses;
    }

    public List<WebSite> getWebsites() {
        return websites;
    }

    public void setWebsites(List<WebSite> websites) {
        this.websites = websites;
    }

    public List<String> getImAddresses() {
        return imAddresses;
    }

    public void setImAddresses(List<String> imAddresses) {
        this.imAddresses = imAddresses;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public Timestamp getBirthday() {
        return birthday;
    }

    /**
     * Keeps the passed Timestamp itself; since Timestamp is mutable, a later setTime on it by the
     * caller changes this contact's birthday too.
     */
    public void setBirthday(Timestamp birthday) {
        this.birthday = birthday;
    }

    public Timestamp getWeddingAnniversary() {
        return weddingAnniversary;
    }

    public void setWeddingAnniversary(Timestamp weddingAnniversary) {
        this.weddingAnniversary = weddingAnniversary;
    }

    /**
     * Returns the held Timestamp, not a copy, so calling setTime on the result changes this
     * contact.
     */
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

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getGeneration() {
        return generation;
    }

    public void setGeneration(String generation) {
        this.generation = generation;
    }

    public String getYomiGivenName() {
        return yomiGivenName;
    }

    public void setYomiGivenName(String yomiGivenName) {
        this.yomiGivenName = yomiGivenName;
    }

    public String getYomiSurname() {
        return yomiSurname;
    }

    public void setYomiSurname(String yomiSurname) {
        this.yomiSurname = yomiSurname;
    }

    public String getYomiCompanyName() {
        return yomiCompanyName;
    }

    public void setYomiCompanyName(String yomiCompanyName) {
        this.yomiCompanyName = yomiCompanyName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public void setOfficeLocation(String officeLocation) {
        this.officeLocation = officeLocation;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getAssistantName() {
        return assistantName;
    }

    public void setAssistantName(String assistantName) {
        this.assistantName = assistantName;
    }

    public String getSpouseName() {
        return spouseName;
    }

    public void setSpouseName(String spouseName) {
        this.spouseName = spouseName;
    }

    public String getFileAs() {
        return fileAs;
    }

    /**
     * Stored as given; nothing here rebuilds it from the name parts when they change.
     */
    public void setFileAs(String fileAs) {
        this.fileAs = fileAs;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBusinessHomePage() {
        return businessHomePage;
    }

    public void setBusinessHomePage(String businessHomePage) {
        this.businessHomePage = businessHomePage;
    }

    public String getPersonalNotes() {
        return personalNotes;
    }

    public void setPersonalNotes(String personalNotes) {
        this.personalNotes = personalNotes;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getChangeKey() {
        return changeKey;
    }

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getImmutableId() {
        return immutableId;
    }

    /**
     * As a plain property it goes to and from JSON under the key immutableId like any Graph field.
     */
    public void setImmutableId(String immutableId) {
        this.immutableId = immutableId;
    }

    public List<ExtendedProperty> getSingleValueExtendedProperties() {
        return singleValueExtendedProperties;
    }

    /**
     * Stores the list given, so an empty list and null stay distinct in what is written back.
     */
    public void setSingleValueExtendedProperties(List<ExtendedProperty> singleValueExtendedProperties) {
        this.singleValueExtendedProperties = singleValueExtendedProperties;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
