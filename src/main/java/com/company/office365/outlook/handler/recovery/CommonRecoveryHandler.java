/*
 * Checks the requested recovery type, then gathers the source savepoint, its parent point ids and
 * the backed-up users before handing off. Depending on OutlookUtil's check, the work goes either
 * to MGRecoveryHandler over MS Graph or to RecoveryHandler, which the log reports as EWS.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.recovery.msgraph.MGRecoveryHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;

import java.util.Comparator;
import java.util.List;

public class CommonRecoveryHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        // An EXPORT request is rejected as unsupported before any DAO reads.
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.EXPORT) {
            throw CommonException.unsupported(ProtobufUtil.getRecoveryType(getSessionFactory()));
        }
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());

        List<String> pointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());

        List<UserRow> userRows = getSessionFactory().getDaoFactory().getUserDao().getRecursiveFull(
                pointRow, DaoCriteria.newBuilder().build()
        );

        // An empty user list aborts the recovery before a user is picked.
        if (userRows.isEmpty()) {
            throw CommonException.build("No users in backup");
        }

        // Picks the user with the greatest id by natural ordering, and since the list is known to
        // be non-empty, get() cannot fail.
        UserRow userRow = userRows.stream().max(Comparator.comparing(UserRow::getId)).get();
        boolean useMsGraph = OutlookUtil.needToRestoreWithMsGraphApiOnly(getSessionFactory());

        getSessionFactory().info("Recovery will be executed via {} API", useMsGraph ? "MS Graph" : "EWS");

        // Only the Graph handler receives the point, parent ids and user; RecoveryHandler is built
        // with no arguments.
        if (useMsGraph) {
            handleChild(new MGRecoveryHandler(pointRow, pointIds, userRow));
        } else {
            handleChild(new RecoveryHandler());
        }
    }
}
