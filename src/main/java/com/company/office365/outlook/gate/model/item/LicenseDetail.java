/*
 * Reads one license entry as a bean whose only field is the list of service plans, taken whole
 * from the JSON array. servicePlans is null, not an empty list, when the key is missing.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.util.List;

/**
 * One entry of users/{id}/licenseDetails; only the service plans it grants are read.
 */
public class LicenseDetail extends BaseResponse {

    private static final long serialVersionUID = 1586264961427903125L;

    private List<ServicePlanInfo> servicePlans;

    public List<ServicePlanInfo> getServicePlans() {
        return servicePlans;
    }

    public void setServicePlans(List<ServicePlanInfo> servicePlans) {
        this.servicePlans = servicePlans;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
