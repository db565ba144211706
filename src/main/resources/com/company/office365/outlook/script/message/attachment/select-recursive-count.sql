-- Number of attachments of the messages alive at a point: PointIds is the point and all its
-- parents; the messages are the newest row of each item over those points, deleted ones left out.
SELECT COUNT(a."AttachmentId") FROM "OutlookAttachments" a
WHERE a."MessageId" IN (
    SELECT i."MessageId" FROM "OutlookMessages" i
    WHERE i."MessageId" IN (
            SELECT MAX(v."MessageId") FROM "OutlookMessages" v
            WHERE v."PointId" IN (:PointIds)
            GROUP BY v."ExternalMessageId")
      AND i."Status" <> 'D');
