/*
 * Gate for a user's license details, holding only their path segment.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.LicenseDetail;

public interface UserLicenseDetailGate extends Office365Gate<LicenseDetail> {

    String LICENSE_DETAILS_PATH = "licenseDetails";
}
