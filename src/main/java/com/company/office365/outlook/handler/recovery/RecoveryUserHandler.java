/*
 * Resolves the mailbox user a restore writes into and returns its path as "users/<externalId>".
 * doHandle starts from the source row's external id and switches to the configured recovery target
 * when the recovery type is CUSTOM. A child ObtainUserHandler then loads that user and replaces
 * the stored row. getUserRow reflects the target user only after doHandle has run.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.handler.AbstractHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;

public class RecoveryUserHandler extends AbstractHandler<String, OutlookSessionFactory<?, ?>> {
	private UserRow userRow;
	
    public RecoveryUserHandler(UserRow userRow) {
        this.userRow = userRow;
    }

    @Override
    protected String doHandle() {
    	String mailboxGuid = userRow.getExternalId();
    	if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.CUSTOM) {
    		getSessionFactory().info("Source user: \"{}\" => \"{}\"", userRow.getMail(), mailboxGuid);
    		mailboxGuid = ProtobufUtil.getRecoveryTarget(getSessionFactory());
    	}
    	// The source row is overwritten here, so before handling getUserRow returns the source
    	// user and after handling it returns the target.
    	userRow = handleChild(new ObtainUserHandler<>(mailboxGuid));
    	getSessionFactory().info("Recovery to user: \"{}\"", userRow.getMail());
    	return String.join("/", "users", userRow.getExternalId());
    }

	
	public UserRow getUserRow() {
		return userRow;
	}

}
