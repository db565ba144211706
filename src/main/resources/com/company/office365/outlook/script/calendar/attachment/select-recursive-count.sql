-- Number of attachments of the events alive at a point: PointIds is the point and all its parents;
-- the events are the newest row of each item over those points, deleted ones left out.
SELECT COUNT(a."AttachmentId") FROM "OutlookCalendarAttachments" a
WHERE a."CalendarId" IN (
    SELECT i."CalendarId" FROM "OutlookCalendars" i
    WHERE i."CalendarId" IN (
            SELECT MAX(v."CalendarId") FROM "OutlookCalendars" v
            WHERE v."PointId" IN (:PointIds)
            GROUP BY v."ExternalCalendarId")
      AND i."Status" <> 'D');
