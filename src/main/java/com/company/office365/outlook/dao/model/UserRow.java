/*
 * Holds one user record as a fifteen-column row for the Office365Users table, together with the
 * schema metadata its getters return. Nine profile columns come first, followed by principal name,
 * external id, point id, checksum, status and type. The static arrays are parallel: position i in
 * COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES and COMMON_INDEXES describes the column whose *_INDEX
 * constant is i. Each typed accessor pair reads and writes that same slot. NULLABLE_INDEXES and
 * NOT_NULL_INDEXES split the fifteen columns between them with no overlap.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * 用户行对象模型。
 *
 */
public class UserRow extends AbstractRow {

    /**
     * Keep this fixed, because changing it stops instances serialized earlier from deserializing.
     */
    private static final long serialVersionUID = -2422063254167761278L;

    /**
     * Positions 0 to 8 hold the profile fields, and each value picks the matching entry in every
     * parallel array: MAIL_INDEX 4 maps to Mail, String, VARCHAR and no common index.
     */
    public static final int ID_INDEX = 0;
    public static final int DISPLAY_NAME_INDEX = 1;
    public static final int GIVEN_NAME_INDEX = 2;
    public static final int JOB_TITLE_INDEX = 3;
    public static final int MAIL_INDEX = 4;
    public static final int MOBILE_PHONE_INDEX = 5;
    public static final int OFFICE_LOCATION_INDEX = 6;
    public static final int PREFERRED_LANGUAGE_INDEX = 7;
    public static final int SURNAME_INDEX = 8;

    /**
     * Positions 9 to 14 hold the identity, bookkeeping and classification fields, which have the
     * only common indexes besides the id.
     */
    public static final int PRINCIPAL_NAME_INDEX = 9;
    public static final int EXTERNAL_ID_INDEX = 10;
    public static final int POINT_ID_INDEX = 11;
    public static final int CHECKSUM_INDEX = 12;
    public static final int STATUS_INDEX = 13;
    public static final int TYPE_INDEX = 14;
    /**
     * Must equal the highest index plus one (14 + 1 = 15) because it sizes the constructor's
     * array, so a new column needs this raised and every parallel array extended at the same
     * position.
     */
    public static final int TOTAL_COLUMN_COUNT = 15;

    /**
     * Lists all fifteen indexes in slot order, 0 through 14.
     */
    public static final int[] COLUMN_INDEXES = new int[] {
            ID_INDEX,
            DISPLAY_NAME_INDEX,
            GIVEN_NAME_INDEX,
            JOB_TITLE_INDEX,
            MAIL_INDEX,
            MOBILE_PHONE_INDEX,
            OFFICE_LOCATION_INDEX,
            PREFERRED_LANGUAGE_INDEX,
            SURNAME_INDEX,
            PRINCIPAL_NAME_INDEX,
            EXTERNAL_ID_INDEX,
            POINT_ID_INDEX,
            CHECKSUM_INDEX,
            STATUS_INDEX,
            TYPE_INDEX};

    /**
     * Returned by getIdSuffix and differs from the suffix RecipientRow returns.
     */
    public static final String ID_SUFFIX = "OU";

    public static final String TABLE_NAME = "Office365Users";

    public static final String ID_COLUMN_NAME = "UserId";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String GIVEN_NAME_COLUMN_NAME = "GivenName";
    public static final String JOB_TITLE_COLUMN_NAME = "JobTitle";
    public static final String MAIL_COLUMN_NAME = "Mail";
    public static final String MOBILE_PHONE_COLUMN_NAME = "MobilePhone";
    public static final String OFFICE_LOCATION_COLUMN_NAME = "OfficeLocation";
    public static final String PREFERRED_LANGUAGE_COLUMN_NAME = "PreferredLanguage";
    public static final String SURNAME_COLUMN_NAME = "Surname";

    public static final String PRINCIPAL_NAME_COLUMN_NAME = "PrincipalName";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalUserId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";
    public static final String TYPE_COLUMN_NAME = "Type";

    public static final String[] COLUMN_NAMES = new String[] {
            ID_COLUMN_NAME,
            DISPLAY_NAME_COLUMN_NAME,
            GIVEN_NAME_COLUMN_NAME,
            JOB_TITLE_COLUMN_NAME,
            MAIL_COLUMN_NAME,
            MOBILE_PHONE_COLUMN_NAME,
            OFFICE_LOCATION_COLUMN_NAME,
            PREFERRED_LANGUAGE_COLUMN_NAME,
            SURNAME_COLUMN_NAME,
            PRINCIPAL_NAME_COLUMN_NAME,
            EXTERNAL_ID_COLUMN_NAME,
            POINT_ID_COLUMN_NAME,
            CHECKSUM_COLUMN_NAME,
            STATUS_COLUMN_NAME,
            TYPE_COLUMN_NAME};

    /**
     * Thirteen columns hold Strings, while the last two hold Status and UserType constants, and
     * the getters cast to exactly these classes.
     */
    public static final Class<?>[] COLUMN_CLASSES = new Class[] {
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            String.class,
            Status.class,
            UserType.class};

    /**
     * The two enum-typed columns, status and type, are declared CHAR, and the thirteen String
     * columns are VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.VARCHAR,
            JDBCType.CHAR,
            JDBCType.CHAR};

    /**
     * The primary key is the UserId column alone.
     */
    public static final int[] PRIMARY_INDEXES = new int[] {
            ID_INDEX};

    /**
     * Eight columns may be empty: six optional profile fields, the surname and the type, so a user
     * row can carry no type at all.
     */
    public static final int[] NULLABLE_INDEXES = new int[] {
            GIVEN_NAME_INDEX,
            JOB_TITLE_INDEX,
            MAIL_INDEX ,
            MOBILE_PHONE_INDEX,
            OFFICE_LOCATION_INDEX,
            PREFERRED_LANGUAGE_INDEX,
            SURNAME_INDEX,
            TYPE_INDEX};

    /**
     * These are the other seven columns, since 8 nullable plus 7 here gives all 15 and no index
     * appears in both lists; keeping that split means placing any new column in exactly one of
     * them.
     */
    public static final int[] NOT_NULL_INDEXES = new int[] {
            ID_INDEX,
            DISPLAY_NAME_INDEX,
            PRINCIPAL_NAME_INDEX,
            EXTERNAL_ID_INDEX,
            POINT_ID_INDEX,
            CHECKSUM_INDEX,
            STATUS_INDEX};

    /**
     * One entry per column, with null where no index is defined: the id gets INTERNAL_ID, and
     * external id, point id, checksum and status each get their own definition at positions 10 to
     * 13.
     */
    public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
            IndexDefinition.INTERNAL_ID,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            IndexDefinition.EXTERNAL_ID,
            IndexDefinition.POINT_ID,
            IndexDefinition.CHECKSUM,
            IndexDefinition.STATUS,
            null};

    public UserRow() {
        // A new Java Object array is null-filled, so all fifteen slots start as null, including
        // the seven not-null columns until their setters run.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName() {
        return (String) getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setGivenName(String givenName) {
        setColumnValue(GIVEN_NAME_INDEX, givenName);
    }

    public String getGivenName() {
        return (String) getGenericColumnValue(GIVEN_NAME_INDEX);
    }

    public void setJobTitle(String jobTitle) {
        setColumnValue(JOB_TITLE_INDEX, jobTitle);
    }

    public String getJobTitle() {
        return (String) getGenericColumnValue(JOB_TITLE_INDEX);
    }

    public void setMail(String mail) {
        setColumnValue(MAIL_INDEX , mail);
    }

    public String getMail() {
        return (String) getGenericColumnValue(MAIL_INDEX );
    }

    public void setMobilePhone(String mobilePhone) {
        setColumnValue(MOBILE_PHONE_INDEX, mobilePhone);
    }

    public String getMobilePhone() {
        return (String) getGenericColumnValue(MOBILE_PHONE_INDEX);
    }

    public void setOfficeLocation(String officeLocation) {
        setColumnValue(OFFICE_LOCATION_INDEX, officeLocation);
    }

    public String getOfficeLocation() {
        return (String) getGenericColumnValue(OFFICE_LOCATION_INDEX);
    }

    public void setPreferredLanguage(String preferredLanguage) {
        setColumnValue(PREFERRED_LANGUAGE_INDEX, preferredLanguage);
    }

    public String getPreferredLanguage() {
        return (String) getGenericColumnValue(PREFERRED_LANGUAGE_INDEX);
    }

    public void setSurname(String surname) {
        setColumnValue(SURNAME_INDEX, surname);
    }

    public String getSurname() {
        return (String) getGenericColumnValue(SURNAME_INDEX);
    }

    public void setPrincipalName(String principalName) {
        setColumnValue(PRINCIPAL_NAME_INDEX, principalName);
    }

    public String getPrincipalName() {
        return (String) getGenericColumnValue(PRINCIPAL_NAME_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return (String) getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setChecksum(String checksum) {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum() {
        return (String) getGenericColumnValue(CHECKSUM_INDEX);
    }

    public void setStatus(Status status) {
        // The status column is not nullable and is one of the enum-typed CHAR columns.
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        // The cast holds for null or a Status, which is what setStatus passes in.
        return (Status) getGenericColumnValue(STATUS_INDEX);
    }

    public void setType(UserType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public UserType getType() {
        // The type column is declared nullable, so callers should expect null here as well as a
        // UserType.
        return (UserType) getGenericColumnValue(TYPE_INDEX);
    }

    public Class<?>[] getClasses() {
        return COLUMN_CLASSES;
    }

    public JDBCType[] getColumnTypes() {
        return COLUMN_TYPES;
    }

    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    public int[] getNullableIndexes() {
        return NULLABLE_INDEXES;
    }

    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public UserRow newInstance() {
        // Builds a new empty row through me() and carries over none of this row's values.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    /**
     * Static factory that gives the same empty row as the no-argument constructor.
     */
    public static UserRow me() {
        return new UserRow();
    }
}
