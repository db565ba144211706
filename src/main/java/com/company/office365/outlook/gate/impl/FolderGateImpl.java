/*
 * Folder gate that overrides a single rule of the inherited creation retry.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.FolderGate;
import com.company.office365.outlook.gate.model.item.Folder;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;

public class FolderGateImpl extends AbstractOffice365Gate<Folder> implements FolderGate {

    public FolderGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    /**
     * In case concurrency conflict
     * ERROR_FOLDER_EXISTS
     */
    @Override
    protected boolean needToRetryCreation(HttpStatusCode statusCode, String errorCode) {
        // A 409 with ErrorFolderExists means the folder is already there and a resend would fail
        // the same way, so creation is not retried. Every other status and code keeps the base
        // class decision.
        if (HttpStatus.CONFLICT.equals(statusCode) && "ErrorFolderExists".equals(errorCode)) {
            return false;
        }
        return super.needToRetryCreation(statusCode, errorCode);
    }
}
