/*
 * Walks one backup point's Outlook data in the store (mail messages, contacts, calendar events and
 * OneNote pages) and feeds it to a copy pipeline. The processXRows methods page through the
 * point's rows 500 at a time. Each row is wrapped with the blob files it owns in a CopyHolder and
 * offered to the caller's queue. For rows not marked DELETE, their child rows (attachments,
 * bodies, recipients, attendees, resources) are then queued the same way, so a parent always
 * reaches the queue before its children. The processIncremental...Blobs methods take no queue:
 * they page 1000 rows at a time over the point's parent ids and report each blob of a row owned by
 * another point to the pipe provider as not changed.
 */
package com.company.office365.outlook.util;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractCopyHandler;
import com.company.core.util.CopyHolder;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteResourceRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static methods. Each public entry point takes the point being copied plus the session
 * factory whose DAO factory and pipe provider it reads. No state is kept between calls, so the
 * copy and incremental walks for one point may be run in any order.
 */
public final class OutlookBackupCopyUtil {

  /**
   * @param pointRow Point row
   * @param sessionFactory Outlook session factory
   * @param holders Blocking queue
   */
  public static <S extends OutlookSessionFactory<?, ?>> void processMessageRows(PointRow pointRow, S sessionFactory,
      BlockingQueue<CopyHolder> holders) {

    // The offset starts at 0 and grows by the limit of 500 after every fetch. This one builder is
    // mutated and reused for every page of the loop below, so it must not be shared with another
    // query while the loop runs.
    final DaoCriteria.Builder daoMessageCriteriaBuilder =
        DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    final MessageRow messageFilter = new MessageRow();

    // Only messages whose point id equals this point's id are matched, so this walk covers the
    // point's own rows and none inherited from parent points.
    messageFilter.setPointId(pointRow.getId());

    List<MessageRow> messageRows;

    // Paging ends only when a fetch comes back empty, so the last call is always one extra query.
    // With 1200 messages, offsets 0, 500 and 1000 return 500, 500 and 200 rows, and offset 1500
    // returns none and ends the loop.
    do {
      // The cast assumes the session factory's DAO factory is an OutlookDaoFactory; any other kind
      // throws ClassCastException here, before a single row is read.
      messageRows =
          ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMessageDao().getRows(messageFilter, daoMessageCriteriaBuilder);

      // The offset moves on before the rows are handled, so the next pass of the loop asks for the
      // following page whatever the loop body does.
      daoMessageCriteriaBuilder.setOffset(daoMessageCriteriaBuilder.getOffset().longValue() + daoMessageCriteriaBuilder.getLimit().longValue());

      for (final MessageRow messageRow : messageRows) {

        // Called once for each row, ahead of its file lookup and queueing.
        sessionFactory.isAborted();

        // Stays empty for a deleted message, which then travels to the queue with no blob
        // attached.
        final List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();

        // Only messages not marked DELETE get a mail blob. A deleted message is still queued, so
        // the consumer receives the row itself without a file.
        if (!Objects.equals(messageRow.getStatus(), Status.DELETE)) {
          blobFiles.add(Pair.of(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().getFile(messageRow, pointRow,
              BlobPrefix.OFFICE365_MAIL), BlobPrefix.OFFICE365_MAIL));
        }

        // The message is queued before its children below, so a consumer reading the queue in
        // order meets the parent before its attachments, bodies and recipients.
        QueueUtils.offer(new CopyHolder(messageRow, blobFiles), holders);

        // Children are read only for live messages; a deleted message yields no attachment, body
        // or recipient holders at all.
        if (!Objects.equals(messageRow.getStatus(), Status.DELETE)) {
          processMailAttachments(sessionFactory, pointRow, messageRow, holders);
          processMailBodies(sessionFactory, messageRow, holders);
          processMailRecipients(sessionFactory, messageRow, holders);
        }
      }

    } while (!messageRows.isEmpty());
  }

  /**
   * @param sessionFactory Outlook session factory
   * @param pointRow Point row
   * @param messageRow Message row
   * @param holders Blocking queue
   */
  private static <S extends OutlookSessionFactory<?, ?>> void processMailAttachments(S sessionFactory, PointRow pointRow,
      MessageRow messageRow, BlockingQueue<CopyHolder> holders) {

    final MailAttachmentRow attachmentFilter = new MailAttachmentRow();

    // Attachments are matched by the owning message's id, not by point, so every attachment of the
    // message is found.
    attachmentFilter.setMessageId(messageRow.getId());

    // Same offset scheme as the message loop: 500 rows per page, ending on the first empty page.
    final DaoCriteria.Builder daoMailAttachmentCriteriaBuilder =
        DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    List<MailAttachmentRow> attachmentRows;

    do {

      attachmentRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMailAttachmentDao().getRows(attachmentFilter,
          daoMailAttachmentCriteriaBuilder);

      daoMailAttachmentCriteriaBuilder
          .setOffset(daoMailAttachmentCriteriaBuilder.getOffset().longValue() + daoMailAttachmentCriteriaBuilder.getLimit().longValue());

      for (final MailAttachmentRow attachmentRow : attachmentRows) {
        sessionFactory.isAborted();
        // Each attachment carries exactly one blob, looked up for this point under the attachment
        // prefix. There is no status check here, so every attachment row found gets a file lookup.
        QueueUtils.offer(new CopyHolder(attachmentRow,
            Collections.singletonList(Pair.of(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().getFile(attachmentRow,
                pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT), BlobPrefix.OFFICE365_MAIL_ATTACHMENT))),
            holders);
      }

    } while (!attachmentRows.isEmpty());
  }

  /**
   * @param sessionFactory Outlook session factory
   * @param messageRow Message row
   * @param holders Blocking queue
   */
  private static <S extends OutlookSessionFactory<?, ?>> void processMailBodies(S sessionFactory, MessageRow messageRow,
      BlockingQueue<CopyHolder> holders) {

    final MailBodyRow rowFilter = new MailBodyRow();

    // Bodies are matched by the message id; like recipients they own no files.
    rowFilter.setMessageId(messageRow.getId());

    final DaoCriteria.Builder criteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    List<MailBodyRow> rows;

    do {

      rows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMailBodyDao().getRows(rowFilter, criteriaBuilder);

      criteriaBuilder.setOffset(criteriaBuilder.getOffset().longValue() + criteriaBuilder.getLimit().longValue());

      for (final MailBodyRow row : rows) {
        sessionFactory.isAborted();
        // Body rows are queued through the one-argument CopyHolder, so they carry no blob list.
        QueueUtils.offer(new CopyHolder(row), holders);
      }

    } while (!rows.isEmpty());
  }

  /**
   * @param sessionFactory Outlook session factory
   * @param messageRow Message row
   * @param holders Blocking queue
   */
  private static <S extends OutlookSessionFactory<?, ?>> void processMailRecipients(S sessionFactory, MessageRow messageRow,
      BlockingQueue<CopyHolder> holders) {

    final RecipientRow rowFilter = new RecipientRow();

    // Recipients are matched by the message id and paged exactly like bodies.
    rowFilter.setMessageId(messageRow.getId());

    final DaoCriteria.Builder criteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    List<RecipientRow> rows;

    do {

      rows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getRecipientDao().getRows(rowFilter, criteriaBuilder);

      criteriaBuilder.setOffset(criteriaBuilder.getOffset().longValue() + criteriaBuilder.getLimit().longValue());

      for (final RecipientRow row : rows) {
        sessionFactory.isAborted();
        // Recipient holders, like body holders, carry only the row.
        QueueUtils.offer(new CopyHolder(row), holders);
      }

    } while (!rows.isEmpty());
  }

  /**
   * @param pointRow Point row
   * @param sessionFactory Outlook session factory
   */
  @SuppressWarnings("unchecked")
  public static <S extends OutlookSessionFactory<?, ?>> void processIncrementalMessageRowBlobs(PointRow pointRow,
      S sessionFactory) {

    // Takes no queue: this walk only tells the pipe provider which blobs of rows held under other
    // points stay as they are for this point.
    final MessageRow messageFilter = new MessageRow();

    // Column 22 gets a condition built from Status.DELETE, and column 20 gets the list returned by
    // getAllParentIds for this point; the DAO decides how each is matched.
    messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
    messageFilter.setColumnValue(20,
        ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));

    // Only columns 0, 20 and 1 are read back, and pages hold 1000 rows, twice the size used by the
    // copy walks.
    final DaoCriteria.Builder daoBuilder =
        DaoCriteria.newBuilder().setOutColumns(RowUtils.buildColumns(MessageRow.class, new int[] {0,
            20, 1})).setOffset(0).setLimit(1000);

    List<MessageRow> messageRows;

    do {

      // getRecursive is used rather than getRows, with the same filter and the same mutated offset
      // builder on every call.
      messageRows =
          ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getMessageDao().getRecursive(messageFilter, daoBuilder);

      daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());

      for (final MessageRow messageRow : messageRows) {

        // Rows owned by the current point are skipped, so only rows whose point id differs reach
        // fileNotChanged.
        if (Objects.equals(messageRow.getPointId(), pointRow.getId())) {
          continue;
        }

        // Marks the message blob as unchanged for this point, passing the row found under another
        // point together with the current point.
        sessionFactory.getPipeProvider().fileNotChanged(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL);

        // Attachments are fetched in one call by message id, with no paging. Each is marked
        // unchanged under the attachment prefix, while bodies and recipients, having no blobs, are
        // not touched.
        final List<MailAttachmentRow> mailAttachmentRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory())
            .getMailAttachmentDao().getRows(Collections.singletonList(messageRow.getId()));

        for (final MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
          sessionFactory.getPipeProvider().fileNotChanged(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
        }
      }

    } while (!messageRows.isEmpty());
  }

  /**
   * @param pointRow Point row
   * @param sessionFactory Outlook session factory
   * @param holders Blocking queue
   */
  public static <S extends OutlookSessionFactory<?, ?>> void processContactRows(PointRow pointRow, S sessionFactory,
      BlockingQueue<CopyHolder> holders) {

    final DaoCriteria.Builder daoContactCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    final ContactRow contactFilter = new ContactRow();

    // Only contacts whose point id equals this point's id are matched; the 500-row paging below
    // follows the message loop.
    contactFilter.setPointId(pointRow.getId());

    List<ContactRow> contactRows;

    do {

      contactRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getContactDao().getRows(contactFilter, daoContactCriteriaBuilder);

      daoContactCriteriaBuilder.setOffset(daoContactCriteriaBuilder.getOffset().longValue() + daoContactCriteriaBuilder.getLimit().longValue());

      for (final ContactRow contactRow : contactRows) {

        sessionFactory.isAborted();

        final List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();

        // A contact not marked DELETE always carries two pairs, contact first and photo second; a
        // deleted one is queued with an empty list.
        if (!Objects.equals(contactRow.getStatus(), Status.DELETE)) {

          File contactBlobFile = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().getFile(contactRow, pointRow,
              BlobPrefix.OFFICE365_CONTACT);

          blobFiles.add(Pair.of(contactBlobFile, BlobPrefix.OFFICE365_CONTACT));

          // The photo lookup uses the same row and point as the contact blob, but the photo
          // prefix.
          File contactPhotoBlobFile = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().getFile(contactRow, pointRow,
              BlobPrefix.OFFICE365_CONTACT_PHOTO);

          // A missing photo file is replaced by AbstractCopyHandler.EMPTY_FILE, so the photo pair
          // is present even for a contact without a photo. The contact file itself gets no
          // existence check.
          if (!contactPhotoBlobFile.exists()) {
            contactPhotoBlobFile = AbstractCopyHandler.EMPTY_FILE;
          }

          blobFiles.add(Pair.of(contactPhotoBlobFile, BlobPrefix.OFFICE365_CONTACT_PHOTO));
        }

        // Contacts have no child rows, so nothing else is queued after this holder.
        QueueUtils.offer(new CopyHolder(contactRow, blobFiles), holders);
      }

    } while (!contactRows.isEmpty());
  }

  /**
   * @param pointRow Point row
   * @param sessionFactory Outlook session factory
   */
  @SuppressWarnings("unchecked")
  public static <S extends OutlookSessionFactory<?, ?>> void processIncrementalContactRowBlobs(PointRow pointRow, S sessionFactory) {

    final ContactRow contactRowFilter = new ContactRow();

    // The filter uses columns 15 and 8 where the message variant uses 22 and 20. The paging, skip
    // rule and 1000-row limit are otherwise the same.
    contactRowFilter.setColumnValue(15, Condition.create(Status.DELETE));
    contactRowFilter.setColumnValue(8,
        ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));

    final DaoCriteria.Builder daoBuilder =
        DaoCriteria.newBuilder().setOutColumns(RowUtils.buildColumns(ContactRow.class, new int[] {0,
            8, 1})).setOffset(0).setLimit(1000);

    List<ContactRow> contactRows;

    do {

      contactRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getContactDao().getRecursive(contactRowFilter, daoBuilder);

      daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());

      for (final ContactRow contactRow : contactRows) {

        // Contacts of the current point are skipped, leaving only those held under other points.
        if (Objects.equals(contactRow.getPointId(), pointRow.getId())) {
          continue;
        }

        // Both contact blobs are reported unchanged. The photo is reported here without the
        // existence check done in processContactRows.
        sessionFactory.getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT);
        sessionFactory.getPipeProvider().fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
      }

    } while (!contactRows.isEmpty());
  }


  /**
   * @param pointRow Point row
   * @param sessionFactory Outlook session factory
   * @param holders Blocking queue
   */
  public static <S extends OutlookSessionFactory<?, ?>> void processCalendarRows(PointRow pointRow, S sessionFactory,
      BlockingQueue<CopyHolder> holders) {

    final DaoCriteria.Builder daoCalendarCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    final CalendarRow calendarFilter = new CalendarRow();

    // Only events whose point id equals this point's id are matched, 500 per page.
    calendarFilter.setPointId(pointRow.getId());

    List<CalendarRow> calendarRows;

    do {

      calendarRows =
          ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarDao().getRows(calendarFilter, daoCalendarCriteriaBuilder);

      daoCalendarCriteriaBuilder.setOffset(daoCalendarCriteriaBuilder.getOffset().longValue() + daoCalendarCriteriaBuilder.getLimit().longValue());

      for (final CalendarRow calendarRow : calendarRows) {

        sessionFactory.isAborted();

        final List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();

        // Mirrors the message path: only events not marked DELETE get an event blob, and deleted
        // ones are queued with an empty list.
        if (!Objects.equals(calendarRow.getStatus(), Status.DELETE)) {
          blobFiles.add(Pair.of(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().getFile(calendarRow, pointRow,
              BlobPrefix.OFFICE365_EVENT), BlobPrefix.OFFICE365_EVENT));
        }

        // The event holder is queued before its attachments, bodies and attendees, keeping
        // parent-before-child order on the queue.
        QueueUtils.offer(new CopyHolder(calendarRow, blobFiles), holders);

        // Children are read only for live events, so a deleted event yields no attachment, body or
        // attendee holders.
        if (!Objects.equals(calendarRow.getStatus(), Status.DELETE)) {
          processCalendarAttachments(sessionFactory, pointRow, calendarRow, holders);
          processCalendarBodies(sessionFactory, calendarRow, holders);
          processCalendarAttendees(sessionFactory, calendarRow, holders);
        }
      }

    } while (!calendarRows.isEmpty());
  }

  /**
   * @param sessionFactory Outlook session factory
   * @param pointRow Point row
   * @param calendarRow Calendar row
   * @param holders Blocking queue
   */
  private static <S extends OutlookSessionFactory<?, ?>> void processCalendarAttachments(S sessionFactory, PointRow pointRow,
      CalendarRow calendarRow, BlockingQueue<CopyHolder> holders) {

    final CalendarAttachmentRow attachmentFilter = new CalendarAttachmentRow();

    // Calendar attachments are matched by the event's id and paged 500 at a time.
    attachmentFilter.setCalendarId(calendarRow.getId());

    final DaoCriteria.Builder daoMailAttachmentCriteriaBuilder =
        DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    List<CalendarAttachmentRow> attachmentRows;

    do {

      attachmentRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarAttachmentDao().getRows(attachmentFilter,
          daoMailAttachmentCriteriaBuilder);

      daoMailAttachmentCriteriaBuilder
          .setOffset(daoMailAttachmentCriteriaBuilder.getOffset().longValue() + daoMailAttachmentCriteriaBuilder.getLimit().longValue());

      for (final CalendarAttachmentRow attachmentRow : attachmentRows) {
        sessionFactory.isAborted();
        // Each calendar attachment carries exactly one blob under the event attachment prefix,
        // with no status check.
        QueueUtils.offer(new CopyHolder(attachmentRow,
            Collections.singletonList(Pair.of(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().getFile(attachmentRow,
                pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT), BlobPrefix.OFFICE365_EVENT_ATTACHMENT))),
            holders);
      }

    } while (!attachmentRows.isEmpty());
  }

  /**
   * @param sessionFactory Outlook session factory
   * @param calendarRow Calendar row
   * @param holders Blocking queue
   */
  private static <S extends OutlookSessionFactory<?, ?>> void processCalendarBodies(S sessionFactory, CalendarRow calendarRow,
      BlockingQueue<CopyHolder> holders) {

    final CalendarBodyRow rowFilter = new CalendarBodyRow();

    // Bodies are matched by the event's id and carry no files.
    rowFilter.setCalendarId(calendarRow.getId());

    final DaoCriteria.Builder criteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    List<CalendarBodyRow> rows;

    do {

      rows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarBodyDao().getRows(rowFilter, criteriaBuilder);

      criteriaBuilder.setOffset(criteriaBuilder.getOffset().longValue() + criteriaBuilder.getLimit().longValue());

      for (final CalendarBodyRow row : rows) {
        sessionFactory.isAborted();
        // Calendar body holders carry only the row.
        QueueUtils.offer(new CopyHolder(row), holders);
      }

    } while (!rows.isEmpty());
  }

  /**
   * @param sessionFactory Outlook session factory
   * @param calendarRow Calendar row
   * @param holders Blocking queue
   */
  private static <S extends OutlookSessionFactory<?, ?>> void processCalendarAttendees(S sessionFactory, CalendarRow calendarRow,
      BlockingQueue<CopyHolder> holders) {

    final AttendeeRow rowFilter = new AttendeeRow();

    // Attendees are matched by the event's id and paged like bodies.
    rowFilter.setCalendarId(calendarRow.getId());

    final DaoCriteria.Builder criteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    List<AttendeeRow> rows;

    do {

      rows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getAttendeeDao().getRows(rowFilter, criteriaBuilder);

      criteriaBuilder.setOffset(criteriaBuilder.getOffset().longValue() + criteriaBuilder.getLimit().longValue());

      for (final AttendeeRow row : rows) {
        sessionFactory.isAborted();
        // Attendee holders carry only the row.
        QueueUtils.offer(new CopyHolder(row), holders);
      }

    } while (!rows.isEmpty());
  }

  /**
   * @param pointRow Point row
   * @param sessionFactory Outlook session factory
   */
  @SuppressWarnings("unchecked")
  public static <S extends OutlookSessionFactory<?, ?>> void processIncrementalCalendarRowBlobs(PointRow pointRow,
      S sessionFactory) {

    final CalendarRow calendarRowFilter = new CalendarRow();

    // Columns 20 and 8 here, with columns 0, 8 and 1 read back; the walk otherwise matches
    // processIncrementalMessageRowBlobs.
    calendarRowFilter.setColumnValue(20, Condition.create(Status.DELETE));
    calendarRowFilter.setColumnValue(8,
        ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));

    final DaoCriteria.Builder daoBuilder =
        DaoCriteria.newBuilder().setOutColumns(RowUtils.buildColumns(CalendarRow.class, new int[] {0,
            8, 1})).setOffset(0).setLimit(1000);

    List<CalendarRow> calendarRows;

    do {

      calendarRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getCalendarDao().getRecursive(calendarRowFilter, daoBuilder);

      daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());

      for (final CalendarRow calendarRow : calendarRows) {

        // Events of the current point are skipped; only events held under other points are
        // reported.
        if (Objects.equals(calendarRow.getPointId(), pointRow.getId())) {
          continue;
        }

        sessionFactory.getPipeProvider().fileNotChanged(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT);

        // Event attachments come from one unpaged call by event id, and each is marked unchanged
        // under the event attachment prefix.
        final List<CalendarAttachmentRow> calendarAttachmentRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory())
            .getCalendarAttachmentDao().getRows(Collections.singletonList(calendarRow.getId()));

        for (final CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
          sessionFactory.getPipeProvider().fileNotChanged(calendarAttachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
        }
      }

    } while (!calendarRows.isEmpty());
  }

  /**
   * @param pointRow Point row
   * @param sessionFactory Outlook session factory
   * @param holders Blocking queue
   */
  public static <S extends OutlookSessionFactory<?, ?>> void processOneNoteRows(PointRow pointRow, S sessionFactory,
      BlockingQueue<CopyHolder> holders) {

    final DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    final OneNoteRow oneNoteFilter = new OneNoteRow();

    // Only OneNote rows whose point id equals this point's id are matched, 500 per page.
    oneNoteFilter.setPointId(pointRow.getId());

    List<OneNoteRow> oneNoteRowRows;

    do {

      oneNoteRowRows =
          ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getOneNoteDao().getRows(oneNoteFilter, daoBuilder);

      daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());

      for (final OneNoteRow oneNoteRow : oneNoteRowRows) {
        sessionFactory.isAborted();

        final List<Pair<File, BlobPrefix>> files = new ArrayList<>();

        // A live page carries two pairs, page blob then content blob. A deleted page is queued
        // with an empty list.
        if (!Objects.equals(oneNoteRow.getStatus(), Status.DELETE)) {

          File oneNoteBlobFile = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().getFile(oneNoteRow, pointRow, BlobPrefix.OFFICE365_ONE_NOTE);

          files.add(Pair.of(oneNoteBlobFile, BlobPrefix.OFFICE365_ONE_NOTE));

          File oneNoteContentBlobFile = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().getFile(oneNoteRow, pointRow, BlobPrefix.OFFICE365_ONE_NOTE_CONTENT);

          // As with contact photos, a missing content file becomes AbstractCopyHandler.EMPTY_FILE,
          // so both pairs are always present; the page blob gets no existence check.
          if (!oneNoteContentBlobFile.exists()) {
            oneNoteContentBlobFile = AbstractCopyHandler.EMPTY_FILE;
          }

          files.add(Pair.of(oneNoteContentBlobFile, BlobPrefix.OFFICE365_ONE_NOTE_CONTENT));
        }

        // The page holder is queued before its resources, keeping parent-before-child order.
        QueueUtils.offer(new CopyHolder(oneNoteRow, files), holders);

        if (!Objects.equals(oneNoteRow.getStatus(), Status.DELETE)) {
          // This helper takes pointRow before sessionFactory, the reverse of the other child
          // helpers, so arguments must be passed in this order.
          processOneNoteResourceRows(pointRow, sessionFactory, oneNoteRow, holders);
        }
      }

    } while (!oneNoteRowRows.isEmpty());
  }

  /**
   * @param sessionFactory Outlook session factory
   * @param pointRow       Point row
   * @param oneNoteRow    OneNote row
   * @param holders        Blocking queue
   */
  private static <S extends OutlookSessionFactory<?, ?>> void processOneNoteResourceRows(PointRow pointRow, S sessionFactory,
                                                                                         OneNoteRow oneNoteRow,
                                                                                         BlockingQueue<CopyHolder> holders) {

    final OneNoteResourceRow attachmentFilter = new OneNoteResourceRow();

    // Resources are matched by the OneNote row's id and paged 500 at a time.
    attachmentFilter.setOneNoteId(oneNoteRow.getId());

    final DaoCriteria.Builder daoOneNoteResourcesAttachmentCriteriaBuilder =
            DaoCriteria.newBuilder().setOffset(0).setLimit(500);

    List<OneNoteResourceRow> attachmentRows;

    do {

      attachmentRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getOneNoteResourceDao().getRows(attachmentFilter,
              daoOneNoteResourcesAttachmentCriteriaBuilder);

      daoOneNoteResourcesAttachmentCriteriaBuilder
              .setOffset(daoOneNoteResourcesAttachmentCriteriaBuilder.getOffset().longValue() + daoOneNoteResourcesAttachmentCriteriaBuilder.getLimit().longValue());

      for (final OneNoteResourceRow attachmentRow : attachmentRows) {
        sessionFactory.isAborted();
        // Each resource carries exactly one blob under the OneNote resource prefix, with no status
        // check.
        QueueUtils.offer(new CopyHolder(attachmentRow,
                        Collections.singletonList(Pair.of(((OutlookDaoFactory) sessionFactory.getDaoFactory()).getFileDao().getFile(attachmentRow,
                                        pointRow, BlobPrefix.OFFICE365_ONE_RESOURCE), BlobPrefix.OFFICE365_ONE_RESOURCE))),
                holders);
      }

    } while (!attachmentRows.isEmpty());
  }


  /**
   * @param pointRow Point row
   * @param sessionFactory Outlook session factory
   */
  @SuppressWarnings("unchecked")
  public static <S extends OutlookSessionFactory<?, ?>> void processIncrementalOneNoteRowBlobs(PointRow pointRow,
      S sessionFactory) {

    final OneNoteRow oneNoteRowFilter = new OneNoteRow();

    // Columns 10 and 7 here, with columns 0, 7 and 1 read back and 1000 rows per page.
    oneNoteRowFilter.setColumnValue(10, Condition.create(Status.DELETE));
    oneNoteRowFilter.setColumnValue(7,
        ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getPointDao().getAllParentIds(pointRow.getId()));

    final DaoCriteria.Builder daoBuilder =
        DaoCriteria.newBuilder().setOutColumns(RowUtils.buildColumns(OneNoteRow.class, new int[] {0,
            7, 1})).setOffset(0).setLimit(1000);

    List<OneNoteRow> oneNoteRows;

    do {

      oneNoteRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getOneNoteDao().getRecursive(oneNoteRowFilter, daoBuilder);

      daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());

      for (final OneNoteRow oneNoteRow : oneNoteRows) {

        // OneNote rows of the current point are skipped, as in the other incremental walks.
        if (Objects.equals(oneNoteRow.getPointId(), pointRow.getId())) {
          continue;
        }

        // Of the incremental walks, only this one also skips rows whose status is DELETE after
        // they are fetched, on top of the column 10 condition.
        if (Objects.equals(oneNoteRow.getStatus(), Status.DELETE)) {
          continue;
        }

        // Both page blobs are reported unchanged; the content blob gets no existence check here.
        sessionFactory.getPipeProvider().fileNotChanged(oneNoteRow, pointRow, BlobPrefix.OFFICE365_ONE_NOTE);
        sessionFactory.getPipeProvider().fileNotChanged(oneNoteRow, pointRow, BlobPrefix.OFFICE365_ONE_NOTE_CONTENT);

        // A fresh filter is built for each page, matching its resources by OneNote id.
        OneNoteResourceRow oneNoteResourceFilter = new OneNoteResourceRow();

        oneNoteResourceFilter.setOneNoteId(oneNoteRow.getId());

        // Resources are read in one getRows call with no offset or limit, and each is then marked
        // unchanged under the resource prefix.
        final List<OneNoteResourceRow> oneNoteResourceRows = ((OutlookDaoFactory) sessionFactory.getDaoFactory()).getOneNoteResourceDao().getRows(oneNoteResourceFilter);

        for (final OneNoteResourceRow oneNoteResourceRow : oneNoteResourceRows) {
          sessionFactory.getPipeProvider().fileNotChanged(oneNoteResourceRow, pointRow, BlobPrefix.OFFICE365_ONE_RESOURCE);
        }
      }

    } while (!oneNoteRows.isEmpty());
  }
}
