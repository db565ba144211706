-- Messages with a recipient (any kind) whose address contains the text in the folder FolderId, as
-- seen at the point PointId: the newest row of each item over the point and its parents ("PointId"
-- is one id; the chain is walked here), deleted items left out. Address is the lower-cased text
-- wrapped in "%" by the caller.
WITH RECURSIVE "Chain" ("PointId") AS (
    SELECT "PointId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."PointId" WHERE p."ParentId" IS NOT NULL
)
SELECT i.* FROM "OutlookMessages" i
WHERE i."MessageId" IN (
        SELECT MAX(v."MessageId") FROM "OutlookMessages" v
        WHERE v."PointId" IN (SELECT "PointId" FROM "Chain") AND v."FolderId" = :FolderId
        GROUP BY v."ExternalMessageId")
  AND i."Status" <> 'D'
  AND EXISTS (SELECT 1 FROM "OutlookRecipients" r
      WHERE r."MessageId" = i."MessageId" AND LOWER(r."Address") LIKE :Address)
ORDER BY i."Created" DESC;
