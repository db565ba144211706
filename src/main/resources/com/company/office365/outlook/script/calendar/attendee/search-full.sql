-- Events with an attendee whose address contains the text in every folder of the point, as seen at
-- the point PointId: the newest row of each item over the point and its parents ("PointId" is one
-- id; the chain is walked here), deleted items left out. Address is the lower-cased text wrapped
-- in "%" by the caller.
WITH RECURSIVE "Chain" ("PointId") AS (
    SELECT "PointId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."PointId" WHERE p."ParentId" IS NOT NULL
)
SELECT i.* FROM "OutlookCalendars" i
WHERE i."CalendarId" IN (
        SELECT MAX(v."CalendarId") FROM "OutlookCalendars" v
        WHERE v."PointId" IN (SELECT "PointId" FROM "Chain")
        GROUP BY v."ExternalCalendarId")
  AND i."Status" <> 'D'
  AND EXISTS (SELECT 1 FROM "OutlookAttendees" a
      WHERE a."CalendarId" = i."CalendarId" AND LOWER(a."Address") LIKE :Address)
ORDER BY i."Start" DESC;
