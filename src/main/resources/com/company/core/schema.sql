-- Schema of a repository database, run once when the database of a repository folder is created
-- (RepositoryProvider). One table per Row class: names, column order, SQL types and NOT NULL follow
-- each class's COLUMN_NAMES, COLUMN_TYPES and NULLABLE_INDEXES; column 0 is the primary key.
-- Identifiers are quoted because RowUtils and the scripts quote them (case-sensitive).
-- CHAR columns hold one-letter enum codes. Indexes: the point, external id and parent reference
-- columns, which the recursive selects filter and group on.
-- The "_<table>" sets of an incremental backup are temporary tables of the session's connection,
-- made by AbstractDao, and are not created here.

-- Framework: backed-up objects, their recovery points, point attributes, legacy blobs (format v1).
CREATE TABLE "Objects" (
    "ObjectId" VARCHAR NOT NULL PRIMARY KEY,
    "Name" VARCHAR NOT NULL,
    "Type" VARCHAR NOT NULL
);

CREATE TABLE "Points" (
    "PointId" VARCHAR NOT NULL PRIMARY KEY,
    "ObjectId" VARCHAR NOT NULL,
    "ParentId" VARCHAR,
    "Name" VARCHAR NOT NULL,
    "Type" VARCHAR NOT NULL,
    "Status" INTEGER NOT NULL,
    "Created" TIMESTAMP NOT NULL,
    "Finished" TIMESTAMP,
    "Size" BIGINT,
    "Version" VARCHAR NOT NULL
);
CREATE INDEX "IX_Points_ObjectId" ON "Points" ("ObjectId");
CREATE INDEX "IX_Points_ParentId" ON "Points" ("ParentId");

CREATE TABLE "PointAttributes" (
    "AttributeId" VARCHAR NOT NULL PRIMARY KEY,
    "Code" VARCHAR NOT NULL,
    "Value" VARCHAR NOT NULL,
    "ObjectId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL
);
CREATE INDEX "IX_PointAttributes_PointId" ON "PointAttributes" ("PointId");

CREATE TABLE "Files" (
    "FileId" VARCHAR NOT NULL PRIMARY KEY,
    "Content" BLOB NOT NULL
);

-- Outlook module tables (com.company.office365.outlook.dao.model).
CREATE TABLE "Office365Users" (
    "UserId" VARCHAR NOT NULL PRIMARY KEY,
    "DisplayName" VARCHAR NOT NULL,
    "GivenName" VARCHAR,
    "JobTitle" VARCHAR,
    "Mail" VARCHAR,
    "MobilePhone" VARCHAR,
    "OfficeLocation" VARCHAR,
    "PreferredLanguage" VARCHAR,
    "Surname" VARCHAR,
    "PrincipalName" VARCHAR NOT NULL,
    "ExternalUserId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    "Type" CHAR(1)
);
CREATE INDEX "IX_Office365Users_ExternalUserId" ON "Office365Users" ("ExternalUserId");
CREATE INDEX "IX_Office365Users_PointId" ON "Office365Users" ("PointId");

CREATE TABLE "OutlookFolders" (
    "FolderId" VARCHAR NOT NULL PRIMARY KEY,
    "DisplayName" VARCHAR NOT NULL,
    "WellKnownName" VARCHAR NOT NULL,
    "ExternalFolderId" VARCHAR NOT NULL,
    "Type" CHAR(1) NOT NULL,
    "UserId" VARCHAR NOT NULL,
    "ParentFolderId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    "ReadOnly" BOOLEAN NOT NULL,
    "Description" VARCHAR
);
CREATE INDEX "IX_OutlookFolders_ExternalFolderId" ON "OutlookFolders" ("ExternalFolderId");
CREATE INDEX "IX_OutlookFolders_PointId" ON "OutlookFolders" ("PointId");

CREATE TABLE "OutlookMessages" (
    "MessageId" VARCHAR NOT NULL PRIMARY KEY,
    "ExternalMessageId" VARCHAR NOT NULL,
    "ChangeKey" VARCHAR NOT NULL,
    "FolderId" VARCHAR NOT NULL,
    "Created" TIMESTAMP NOT NULL,
    "Modified" TIMESTAMP NOT NULL,
    "Received" TIMESTAMP NOT NULL,
    "Sent" TIMESTAMP NOT NULL,
    "HasAttachment" BOOLEAN NOT NULL,
    "Flagged" BOOLEAN NOT NULL,
    "Subject" VARCHAR NOT NULL,
    "ImmutableId" VARCHAR NOT NULL,
    "Importance" VARCHAR NOT NULL,
    "Read" BOOLEAN NOT NULL,
    "Draft" BOOLEAN NOT NULL,
    "ReadReceiptRequested" BOOLEAN NOT NULL,
    "DeliveryReceiptRequested" BOOLEAN NOT NULL,
    "InferenceClassification" VARCHAR NOT NULL,
    "Size" BIGINT NOT NULL,
    "FileId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL
);
CREATE INDEX "IX_OutlookMessages_ExternalMessageId" ON "OutlookMessages" ("ExternalMessageId");
CREATE INDEX "IX_OutlookMessages_FolderId" ON "OutlookMessages" ("FolderId");
CREATE INDEX "IX_OutlookMessages_PointId" ON "OutlookMessages" ("PointId");

CREATE TABLE "OutlookMessageBodies" (
    "BodyId" VARCHAR NOT NULL PRIMARY KEY,
    "MessageId" VARCHAR NOT NULL,
    "Part" SMALLINT NOT NULL,
    "Body" VARCHAR NOT NULL
);
CREATE INDEX "IX_OutlookMessageBodies_MessageId" ON "OutlookMessageBodies" ("MessageId");

CREATE TABLE "OutlookRecipients" (
    "RecipientId" VARCHAR NOT NULL PRIMARY KEY,
    "MessageId" VARCHAR NOT NULL,
    "Type" CHAR(1) NOT NULL,
    "Name" VARCHAR NOT NULL,
    "Address" VARCHAR NOT NULL
);
CREATE INDEX "IX_OutlookRecipients_MessageId" ON "OutlookRecipients" ("MessageId");

CREATE TABLE "OutlookAttachments" (
    "AttachmentId" VARCHAR NOT NULL PRIMARY KEY,
    "MessageId" VARCHAR NOT NULL,
    "Name" VARCHAR NOT NULL,
    "ContentType" VARCHAR NOT NULL,
    "Modified" TIMESTAMP NOT NULL,
    "Inline" BOOLEAN NOT NULL,
    "Type" VARCHAR NOT NULL,
    "ExternalAttachmentId" VARCHAR NOT NULL,
    "Size" BIGINT NOT NULL,
    "FileId" VARCHAR NOT NULL,
    "ContentId" VARCHAR
);
CREATE INDEX "IX_OutlookAttachments_MessageId" ON "OutlookAttachments" ("MessageId");
CREATE INDEX "IX_OutlookAttachments_ExternalAttachmentId" ON "OutlookAttachments" ("ExternalAttachmentId");

CREATE TABLE "OutlookContacts" (
    "ContactId" VARCHAR NOT NULL PRIMARY KEY,
    "ExternalContactId" VARCHAR NOT NULL,
    "ChangeKey" VARCHAR NOT NULL,
    "DisplayName" VARCHAR NOT NULL,
    "ImmutableId" VARCHAR NOT NULL,
    "Created" TIMESTAMP NOT NULL,
    "Modified" TIMESTAMP NOT NULL,
    "FolderId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "EmailAddress" VARCHAR NOT NULL,
    "BusinessPhone" VARCHAR NOT NULL,
    "CellPhone" VARCHAR NOT NULL,
    "CarPhone" VARCHAR NOT NULL,
    "Size" BIGINT NOT NULL,
    "Status" CHAR(1) NOT NULL
);
CREATE INDEX "IX_OutlookContacts_ExternalContactId" ON "OutlookContacts" ("ExternalContactId");
CREATE INDEX "IX_OutlookContacts_FolderId" ON "OutlookContacts" ("FolderId");
CREATE INDEX "IX_OutlookContacts_PointId" ON "OutlookContacts" ("PointId");

CREATE TABLE "OutlookCalendars" (
    "CalendarId" VARCHAR NOT NULL PRIMARY KEY,
    "ExternalCalendarId" VARCHAR NOT NULL,
    "ChangeKey" VARCHAR NOT NULL,
    "FolderId" VARCHAR NOT NULL,
    "Created" TIMESTAMP NOT NULL,
    "Modified" TIMESTAMP NOT NULL,
    "Start" TIMESTAMP NOT NULL,
    "End" TIMESTAMP NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Subject" VARCHAR NOT NULL,
    "ImmutableId" VARCHAR NOT NULL,
    "Location" VARCHAR NOT NULL,
    "Organizer" VARCHAR NOT NULL,
    "Categories" VARCHAR NOT NULL,
    "HasAttachment" BOOLEAN NOT NULL,
    "Reminder" BOOLEAN NOT NULL,
    "Importance" VARCHAR NOT NULL,
    "Draft" BOOLEAN NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Size" BIGINT NOT NULL,
    "Status" CHAR(1) NOT NULL
);
CREATE INDEX "IX_OutlookCalendars_ExternalCalendarId" ON "OutlookCalendars" ("ExternalCalendarId");
CREATE INDEX "IX_OutlookCalendars_FolderId" ON "OutlookCalendars" ("FolderId");
CREATE INDEX "IX_OutlookCalendars_PointId" ON "OutlookCalendars" ("PointId");

CREATE TABLE "OutlookCalendarBodies" (
    "BodyId" VARCHAR NOT NULL PRIMARY KEY,
    "CalendarId" VARCHAR NOT NULL,
    "Part" SMALLINT NOT NULL,
    "Body" VARCHAR NOT NULL
);
CREATE INDEX "IX_OutlookCalendarBodies_CalendarId" ON "OutlookCalendarBodies" ("CalendarId");

CREATE TABLE "OutlookAttendees" (
    "AttendeeId" VARCHAR NOT NULL PRIMARY KEY,
    "CalendarId" VARCHAR NOT NULL,
    "Type" CHAR(1) NOT NULL,
    "Name" VARCHAR NOT NULL,
    "Address" VARCHAR NOT NULL
);
CREATE INDEX "IX_OutlookAttendees_CalendarId" ON "OutlookAttendees" ("CalendarId");

CREATE TABLE "OutlookCalendarAttachments" (
    "AttachmentId" VARCHAR NOT NULL PRIMARY KEY,
    "CalendarId" VARCHAR NOT NULL,
    "Name" VARCHAR NOT NULL,
    "ContentType" VARCHAR NOT NULL,
    "Modified" TIMESTAMP NOT NULL,
    "Inline" BOOLEAN NOT NULL,
    "Type" VARCHAR NOT NULL,
    "ExternalAttachmentId" VARCHAR NOT NULL,
    "Size" BIGINT NOT NULL,
    "ContentId" VARCHAR,
    "FileId" VARCHAR NOT NULL
);
CREATE INDEX "IX_OutlookCalendarAttachments_CalendarId" ON "OutlookCalendarAttachments" ("CalendarId");
CREATE INDEX "IX_OutlookCalendarAttachments_ExternalAttachmentId" ON "OutlookCalendarAttachments" ("ExternalAttachmentId");

CREATE TABLE "Office365OneNotes" (
    "OneNoteId" VARCHAR NOT NULL PRIMARY KEY,
    "ExternalOneNoteId" VARCHAR NOT NULL,
    "DisplayName" VARCHAR NOT NULL,
    "Modified" TIMESTAMP NOT NULL,
    "Type" CHAR(1) NOT NULL,
    "GroupId" VARCHAR NOT NULL,
    "UserId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "ParentOneNoteId" VARCHAR,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL
);
CREATE INDEX "IX_Office365OneNotes_ExternalOneNoteId" ON "Office365OneNotes" ("ExternalOneNoteId");
CREATE INDEX "IX_Office365OneNotes_PointId" ON "Office365OneNotes" ("PointId");

CREATE TABLE "Office365OneNoteResources" (
    "OneNoteResourceId" VARCHAR NOT NULL PRIMARY KEY,
    "Node" VARCHAR NOT NULL,
    "Size" BIGINT NOT NULL,
    "OneNoteId" VARCHAR NOT NULL
);
CREATE INDEX "IX_Office365OneNoteResources_OneNoteId" ON "Office365OneNoteResources" ("OneNoteId");

