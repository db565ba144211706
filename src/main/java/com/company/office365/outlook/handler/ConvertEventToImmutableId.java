/*
 * Moves the calendar rows of one object's finished recovery points to immutable ids. doHandle
 * picks each point whose stored version compares below MINIMAL_BUILD_VERSION and runs the job
 * built by updateIds through TransactionalProvider.wrap. That job pages through the point's
 * calendar rows, asks the immutable-id gate through getImmutableIds for new ids, rewrites the
 * external id and checksum of each row that got one, and ends with updatePointInfo stamping the
 * point with the threshold version. The basePath field, set at the start of doHandle, must be in
 * place before getImmutableIds runs.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.data.Version;
import com.company.core.handler.AbstractHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.backup.CalendarBackupHandler;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConvertEventToImmutableId extends AbstractHandler<Void, OutlookSessionFactory<?, ?>> {

    /**
     * Points whose version compares at or above this build are skipped, and converted points are
     * stamped with it, so running the handler again leaves them alone.
     */
    private static final String MINIMAL_BUILD_VERSION = "10.7.0.66372";

    private final String objectId;
    private final UserRow userRow;

    /**
     * Gate path of the form "users/<userRow external id>", assigned in doHandle and read by
     * getImmutableIds inside each job.
     */
    private String basePath;

    public ConvertEventToImmutableId(String objectId, UserRow userRow) {
        this.objectId = objectId;
        this.userRow = userRow;
    }

    @Override
    protected Void doHandle() {
        PointRow pointFilter = new PointRow();
        pointFilter.setStatus(PointRow.STATUS_FINISHED);
        pointFilter.setObjectId(objectId);

        basePath = String.join("/", "users", userRow.getExternalId());

        List<PointRow> pointRows = this.getSessionFactory().getDaoFactory().getPointDao().getRows(pointFilter);

        for (PointRow pointRow : pointRows) {
            // A point already stamped "10.7.0.66372" compares equal and is skipped; one whose
            // version compares lower goes on to conversion.
            Version version = Version.parse(pointRow.getVersion());
            if (version.compare(MINIMAL_BUILD_VERSION) >= 0)
                continue;

            getSessionFactory().info("Run update RestId to ImmutableId for RP \"{}\"", pointRow.getId());

            // The Runnable from updateIds runs here, not when it is built; one point's paging, row
            // updates and version stamp all form one unit passed to TransactionalProvider.wrap.
            TransactionalProvider.wrap(
                    updateIds(pointRow),
                    getSessionFactory()
            );
        }

        return null;
    }

    private Runnable updateIds(final PointRow pointRow) {
        return () -> {
            CalendarRow calendarFilter = new CalendarRow();
            calendarFilter.setPointId(pointRow.getId());

            DaoCriteria.Builder daoCriteria = createDaoCriteria();

            List<CalendarRow> calendarRows;
            Map<String, String> immutableIds;

            while (true) {
                calendarRows = this.getSessionFactory().getDaoFactory().getCalendarDao().getRows(calendarFilter, daoCriteria);

                // The offset moves on before the checks below so that a page with no returned ids
                // still advances: with limit 100 the pages start at 0, 100, 200 and so on until
                // one comes back empty.
                daoCriteria.setOffset(daoCriteria.getOffset().longValue() + daoCriteria.getLimit().longValue());

                if (calendarRows.isEmpty())
                    break;

                immutableIds = getImmutableIds(calendarRows);
                // No row on this page got a new id, so nothing is written and the loop goes to the
                // next page.
                if (immutableIds.isEmpty()) {
                    getSessionFactory().info("ImmutableId not found for all item");
                    continue;
                }

                getSessionFactory().info("Received \"{}\" ImmutableId, waiting \"{}\"", immutableIds.size(), calendarRows.size());

                // Rows without a returned id, including those too short to be sent, are removed
                // from the page so updateTotal writes only converted rows.
                Iterator<CalendarRow> iterator = calendarRows.iterator();
                while (iterator.hasNext()) {
                    CalendarRow calendarRow = iterator.next();
                    String externalId = immutableIds.get(calendarRow.getExternalId());
                    if (StringUtils.isEmpty(externalId)) {
                        iterator.remove();
                        continue;
                    }

                    calendarRow.setExternalId(externalId);
                    // The checksum is computed after the new id is set so the stored checksum
                    // matches the row as written.
                    calendarRow.setChecksum(
                            RowUtils.checksum(
                                    calendarRow,
                                    CalendarBackupHandler.CALENDAR_CHECKSUM_INDEXES
                            )
                    );
                }

                // Writes back the selected modify columns, matching rows on the column at index 0;
                // the returned count is only logged.
                long updated = this.getSessionFactory().getDaoFactory().getCalendarDao()
                        .updateTotal(
                                calendarRows,
                                DaoCriteria.newBuilder()
                                        .setModifyColumns(
                                                RowUtils.buildColumns(
                                                        CalendarRow.class,
                                                        1,
                                                        18
                                                )
                                        )
                                        .setFilterColumns(
                                                RowUtils.buildColumns(
                                                        CalendarRow.class,
                                                        0
                                                )
                                        )
                                        .build()
                        );

                getSessionFactory().info("Updated \"{}\" calendar events", updated);
            }

            updatePointInfo(pointRow);
        };
    }

    /**
     * Sets the point's version to MINIMAL_BUILD_VERSION and writes it, matching on the column at
     * index 0; any count other than exactly one updated row throws CommonException, which ends the
     * wrapped job.
     */
    private void updatePointInfo(PointRow pointRow) {
        pointRow.setVersion(MINIMAL_BUILD_VERSION);

        int updated = this.getSessionFactory().getDaoFactory().getPointDao()
                .update(
                        pointRow,
                        DaoCriteria.newBuilder()
                                .setModifyColumns(
                                        RowUtils.buildColumns(
                                                PointRow.class,
                                                9
                                        )
                                )
                                .setFilterColumns(
                                        RowUtils.buildColumns(
                                                PointRow.class,
                                                0
                                        )
                                )
                                .build()
                );

        if (updated != 1)
            throw CommonException.build("Incorrect update result. Waiting 1 item, but updated {}", updated);

        getSessionFactory().info("Update point version successfully");
    }

    private Map<String, String> getImmutableIds(List<CalendarRow> calendarRows) {
        List<String> externalIds = calendarRows
                .stream()
                .map(CalendarRow::getExternalId)
                .collect(Collectors.toList());

        // only ids of at least 100 characters are sent for conversion
        externalIds.removeIf(s -> s.length() < 100);

        // Asks the gate under basePath for replacements of the remaining ids; updateIds treats an
        // id missing from the returned map as unconverted.
        return getSessionFactory().getGateFactory().getImmutableIdGate()
                .getImmutableIds(basePath, externalIds);
    }

    /**
     * Ascending order on the column at index 0 keeps the page order fixed while the loop walks
     * offsets 100 rows at a time.
     */
    private DaoCriteria.Builder createDaoCriteria() {
        return DaoCriteria.newBuilder()
                .setOrderColumns(
                        RowUtils.buildColumns(
                                CalendarRow.class,
                                0
                        )
                )
                .setOffset(0)
                .setOrder(Ordering.ASC)
                .setLimit(100);
    }
}
