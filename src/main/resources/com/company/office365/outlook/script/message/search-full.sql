-- Messages whose subject contains the text in every folder of the point, as seen at the point
-- PointId: the newest row of each item over the point and its parents ("PointId" is one id; the
-- chain is walked here), deleted items left out. Subject is the lower-cased text wrapped in "%" by
-- the caller.
WITH RECURSIVE "Chain" ("PointId") AS (
    SELECT "PointId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."PointId" WHERE p."ParentId" IS NOT NULL
)
SELECT i.* FROM "OutlookMessages" i
WHERE i."MessageId" IN (
        SELECT MAX(v."MessageId") FROM "OutlookMessages" v
        WHERE v."PointId" IN (SELECT "PointId" FROM "Chain")
        GROUP BY v."ExternalMessageId")
  AND i."Status" <> 'D'
  AND LOWER(i."Subject") LIKE :Subject
ORDER BY i."Created" DESC;
