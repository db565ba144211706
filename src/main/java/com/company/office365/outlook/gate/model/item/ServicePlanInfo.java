/*
 * Carries four string fields describing a service plan: what it applies to, its provisioning
 * status, its id and its name. All are plain bean properties with no validation, so each may be
 * null after construction or deserialization.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

public class ServicePlanInfo extends BaseResponse {

    private static final long serialVersionUID = 7238945619283746510L;

    private String appliesTo;
    private String provisioningStatus;
    private String servicePlanId;
    private String servicePlanName;

    public String getAppliesTo() {
        return appliesTo;
    }

    public void setAppliesTo(String appliesTo) {
        this.appliesTo = appliesTo;
    }

    public String getProvisioningStatus() {
        return provisioningStatus;
    }

    public void setProvisioningStatus(String provisioningStatus) {
        this.provisioningStatus = provisioningStatus;
    }

    public String getServicePlanId() {
        return servicePlanId;
    }

    public void setServicePlanId(String servicePlanId) {
        this.servicePlanId = servicePlanId;
    }

    public String getServicePlanName() {
        return servicePlanName;
    }

    public void setServicePlanName(String servicePlanName) {
        this.servicePlanName = servicePlanName;
    }

    /**
     * Delegates the text form to ReflectionUtils.asString instead of listing the fields by hand.
     */
    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
