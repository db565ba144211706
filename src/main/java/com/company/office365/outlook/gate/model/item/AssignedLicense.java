/*
 * Model for a license assignment. Its sku identifier is kept in the id inherited from
 * BaseResponse.
 */
package com.company.office365.outlook.gate.model.item;

import java.util.List;

public class AssignedLicense extends BaseResponse {

    private static final long serialVersionUID = 4611982450166399316L;

    private List<String> disabledPlans;

    public List<String> getDisabledPlans() {
        return disabledPlans;
    }

    public void setDisabledPlans(List<String> disabledPlans) {
        this.disabledPlans = disabledPlans;
    }

    /**
     * The sku id has no field of its own, so getSkuId and getId return the same value.
     */
    public String getSkuId() {
        return super.getId();
    }

    public void setSkuId(String skuId) {
        super.setId(skuId);
    }
}
