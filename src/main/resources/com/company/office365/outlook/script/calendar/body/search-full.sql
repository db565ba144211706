-- Events with a body part that contains the text in every folder of the point, as seen at the
-- point PointId: the newest row of each item over the point and its parents ("PointId" is one id;
-- the chain is walked here), deleted items left out. Body is the lower-cased text wrapped in "%"
-- by the caller.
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
  AND EXISTS (SELECT 1 FROM "OutlookCalendarBodies" b
      WHERE b."CalendarId" = i."CalendarId" AND LOWER(b."Body") LIKE :Body)
ORDER BY i."Start" DESC;
