/*
 * Contact gate type with path segments for contacts, photos, delta queries and permanent deletion,
 * plus a photo creation call driven by criteria.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.model.item.Contact;

public interface ContactGate extends Office365Gate<Contact> {

    String CONTACT_PATH = "contacts";

    String PHOTO_PATH = "photo";

    String DELTA_PATH = "delta";

    String PERMANENT_DELETE_PATH = "permanentDelete";

    void createPhoto(GateCriteria photoCriteria);
}
