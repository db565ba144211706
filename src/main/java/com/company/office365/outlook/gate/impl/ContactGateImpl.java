/*
 * Contact gate that adds photo upload to the inherited calls. createPhoto sends the given criteria
 * unchanged and turns any status other than 200 into an exception.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.ContactGate;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.product.exception.CommonException;

import java.util.Objects;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ContactGateImpl extends AbstractOffice365Gate<Contact> implements ContactGate {

    public ContactGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public void createPhoto(GateCriteria criteria) {
        // The criteria must already hold the method, URL and photo body; the response is read as
        // an untyped Object and not used.
        ResponseEntity<?> responseEntity = bodyExec(criteria, new ParameterizedTypeReference<Object>() {
        });

        // Only 200 counts as success, so a 201 or 204 would also throw.
        if (!Objects.equals(responseEntity.getStatusCode(), HttpStatus.OK)) {
            throw CommonException.build("Failed to create photo");
        }
    }
}
